/*
 * Runs DigitalOrderCommand and AdminCommand end to end against a PaymentServerStub that is started
 * once for the class. The http and https base URLs are built from the ports the stub reports.
 * Results are checked through the results table and acknowledgements through server.acknowledged.
 * Every test shares the stub and its transaction records, and tests read the package-visible
 * m_result and m_resultSet directly.
 */
package PaymentClient.Command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import QSI.PaymentServer.SSL.DigitalMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import paymentserver.PaymentServerStub;

/** The client against the payment server stand-in, over http and https. */
public class PaymentServerTest
{
    static PaymentServerStub server;
    static String http;
    static String https;

    @BeforeClass
    public static void start() throws Exception
    {
        System.setProperty("qsi.cipher.key", UUID.randomUUID().toString());
        // Both ports are given as 0; the tests never assume a port number and read both back from
        // httpPort and httpsPort.
        server = new PaymentServerStub(0, 0, "/payments/");
        http = "http://localhost:" + server.httpPort() + "/payments/";
        https = "https://localhost:" + server.httpsPort() + "/payments/";
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.close();
    }

    @Test
    public void extendedOrderGetsItsReceiptAndAcknowledgesIt() throws Exception
    {
        // Runs the same extended order over http with a plain command and over https with a
        // ciphered one. Each pass uses its own reference, REF-plain or REF-ciphered.
        for (String[] target : new String[][] {{http, "plain"}, {https, "ciphered"}})
        {
            Hashtable results = new Hashtable();
            DigitalOrderCommand command =
                new DigitalOrderCommand(results, "POST", target[0], false, target[1].equals("ciphered"));
            assertTrue(command.doExtendedDigitalOrder("MERCH1", "REF-" + target[1], 1250, "en", "http://shop/"));
            assertTrue(command.nextResult());
            assertEquals("REF-" + target[1], results.get("DigitalReceipt.SessionId"));
            assertEquals("MERCH1", results.get("DigitalReceipt.MerchantId"));
            assertEquals("1250", results.get("DigitalReceipt.PurchaseAmountInteger"));
            assertEquals("en", results.get("DigitalReceipt.Locale"));
            assertEquals("SSL", results.get("DigitalReceipt.TransactionType"));
            // The order must also be acknowledged for the merchant and the transaction number that
            // the receipt gave.
            assertTrue(server.acknowledged("MERCH1", (String) results.get("DigitalReceipt.TransactionNo")));
        }
    }

    @Test
    public void rejectedOrderGivesTheServersMessage() throws Exception
    {
        AdminCommand command = new AdminCommand(new Hashtable(), https, "", true, true);
        command.addField("Merchant", "MERCH1");
        try
        {
            command.doAdmin(99);
            fail("an unknown admin command was taken");
        }
        catch (CommandException expected)
        {
            // The server's rejection text must arrive unchanged as the CommandException message.
            assertEquals("Unknown admin command 99", expected.getMessage());
        }
    }

    @Test
    public void noAckWhenNotRequiredOrNotSSL() throws Exception
    {
        AdminCommand admin = new AdminCommand(new Hashtable(), http, "", false, false);
        admin.addField("Merchant", "MERCH2");
        admin.doAdmin(AdminCommand.RECONCILIATION);
        // m_result is the raw reply text; decoding it gives the transaction number, which is used
        // to check that the reconciliation was not acknowledged.
        assertFalse(server.acknowledged("MERCH2", DigitalMessage.decode(admin.m_result).get("TransactionNo")));

        DigitalOrderCommand command = new DigitalOrderCommand(new Hashtable(), "POST", http, false, false);
        // A MOTO receipt handled by a plain command over http must not be acknowledged either.
        command.processDigitalReceipt("MerchantId=MERCH3&TransactionNo=77&TransactionType=MOTO");
        assertFalse(server.acknowledged("MERCH3", "77"));
    }

    @Test
    public void payPageRedirectsWithTheReceipt() throws Exception
    {
        Hashtable results = new Hashtable();
        DigitalOrderCommand command = new DigitalOrderCommand(results, "POST", http, false, true);
        // The return URL already has a query, so the redirect must add the receipt with & rather
        // than ?.
        command.doDigitalOrder("MERCH4", "REF-4", 990, "de", "http://shop/back?cart=4");
        command.nextResult();

        HttpURLConnection pay = (HttpURLConnection) new URL((String) results.get("DigitalOrder.DO")).openConnection();
        // Without this, HttpURLConnection would follow the 302 to the shop URL and the test could
        // not read Location.
        pay.setInstanceFollowRedirects(false);
        assertEquals(302, pay.getResponseCode());
        String location = pay.getHeaderField("Location");
        assertTrue(location, location.startsWith("http://shop/back?cart=4&DR="));

        // Takes everything after DR= and URL-decodes it; for ...&DR=ab%5Fc that gives ab_c, which
        // is handed as is to the ciphered command.
        command.processDigitalReceipt(URLDecoder.decode(location.substring(location.indexOf("DR=") + 3),
            StandardCharsets.UTF_8));
        command.nextResult();
        assertEquals("REF-4", results.get("DigitalReceipt.SessionId"));
        assertEquals("990", results.get("DigitalReceipt.PurchaseAmountInteger"));
        assertTrue(server.acknowledged("MERCH4", (String) results.get("DigitalReceipt.TransactionNo")));
    }

