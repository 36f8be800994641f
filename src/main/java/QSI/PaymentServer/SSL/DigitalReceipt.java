package QSI.PaymentServer.SSL;

import QSI.util.QsiLocale;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A digital receipt from the Payment Server, in the plain form of
 * DigitalMessage. Its fields are SessionId, MerchantId, AcqResponseCode,
 * AuthorizeId, PurchaseAmount, QSIResponseCode, ReceiptNo, Locale,
 * TransactionNo and BatchNo; every other field, such as TransactionType or
 * Result, is an extended field, read as DigitalReceipt.TransactionType and so on.
 */
public class DigitalReceipt
{
    /**
     * The fields that have their own getters; getExtendedFields gives the rest. Adding a name here
     * takes that field out of the extended table.
     */
    private static final List<String> RECEIPT_FIELDS = Arrays.asList("SessionId", "MerchantId",
        "AcqResponseCode", "AuthorizeId", "PurchaseAmount", "QSIResponseCode", "ReceiptNo",
        "Locale", "TransactionNo", "BatchNo");

    /** The receipt as it was received. */
    protected final String m_text;

    protected final Hashtable<String, String> m_fields;

    /** @exception IllegalArgumentException when the text is not a plain receipt. */
    protected DigitalReceipt(String text)
    {
        // Trimmed before decoding and digesting, so surrounding whitespace changes neither the
        // fields nor the digest. A null text throws NullPointerException.
        m_text = text.trim();
        m_fields = DigitalMessage.decode(m_text);
    }

    /**
     * Each getter gives null when the receipt lacks the field.
     */
    public String getSessionId()             { return m_fields.get("SessionId"); }
    public String getMerchantId()            { return m_fields.get("MerchantId"); }
    public String getAcqResponseCodeString() { return m_fields.get("AcqResponseCode"); }
    public String getAuthorizeID()           { return m_fields.get("AuthorizeId"); }
    public String getQSIResponseCodeString() { return m_fields.get("QSIResponseCode"); }
    public String getReceiptNoString()       { return m_fields.get("ReceiptNo"); }
    public String getTransactionNoString()   { return m_fields.get("TransactionNo"); }
    public String getBatchNoString()         { return m_fields.get("BatchNo"); }

    /** The amount in the smallest unit of the currency, 0 when the receipt names none. */
    public long getPurchaseAmount()
    {
        String amount = m_fields.get("PurchaseAmount");
        // An empty or missing amount gives 0; any other non-digit text, or a value beyond long,
        // throws NumberFormatException.
        return amount == null || amount.isEmpty() ? 0 : Long.parseLong(amount);
    }

    public QsiLocale getLocale()
    {
        // A receipt without Locale gives a QsiLocale with the empty code, never null.
        return new QsiLocale(m_fields.getOrDefault("Locale", ""));
    }

    public Hashtable getExtendedFields()
    {
        // A new table on every call, so changing it leaves the receipt unchanged.
        Hashtable<String, String> extended = new Hashtable<String, String>();
        for (Map.Entry<String, String> field : m_fields.entrySet())
        {
            if (!RECEIPT_FIELDS.contains(field.getKey()))
            {
                extended.put("DigitalReceipt." + field.getKey(), field.getValue());
            }
        }
        return extended;
    }

    /** Base64 of the SHA-256 digest of the receipt text. */
    public String toQSIBase64Digest()
    {
        try
        {
            // SHA-256 gives 32 bytes, which padded Base64 always writes as 44 characters.
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(m_text.getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public String toString()
    {
        return m_text;
    }
}
