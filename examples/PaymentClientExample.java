/*
 * Example for the payment client library, run against the payment server stand-in (see
 * README.md): builds an order URL, sends an extended order, captures that order's transaction
 * and prints the results table after each.
 */
import PaymentClient.Command.AdminCommand;
import PaymentClient.Command.DigitalOrderCommand;

import java.util.Hashtable;

public class PaymentClientExample
{
    public static void main(String[] args) throws Exception
    {
        String server = args.length > 0 ? args[0] : "http://localhost:8080/";
        // One table is shared by every command, and each command writes its fields into it.
        Hashtable<Object, Object> results = new Hashtable<>();

        DigitalOrderCommand order = new DigitalOrderCommand(results, "POST", server, false, false);
        order.doDigitalOrder("TESTMERCHANT", "ORDER-1", 1250, "en", "http://localhost/shop/receipt");
        order.nextResult();
        print("Order URL", results);

        order.doExtendedDigitalOrder("TESTMERCHANT", "ORDER-2", 1250, "en", "http://localhost/shop/receipt");
        order.nextResult();
        print("Extended order", results);

        AdminCommand admin = new AdminCommand(results, server, "", false, true);
        admin.addField("Merchant", "TESTMERCHANT");
        // Reads the transaction number from the extended order's receipt, so this must come after
        // that order's nextResult.
        admin.addField("TransactionNo", (String) results.get("DigitalReceipt.TransactionNo"));
        admin.doAdmin(AdminCommand.CAPTURE);
        admin.nextResult();
        print("Capture", results);
    }

    static void print(String title, Hashtable<Object, Object> results)
    {
        System.out.println("== " + title);
        results.forEach((field, value) -> System.out.println("   " + field + " = " + value));
    }
}
