package QSI.PaymentServer.SSL;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The form shared by digital orders, receipts and ACKs. The plain form is one
 * line of name=value pairs joined by &amp;, the values URL-encoded. The
 * encrypted form is AES-GCM under a key made from the system property
 * qsi.cipher.key, which the client and the Payment Server share, written as
 * URL-safe Base64.
 */
public class DigitalMessage
{
    /** The fields in the order they are written. */
    protected final Map<String, String> m_fields = new LinkedHashMap<String, String>();

    /** Adds a field; a null value leaves it out. */
    protected void put(String field, String value)
    {
        if (value != null)
        {
            m_fields.put(field, value);
        }
    }

    /**
     * The plain form, with the fields in the order they were put.
     */
    public String getDecryptedData()
    {
        return encode(m_fields);
    }

    public String getEncryptedData() throws GeneralSecurityException
    {
        return encrypt(getDecryptedData());
    }

    /**
     * Example: {MerchantId=M 1, Ticket=a&b} gives MerchantId=M+1&Ticket=a%26b. URLEncoder writes a
     * space as +, and put keeps nulls out of m_fields.
     */
    public static String encode(Map<String, String> fields)
    {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet())
        {
            if (text.length() > 0)
            {
                text.append('&');
            }
            text.append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    /**
     * Parses the plain form.
     * @exception IllegalArgumentException when a pair has no "=" or does not URL-decode.
     */
    public static Hashtable<String, String> decode(String text)
    {
        Hashtable<String, String> fields = new Hashtable<String, String>();
        // The text is trimmed first, so a trailing newline does not end up in the last value. An
        // empty text throws, because its one pair has no "=".
        for (String pair : text.trim().split("&"))
        {
            int eq = pair.indexOf('=');
            // eq < 1 refuses both a missing "=" and an empty name such as "=x"; an empty value
            // such as "x=" is kept.
            if (eq < 1)
            {
                throw new IllegalArgumentException("Not a name=value pair: " + pair);
            }
            // A repeated name keeps its last value.
            fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    public static String encrypt(String plain) throws GeneralSecurityException
    {
        // A fresh 12-byte nonce for every message, because GCM must never reuse a nonce under the
        // same key.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
        byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Layout: the 12-byte nonce, then the ciphertext with its 16-byte tag. A 10-byte text
        // gives 38 bytes, which is 51 Base64 characters without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
            ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array());
    }

    /** @exception GeneralSecurityException when the text was not encrypted under the shared key. */
    public static String decrypt(String encrypted) throws GeneralSecurityException
    {
        byte[] data;
        try
        {
            // Trimmed so a trailing newline from a form or a file still decodes.
            data = Base64.getUrlDecoder().decode(encrypted.trim());
        }
        catch (IllegalArgumentException e)
        {
            throw new GeneralSecurityException("Not encrypted data: " + e.getMessage());
        }
        // Fewer than 12 bytes cannot hold the nonce. A text too short for the tag reaches doFinal
        // and fails there as a GeneralSecurityException.
        if (data.length < 12)
        {
            throw new GeneralSecurityException("Not encrypted data");
        }
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 12));
        // doFinal checks the tag, so a wrong key or an altered text throws instead of giving wrong
        // text.
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException
    {
        String secret = System.getProperty("qsi.cipher.key");
        // Read on every call, so a changed property takes effect with the next message.
        if (secret == null || secret.isEmpty())
        {
            throw new GeneralSecurityException("The system property qsi.cipher.key is not set");
        }
        // The key is the SHA-256 of the property's UTF-8 bytes, always 32 bytes, so AES-256 is
        // used whatever the property's length.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
