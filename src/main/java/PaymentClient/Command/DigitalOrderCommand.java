/*
 * Builds payment-server digital orders and turns digital receipts into a flat table of string
 * results. Each of the four public entry points resets m_resultsCount and m_hasResult, builds or
 * parses one order or receipt, and stores that single item in m_resultVector with m_type set to
 * ORDER or RECEIPT. nextResult then takes the item from m_resultEnumeration and writes it into
 * m_results, so callers must run an order or receipt method before nextResult. Any failure in
 * those methods is rethrown as a CommandException.
 */
package PaymentClient.Command;

import QSI.PaymentServer.SSL.ClientSideDigitalOrder;
import QSI.PaymentServer.SSL.ClientSideDigitalReceipt;
import QSI.PaymentServer.SSL.DigitalReceipt;
import QSI.util.QsiLocale;
import QSI.util.SessionLogFile;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class DigitalOrderCommand extends CommandBase {
    public static String		CVS_ID			= "@(#)$Id: DigitalOrderCommand.java,v 1.1 2006/03/30 12:24:59 dev.user Exp $";
    /**
     * Values of m_type that tell nextResult whether the stored item is an encoded order string
     * (ORDER) or a receipt object (RECEIPT).
     */
    public static final int		ORDER			= 1;
    public static final int		RECEIPT			= 2;

    /**
     * Hands the results table, target URL and cipher flag to CommandBase, which this class reads
     * back as m_results, m_targetURL and m_isCiphered.
     */
    public DigitalOrderCommand(Hashtable results, String the_method, String targetUrl, boolean instanceOfPHP, boolean ciphered) {
        super(results, targetUrl, "", ciphered, true);
    }

    /**
     * Replaces the whole content of m_results with one receipt's fields, so results from an
     * earlier nextResult call are dropped. An exception is logged and swallowed, which can leave
     * m_results partly filled and m_resultsCount unchanged.
     */
    private void addDigitalReceiptResults(DigitalReceipt digitalReceipt) {
        try {
            m_results.clear();

            // Add extended fields (if present)
            Hashtable linkedFields = digitalReceipt.getExtendedFields();
            if (linkedFields != null) {
                // Walks keys() and elements() side by side, relying on both enumerations visiting
                // the same entries in the same order because the table is not changed in between.
                Enumeration values = linkedFields.elements();
                Enumeration keys = linkedFields.keys();
                while (keys.hasMoreElements()) {
                    m_results.put(keys.nextElement(), values.nextElement());
                }
            }

            // Each missing value is stored as an empty string because a Hashtable rejects null
            // values. The standard keys are written after the extended fields, so an extended
            // field with the same key is overwritten.
            if (digitalReceipt.getSessionId() != null) {
                m_results.put("DigitalReceipt.SessionId", digitalReceipt.getSessionId());
            } else {
                m_results.put("DigitalReceipt.SessionId", "");
            }

            if (digitalReceipt.getMerchantId() != null) {
                m_results.put("DigitalReceipt.MerchantId", digitalReceipt.getMerchantId());
            } else {
                m_results.put("DigitalReceipt.MerchantId", "");
            }

            if (digitalReceipt.getAcqResponseCodeString() != null) {
                m_results.put("DigitalReceipt.AcqResponseCode", digitalReceipt.getAcqResponseCodeString());
            } else {
                m_results.put("DigitalReceipt.AcqResponseCode", "");
            }

            if (digitalReceipt.getAuthorizeID() != null) {
                m_results.put("DigitalReceipt.AuthorizeId", digitalReceipt.getAuthorizeID());
            } else {
                m_results.put("DigitalReceipt.AuthorizeId", "");
            }

            if (Long.toString(digitalReceipt.getPurchaseAmount()) != null) {
                // Stores the amount as a decimal string of the long, so 1250 becomes "1250".
                m_results.put("DigitalReceipt.PurchaseAmountInteger", Long.toString(digitalReceipt.getPurchaseAmount()));
            } else {
                m_results.put("DigitalReceipt.PurchaseAmountInteger", "");
            }

            if (digitalReceipt.getQSIResponseCodeString() != null) {
                m_results.put("DigitalReceipt.QSIResponseCode", digitalReceipt.getQSIResponseCodeString());
            } else {
                m_results.put("DigitalReceipt.QSIResponseCode", "");
            }

            if (digitalReceipt.getReceiptNoString() != null) {
                m_results.put("DigitalReceipt.ReceiptNo", digitalReceipt.getReceiptNoString());
            } else {
                m_results.put("DigitalReceipt.ReceiptNo", "");
            }

            if (digitalReceipt.getLocale().toString() != null) {
                m_results.put("DigitalReceipt.Locale", digitalReceipt.getLocale().toString());
            } else {
                m_results.put("DigitalReceipt.Locale", "");
            }

            if (digitalReceipt.getTransactionNoString() != null) {
                m_results.put("DigitalReceipt.TransactionNo", digitalReceipt.getTransactionNoString());
            } else {
                m_results.put("DigitalReceipt.TransactionNo", "");
            }

            if (digitalReceipt.getBatchNoString() != null) {
                m_results.put("DigitalReceipt.BatchNo", digitalReceipt.getBatchNoString());
            } else {
                m_results.put("DigitalReceipt.BatchNo", "");
            }

            // The receipt's Base64 digest is published as the receipt ID, and its full string form
            // is published under DigitalReceipt.DR.
            if (digitalReceipt.toQSIBase64Digest() != null) {
                m_results.put("DigitalReceipt.ID", digitalReceipt.toQSIBase64Digest());
            } else {
                m_results.put("DigitalReceipt.ID", "");
            }

            if (digitalReceipt.toString() != null) {
                m_results.put("DigitalReceipt.DR", digitalReceipt.toString());
            } else {
                m_results.put("DigitalReceipt.DR", "");
            }

            // Set only after every field is written, so a failure partway through does not change
            // the count.
            m_resultsCount = 1;
        } catch (Exception e) {
            SessionLogFile.append(3, "addDigitalReceiptResults:" + e);
        }

    }

    /**
     * Produces a full request URL carrying the encoded order. It returns true on success; every
     * failure is thrown as a CommandException rather than returned as false.
     */
    public boolean doDigitalOrder(String merchantID, String trxRefNo, int amount, String locale, String merchantAppName) throws CommandException {

        SessionLogFile.append(3, "doDigitalOrder() Start ");
        try {
            String result = "";
            // Clearing the flags first means a failed call leaves m_hasResult false rather than
            // exposing the previous result.
            m_resultsCount = 0;
            m_hasResult = false;

            ClientSideDigitalOrder clientDigitalOrder = null;
            // The overload with m_params is used only when extra parameters have been added.
            if (m_params.isEmpty()) {
                clientDigitalOrder = 
                    ClientSideDigitalOrder.newInstance(m_version, merchantID, trxRefNo, amount, 
                             new QsiLocale(locale), merchantAppName, "");
            } else {
                clientDigitalOrder = 
                    ClientSideDigitalOrder.newInstance(m_version, merchantID, trxRefNo, amount, 
                             new QsiLocale(locale), merchantAppName, "", m_params);
            }
            

            // Validation runs before anything is stored, so an invalid order throws without
            // touching m_resultVector.
            clientDigitalOrder.validate();

            // The URL is the target URL, then PaymentTypeServlet, then "?DO=" and the URL-encoded
            // payload. Encoding turns a space into '+', for example "a b" into "a+b". The cipher
            // flag picks the encrypted or the plain payload.
            result = m_targetURL + PaymentTypeServlet + "?DO=" + URLEncoder.encode(m_isCiphered ? clientDigitalOrder.getEncryptedData() :
                                              clientDigitalOrder.getDecryptedData());

            SessionLogFile.append(3, "doDigitalOrder() return(" + result + ")");
            m_resultVector.removeAllElements();
            m_resultVector.addElement(result);
            m_resultEnumeration = m_resultVector.elements();

            m_hasResult = true;
            m_type = ORDER;
            m_resultsCount = 1;
        } catch (Exception exe) {
            throw new CommandException(exe.toString());
        }
        SessionLogFile.append(3, "doDigitalOrder() End");
        return true;
    }

    /**
     * Same steps as doDigitalOrder, but with an empty merchant application name. The result is
     * only the URL-encoded payload, with no target URL or servlet prefix.
     */
    public boolean doDigitalOrderNonURL(String merchantID, String trxRefNo, int amount, String locale) throws CommandException {

        SessionLogFile.append(3, "doDigitalOrderNonURL() Start ");
        try {
            String result = "";
            m_resultsCount = 0;
            m_hasResult = false;

            ClientSideDigitalOrder clientDigitalOrder = null;
            if (m_params.isEmpty()) {
                clientDigitalOrder = 
                    ClientSideDigitalOrder.newInstance(m_version, merchantID, trxRefNo, amount, 
                             new QsiLocale(locale), "", "");
            } else {
                clientDigitalOrder = 
                    ClientSideDigitalOrder.newInstance(m_version, merchantID, trxRefNo, amount, 
                             new QsiLocale(locale), "", "", m_params);
            }
            clientDigitalOrder.validate();

            result = URLEncoder.encode(m_isCiphered ? clientDigitalOrder.getEncryptedData() :
                                              clientDigitalOrder.getDecryptedData());

            SessionLogFile.append(3, "doDigitalOrderNonURL() return(" + result + ")");
            m_resultVector.removeAllElements();
            m_resultVector.addElement(result);
            m_resultEnumeration = m_resultVector.elements();

            m_hasResult = true;
            m_type = ORDER;
            m_resultsCount = 1;
        } catch (Exception exe) {
            throw new CommandException(exe.toString());
        }
        SessionLogFile.append(3, "doDigitalOrderNonURL() End");
        return true;
    }

    /**
     * Sends the order directly and waits for a receipt instead of returning a redirect URL. The
     * command and param entries are written into m_params and stay there for later calls on this
     * object.
     */
    public boolean doExtendedDigitalOrder(String merchantID, String trxRefNo, int amount, String locale, String merchantAppName) throws CommandException {

        try {
            m_resultsCount = 0;
            m_hasResult = false;
System.out.println("1");
            m_params.put("command", "DigitalOrder");
System.out.println("2");
			m_params.put("param", "1");
System.out.println("3");
            // An empty locale falls back to the JVM default country code, so a default locale of
            // en_US gives "US".
            if (locale.equals("")) {
                locale = Locale.getDefault().getCountry();
            }

System.out.println("4");
            ClientSideDigitalOrder clientDigitalOrder = 
                ClientSideDigitalOrder.newInstance(m_version, merchantID, trxRefNo, amount, 
                         new QsiLocale(locale), merchantAppName, "", m_params);
System.out.println("5");
            clientDigitalOrder.validate();
System.out.println("6");
            SessionLogFile.append(3, "doExtendedDigitalOrder() Digital Order: " + clientDigitalOrder.getDecryptedData());
System.out.println("7");
            SessionLogFile.append(3, "doExtendedDigitalOrder() Connecting to: " + m_targetURL + DirectPaymentSendServlet);
System.out.println("8");
            // When getDigitalReceipt reports failure, this returns true with m_hasResult false and
            // a count of 0. Callers must check getResultsCount rather than the return value.
            if (!getDigitalReceipt(clientDigitalOrder)) {
                return true;
            }
System.out.println("9");
            // Parses the reply held in m_result. A null receipt makes the method return false.
            ClientSideDigitalReceipt receipt = ClientSideDigitalReceipt.newInstance(m_result);
System.out.println("10");
            if (receipt != null) {
System.out.println("11");
                // The receipt is acknowledged before it is stored as the result.
                sendDigitalReceiptACK(receipt);
System.out.println("12");
                m_type = RECEIPT;
System.out.println("13");
                m_resultVector.removeAllElements();
System.out.println("14");
                m_resultVector.addElement(receipt);
System.out.println("15");
                m_resultEnumeration = m_resultVector.elements();
System.out.println("16");
System.out.println("17");
                m_hasResult = true;
                m_resultsCount = 1;
                return true;
            }

            return false;
        } catch (Exception e) {
            // Wraps only the message text, so the CommandException message can be null when the
            // cause has none.
            throw new CommandException(e.getMessage());
        }
    }

    @Override
    public int getResultsCount() {
        // Returns 0 or 1, because each entry point stores at most one item.
        return (m_resultsCount);
    }

    @Override
    public boolean nextResult() {
        // The vector holds one item, so the first call after a successful command returns true and
        // the next returns false. If m_type is neither ORDER nor RECEIPT, the item is consumed
        // without being written, and true is still returned.
        if ((m_resultEnumeration != null) && (m_resultEnumeration.hasMoreElements())) {
            Object unit = m_resultEnumeration.nextElement();
            switch (m_type) {
            case ORDER:
                // An order only adds or replaces DigitalOrder.DO and leaves other keys in
                // m_results as they were.
                m_results.put("DigitalOrder.DO", (String)unit);
                break;
            case RECEIPT:
                SessionLogFile.append(3, "Digital Receipt");
                // The stored ClientSideDigitalReceipt is cast to DigitalReceipt here.
                addDigitalReceiptResults((DigitalReceipt)unit);
                break;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles a receipt string handed in by the caller. When the cipher flag is set, the string is
     * decrypted before parsing.
     */
    public boolean processDigitalReceipt(String digitalReceipt) throws CommandException {

        m_hasResult = false;
        SessionLogFile.append(3, "processDigitalReceipt() Start");
        try {
            m_resultsCount = 0;
            String plainReceipt = "";
            if (m_isCiphered) {
                ClientSideDigitalReceipt cipheredReceipt = ClientSideDigitalReceipt.newEncryptedInstance(digitalReceipt);
                plainReceipt = cipheredReceipt.getDecryptedData();
            } else {
                plainReceipt = digitalReceipt;
            }
            ClientSideDigitalReceipt receipt = ClientSideDigitalReceipt.newInstance(plainReceipt);
            m_type = RECEIPT;
            m_resultVector.removeAllElements();
            m_resultVector.addElement(receipt);
            m_resultEnumeration = m_resultVector.elements();

            m_hasResult = true;
            m_resultsCount = 1;
            // The acknowledgement is sent after the result is stored, so if it throws, m_hasResult
            // is already true even though a CommandException is raised.
            sendDigitalReceiptACK(receipt);
        } catch (Exception e) {
            throw new CommandException(e.getMessage());
        }
        SessionLogFile.append(3, "processDigitalReceipt() End");
        return true;
    }
}
