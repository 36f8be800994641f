/*
 * Tests DigitalOrderCommand without a server. It builds orders and decodes the DigitalOrder.DO
 * value they leave in the results table, and it feeds in plain and encrypted receipts and checks
 * the DigitalReceipt.* entries. Bad orders, and a plain receipt given to a ciphered command, must
 * raise CommandException. The plain and ciphered cases run in loops over the same assertions.
 */
package PaymentClient.Command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import QSI.PaymentServer.SSL.DigitalMessage;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

public class DigitalOrderCommandTest
{
    @BeforeClass
    public static void sharedKey()
    {
        // One random key for the whole class. DigitalMessage reads qsi.cipher.key on every encrypt
        // and decrypt, so without it the ciphered cases fail with GeneralSecurityException.
        System.setProperty("qsi.cipher.key", UUID.randomUUID().toString());
    }

    /** The order carried by a DigitalOrder.DO value, decrypted where it is ciphered. */
    static Map<String, String> order(String encoded, boolean ciphered) throws Exception
    {
        // First undoes the URL-encoding the order gets as a query value, then decrypts when
        // ciphered, then splits the name=value pairs.
        String data = URLDecoder.decode(encoded, StandardCharsets.UTF_8);
        return DigitalMessage.decode(ciphered ? DigitalMessage.decrypt(data) : data);
    }

    @Test
    public void doDigitalOrderBuildsThePayUrl() throws Exception
    {
        for (boolean ciphered : new boolean[] {false, true})
        {
            Hashtable results = new Hashtable();
            DigitalOrderCommand command =
                new DigitalOrderCommand(results, "POST", "http://host/", false, ciphered);
            // The space and the & test escaping. An unescaped & would make DigitalMessage.decode
            // see a second pair, 2, with no = and throw.
            command.addField("Ticket", "T 1&2");
            command.doDigitalOrder("MERCH1", "REF-7", 1250, "en", "http://shop/return");
            assertTrue(command.nextResult());

            String url = (String) results.get("DigitalOrder.DO");
            assertTrue(url, url.startsWith("http://host/pay?DO="));
            Map<String, String> order = order(url.substring("http://host/pay?DO=".length()), ciphered);
            assertEquals("MERCH1", order.get("MerchantId"));
            assertEquals("REF-7", order.get("MerchTxnRef"));
            assertEquals("1250", order.get("PurchaseAmount"));
            assertEquals("en", order.get("Locale"));
            assertEquals("http://shop/return", order.get("ReturnURL"));
            assertEquals("T 1&2", order.get("Ticket"));
        }
    }

    @Test
    public void doDigitalOrderNonURLGivesTheOrderAlone() throws Exception
    {
        Hashtable results = new Hashtable();
        DigitalOrderCommand command = new DigitalOrderCommand(results, "POST", "http://host/", false, false);
        command.doDigitalOrderNonURL("MERCH1", "REF-8", 300, "fr");
        command.nextResult();
        Map<String, String> order = order((String) results.get("DigitalOrder.DO"), false);
        assertEquals("MERCH1", order.get("MerchantId"));
        assertEquals("300", order.get("PurchaseAmount"));
        // The non-URL order still carries ReturnURL, with an empty value, and its DO entry is the
        // order itself rather than a pay URL.
        assertEquals("", order.get("ReturnURL"));
    }

    @Test
    public void processDigitalReceiptFillsTheResults() throws Exception
    {
        // The ten receipt fields plus TransactionType and Result, which must come out as extended
        // entries. In Result, + and %0A decode to a space and a newline, giving a b\nc.
        String receipt = "SessionId=REF-7&MerchantId=MERCH1&AcqResponseCode=05&AuthorizeId=A1"
            + "&PurchaseAmount=1250&QSIResponseCode=2&ReceiptNo=R9&Locale=en&TransactionNo=41"
            + "&BatchNo=20261212&TransactionType=Admin&Result=a+b%0Ac";
        for (boolean ciphered : new boolean[] {false, true})
        {
            Hashtable results = new Hashtable();
            DigitalOrderCommand command = new DigitalOrderCommand(results, "POST", "http://host/", false, ciphered);
            command.processDigitalReceipt(ciphered ? DigitalMessage.encrypt(receipt) : receipt);
            assertTrue(command.nextResult());
            assertEquals("REF-7", results.get("DigitalReceipt.SessionId"));
            assertEquals("MERCH1", results.get("DigitalReceipt.MerchantId"));
            assertEquals("05", results.get("DigitalReceipt.AcqResponseCode"));
            assertEquals("A1", results.get("DigitalReceipt.AuthorizeId"));
            // The amount comes back under PurchaseAmountInteger, not PurchaseAmount.
            assertEquals("1250", results.get("DigitalReceipt.PurchaseAmountInteger"));
            assertEquals("2", results.get("DigitalReceipt.QSIResponseCode"));
            assertEquals("R9", results.get("DigitalReceipt.ReceiptNo"));
            assertEquals("en", results.get("DigitalReceipt.Locale"));
            assertEquals("41", results.get("DigitalReceipt.TransactionNo"));
            assertEquals("20261212", results.get("DigitalReceipt.BatchNo"));
            assertEquals("Admin", results.get("DigitalReceipt.TransactionType"));
            assertEquals("a b\nc", results.get("DigitalReceipt.Result"));
            // DR holds the plain receipt in both loops, so in the ciphered case it is the
            // decrypted text.
            assertEquals(receipt, results.get("DigitalReceipt.DR"));
            // 44 is the Base64 length of 32 bytes, the size of a SHA-256 digest: 11 groups of up
            // to 3 bytes, 4 characters each.
            assertEquals(44, ((String) results.get("DigitalReceipt.ID")).length());
        }
    }

    @Test
    public void badOrdersAndReceiptsThrow()
    {
        DigitalOrderCommand command = new DigitalOrderCommand(new Hashtable(), "POST", "http://host/", false, true);
        try
        {
            // An amount of 0 must be refused with a CommandException whose message mentions the
            // amount.
            command.doDigitalOrder("MERCH1", "REF-9", 0, "en", "http://shop/return");
            fail("an order for nothing was taken");
        }
        catch (CommandException expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().contains("amount"));
        }
        try
        {
            command.doDigitalOrder("", "REF-9", 10, "en", "http://shop/return");
            fail("an order without a merchant was taken");
        }
        catch (CommandException expected)
        {
        }
        try
        {
            // The command is ciphered, so this plain text must be rejected; its & is outside the
            // URL-safe Base64 alphabet that DigitalMessage.decrypt reads.
            command.processDigitalReceipt("SessionId=REF-7&MerchantId=MERCH1");
            fail("a plain receipt was taken as a ciphered one");
        }
        catch (CommandException expected)
        {
        }
    }
}
