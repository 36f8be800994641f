/*
 * A STAND-IN for the payment server, for tests and tries of the payment client; not the real
 * server. It serves plain http and https on this machine's loopback address, keeps the orders
 * it takes in memory, issues its own transaction, receipt and batch numbers, and approves
 * nothing: as a stand-in for a billing service it answers every payment and admin command as
 * not approved. Encrypted orders and ACKs are read under the shared key qsi.cipher.key.
 * The https certificate comes from the key store that javax.net.ssl.keyStore names
 * (target/paymentserver.p12 by default), which is made with keytool when it is missing.
 */
package paymentserver;

import QSI.PaymentServer.SSL.ClientSideDigitalOrder;
import QSI.PaymentServer.SSL.DigitalMessage;
import QSI.util.QsiLocale;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.SSLServerSocketFactory;

public class PaymentServerStub
{
    /** An order that the stand-in has taken. */
    static class Transaction
    {
        final int number;
        final String reference;
        final long amount;

        Transaction(int number, String reference, long amount)
        {
            this.number = number;
            this.reference = reference;
            this.amount = amount;
        }

        public String toString()
        {
            return number + "," + reference + "," + amount + ",not approved";
        }
    }

    private static final String[] ADMIN_NAMES = {"", "Capture", "Refund", "Void capture", "Void refund"};

    private final ServerSocket m_http;
    private final ServerSocket m_https;
    private final Map<String, List<Transaction>> m_transactions = new LinkedHashMap<>();
    private final Set<String> m_acks = new HashSet<>();
    private final String m_context;
    private int m_lastNumber;

    /**
     * Starts serving under the context path, such as "/" or "/payments/"; a port of 0 takes any
     * free one.
     */
    public PaymentServerStub(int httpPort, int httpsPort, String context) throws Exception
    {
        m_context = context;
        makeKeyStore();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        m_http = new ServerSocket(httpPort, 50, loopback);
        m_https = SSLServerSocketFactory.getDefault().createServerSocket(httpsPort, 50, loopback);
        serve(m_http);
        serve(m_https);
    }

    public static void main(String[] args) throws Exception
    {
        PaymentServerStub server = new PaymentServerStub(
            args.length > 0 ? Integer.parseInt(args[0]) : 8080,
            args.length > 1 ? Integer.parseInt(args[1]) : 8443,
            args.length > 2 ? args[2] : "/");
        System.out.println("Payment server stand-in on http://localhost:" + server.httpPort()
            + server.m_context + " and https://localhost:" + server.httpsPort() + server.m_context);
        Thread.currentThread().join();
    }

    public int httpPort()
    {
        return m_http.getLocalPort();
    }

    public int httpsPort()
    {
        return m_https.getLocalPort();
    }

    /** Whether an ACK has come for that merchant's transaction. */
    public synchronized boolean acknowledged(String merchantId, String transactionNo)
    {
        return m_acks.contains(merchantId + "/" + transactionNo);
    }

    public void close() throws Exception
    {
        m_http.close();
        m_https.close();
    }

    private static void makeKeyStore() throws Exception
    {
        if (System.getProperty("javax.net.ssl.keyStore") == null)
        {
            System.setProperty("javax.net.ssl.keyStore", "target/paymentserver.p12");
            System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        }
        File store = new File(System.getProperty("javax.net.ssl.keyStore"));
        if (!store.exists())
        {
            store.getAbsoluteFile().getParentFile().mkdirs();
            String password = System.getProperty("javax.net.ssl.keyStorePassword", "changeit");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "paymentserver", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", password, "-keypass", password).inheritIO().start();
            if (keytool.waitFor() != 0)
            {
                throw new IllegalStateException("keytool could not make " + store);
            }
        }
    }