    /** Sends an extended order for the merchant and gives its transaction number. */
    static String order(String merchant, int amount) throws Exception
    {
        // A plain http command; the transaction number comes from the receipt entries that the
        // extended order leaves in the results table.
        Hashtable results = new Hashtable();
        DigitalOrderCommand command = new DigitalOrderCommand(results, "POST", http, false, false);
        command.doExtendedDigitalOrder(merchant, "REF", amount, "en", "http://shop/");
        command.nextResult();
        return (String) results.get("DigitalReceipt.TransactionNo");
    }

    @Test
    public void captureNamesTheTransaction() throws Exception
    {
        String transactionNo = order("MERCH5", 1250);
        Hashtable results = new Hashtable();
        AdminCommand command = new AdminCommand(results, http, "", false, true);
        command.addField("Merchant", "MERCH5");
        command.addField("TransactionNo", transactionNo);
        command.doAdmin(AdminCommand.CAPTURE);
        assertTrue(command.nextResult());
        // The capture result must name the transaction number and the order's amount, 1250, and
        // report not approved, as one row that is also copied to DigitalReceipt.Result.
        assertEquals("Capture of transaction " + transactionNo + " for 1250: not approved",
            results.get("Capture.Result"));
        assertEquals(results.get("Capture.Result"), results.get("DigitalReceipt.Result"));
        assertEquals(1, command.getResultsCount());
    }

    @Test
    public void historyGivesOneRowPerTransaction() throws Exception
    {
        String first = order("MERCH6", 100);
        String second = order("MERCH6", 200);
        Hashtable results = new Hashtable();
        AdminCommand command = new AdminCommand(results, https, "", true, true);
        command.addField("Merchant", "MERCH6");
        command.doAdmin(AdminCommand.SHOPPINGTRANSACTION_HISTORY);
        // nextResult is called four times. The first puts the whole history, with rows joined by
        // newlines and ending in one, under ShoppingTransactionHistory.Result. The next two give
        // one row each, and the fourth returns false.
        assertTrue(command.nextResult());
        // The test expects exactly two rows, so no other test in this class may order for MERCH6.
        assertEquals(2, command.getResultsCount());
        // Each row is the transaction number, reference, amount and status joined by commas, in
        // the order the orders were placed; for example, 41,REF,100,not approved.
        assertEquals(first + ",REF,100,not approved", command.m_resultSet.get(0));
        assertEquals(second + ",REF,200,not approved", command.m_resultSet.get(1));
        assertEquals(first + ",REF,100,not approved\n" + second + ",REF,200,not approved\n",
            results.get("ShoppingTransactionHistory.Result"));
        assertTrue(command.nextResult());
        assertEquals(first + ",REF,100,not approved", results.get("ShoppingTransactionHistory.Result"));
        assertTrue(command.nextResult());
        assertEquals(second + ",REF,200,not approved", results.get("DigitalReceipt.Result"));
        assertFalse(command.nextResult());
    }

    @Test
    public void unknownTransactionOrNoMerchantThrows() throws Exception
    {
        AdminCommand command = new AdminCommand(new Hashtable(), http, "", false, true);
        command.addField("Merchant", "MERCH7");
        command.addField("TransactionNo", "999999");
        try
        {
            // 999999 is expected to be unknown to the stub, and the refund must fail with that
            // exact message.
            command.doAdmin(AdminCommand.REFUND);
            fail("a refund of an unknown transaction was taken");
        }
        catch (CommandException expected)
        {
            assertEquals("Unknown transaction 999999", expected.getMessage());
        }
        // clearFields drops Merchant as well, so the next call has no merchant. The expected text
        // is the same one ClientSideDigitalOrder.validate throws.
        command.clearFields();
        try
        {
            command.doAdmin(AdminCommand.RECONCILIATION);
            fail("an admin command without a merchant was taken");
        }
        catch (CommandException expected)
        {
            assertEquals("The order has no merchant id", expected.getMessage());
        }
    }
}
