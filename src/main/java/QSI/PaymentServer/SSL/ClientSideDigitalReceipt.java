package QSI.PaymentServer.SSL;

import java.security.GeneralSecurityException;

/**
 * A digital receipt as the client reads it, from its plain or its encrypted form.
 */
public class ClientSideDigitalReceipt extends DigitalReceipt
{
    /**
     * Private: callers go through newInstance, which turns a parse failure into null.
     */
    private ClientSideDigitalReceipt(String text)
    {
        super(text);
    }

    /** @return the receipt, or null when the text is not a plain receipt. */
    public static ClientSideDigitalReceipt newInstance(String text)
    {
        try
        {
            return new ClientSideDigitalReceipt(text);
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    /**
     * @return the receipt, or null when the decrypted text is not a plain receipt.
     * @exception GeneralSecurityException when the text does not decrypt under the shared key.
     */
    public static ClientSideDigitalReceipt newEncryptedInstance(String text)
        throws GeneralSecurityException
    {
        return newInstance(DigitalMessage.decrypt(text));
    }

    /**
     * Gives the trimmed plain text, also for an encrypted receipt, because that one is built from
     * the decrypted text.
     */
    public String getDecryptedData()
    {
        return m_text;
    }
}