    private void serve(ServerSocket server)
    {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed())
            {
                try
                {
                    Socket socket = server.accept();
                    new Thread(() -> handle(socket)).start();
                }
                catch (Exception closed)
                {
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Reads one request: a request line, with or without an HTTP version, headers up to a blank
     * line and a body of Content-Length; answers it and closes the connection.
     */
    private void handle(Socket socket)
    {
        try (socket)
        {
            BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String[] request = in.readLine().split(" ");
            int length = 0;
            for (String header; (header = in.readLine()) != null && !header.isEmpty(); )
            {
                if (header.toLowerCase().startsWith("content-length:"))
                {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            char[] body = new char[length];
            for (int read = 0, n; read < length && (n = in.read(body, read, length - read)) > 0; read += n)
            {
            }
            String path = request[1];
            String query = path.contains("?") ? path.substring(path.indexOf('?') + 1) : "";
            path = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
            System.out.println(request[0] + " " + path);

            String status = "200 OK";
            String headers = "";
            String reply;
            if (path.equals(m_context + "dps") && request[0].equals("POST"))
            {
                reply = "DR=" + receipt(param(new String(body), "DO"), new String[1]);
            }
            else if (path.equals(m_context + "dps"))
            {
                reply = acknowledge(param(query, "ACK"));
            }
            else if (path.equals(m_context + "pay"))
            {
                String[] returnURL = new String[1];
                reply = receipt(param(query, "DO"), returnURL);
                if (returnURL[0] != null)
                {
                    status = "302 Found";
                    headers = "Location: " + returnURL[0] + (returnURL[0].contains("?") ? "&" : "?")
                        + "DR=" + URLEncoder.encode(reply, StandardCharsets.UTF_8) + "\r\n";
                }
            }
            else
            {
                status = "404 Not Found";
                reply = "";
            }
            byte[] data = reply.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.0 " + status + "\r\n" + headers
                + "Content-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Length: " + data.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.flush();
        }
        catch (Exception e)
        {
            System.out.println("Request failed: " + e);
        }
    }

    /** The URL-decoded value of a name=value pair in a query or form body, "" when absent. */
    private static String param(String pairs, String name)
    {
        return DigitalMessage.decode(pairs).getOrDefault(name, "");
    }

    /** A plain form holds "="; the encrypted form, URL-safe Base64 without padding, does not. */
    private static Map<String, String> read(String data) throws Exception
    {
        return DigitalMessage.decode(data.contains("=") ? data : DigitalMessage.decrypt(data));
    }

    /**
     * Takes an order and gives its receipt text, or ERROR=message when the order does not
     * parse, decrypt or validate, encrypted where the order came encrypted.
     */
    private String receipt(String data, String[] returnURL) throws Exception
    {
        String text;
        try
        {
            Map<String, String> order = read(data);
            ClientSideDigitalOrder.newInstance(order.get("Version"), order.get("MerchantId"),
                order.get("MerchTxnRef"), Integer.parseInt(order.get("PurchaseAmount")),
                new QsiLocale(order.get("Locale")), order.get("ReturnURL"), order.get("OrderInfo"))
                .validate();
            text = take(order);
            returnURL[0] = order.get("ReturnURL");
        }
        catch (Exception e)
        {
            text = "ERROR=" + e.getMessage();
        }
        return data.contains("=") ? text : DigitalMessage.encrypt(text);
    }

    private synchronized String take(Map<String, String> order)
    {
        String merchant = order.get("MerchantId");
        List<Transaction> transactions = m_transactions.computeIfAbsent(merchant, m -> new ArrayList<>());
        String result = null;
        if ("admin".equals(order.get("command")))
        {
            result = admin(Integer.parseInt(order.get("param")), order.get("TransactionNo"), transactions);
        }
        else
        {
            transactions.add(new Transaction(m_lastNumber + 1, order.get("MerchTxnRef"),
                Long.parseLong(order.get("PurchaseAmount"))));
        }
        int number = ++m_lastNumber;
        Map<String, String> receipt = new LinkedHashMap<>();
        receipt.put("SessionId", order.getOrDefault("MerchTxnRef", ""));
        receipt.put("MerchantId", merchant);
        receipt.put("AcqResponseCode", "05");
        receipt.put("AuthorizeId", "");
        receipt.put("PurchaseAmount", order.get("PurchaseAmount"));
        receipt.put("QSIResponseCode", "2");
        receipt.put("ReceiptNo", "R" + number);
        receipt.put("Locale", order.getOrDefault("Locale", ""));
        receipt.put("TransactionNo", Integer.toString(number));
        receipt.put("BatchNo", "1");
        receipt.put("TransactionType", "SSL");
        if (result != null)
        {
            receipt.put("Result", result);
        }
        return DigitalMessage.encode(receipt);
    }

    /**
     * The result of an admin command on a merchant's transactions: capture, refund and their
     * voids (1 to 4) name the transaction of the field TransactionNo and its amount;
     * reconciliation (5) gives the totals, its detail (6) the totals and one line per
     * transaction; the histories (7, 10, 20) one line per transaction.
     */
    private static String admin(int command, String transactionNo, List<Transaction> transactions)
    {
        StringBuilder lines = new StringBuilder();
        long total = 0;
        for (Transaction transaction : transactions)
        {
            if (command <= 4 && String.valueOf(transaction.number).equals(transactionNo))
            {
                return ADMIN_NAMES[command] + " of transaction " + transaction.number + " for "
                    + transaction.amount + ": not approved";
            }
            lines.append(transaction).append('\n');
            total += transaction.amount;
        }
        String totals = transactions.size() + " transactions, total " + total + "\n";
        switch (command)
        {
            case 5:
                return totals;
            case 6:
                return totals + lines;
            case 7:
            case 10:
            case 20:
                return lines.toString();
            default:
                if (command >= 1 && command <= 4)
                {
                    throw new IllegalArgumentException("Unknown transaction " + transactionNo);
                }
                throw new IllegalArgumentException("Unknown admin command " + command);
        }
    }

    private String acknowledge(String data)
    {
        try
        {
            Map<String, String> ack = read(data);
            synchronized (this)
            {
                m_acks.add(ack.get("MerchantId") + "/" + ack.get("TransactionNo"));
            }
            return "ACK=OK";
        }
        catch (Exception e)
        {
            return "ERROR=" + e.getMessage();
        }
    }
}
