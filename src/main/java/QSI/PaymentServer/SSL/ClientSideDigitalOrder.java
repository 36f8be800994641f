package QSI.PaymentServer.SSL;

import QSI.util.QsiLocale;

import java.util.Hashtable;
import java.util.Map;

/**
 * A digital order as the client sends it to the Payment Server: the fields
 * Version, MerchantId, MerchTxnRef, PurchaseAmount, Locale, ReturnURL and
 * OrderInfo, then any extra fields under their own names.
 */
public class ClientSideDigitalOrder extends DigitalMessage
{
    public static ClientSideDigitalOrder newInstance(String version, String merchantId,
        String merchTxnRef, int amount, QsiLocale locale, String returnURL, String orderInfo)
    {
        return newInstance(version, merchantId, merchTxnRef, amount, locale, returnURL,
            orderInfo, new Hashtable());
    }

    /**
     * Extra fields cannot replace a named field, since putIfAbsent keeps the first value. Keys and
     * values are turned into text, and a null one becomes "null".
     */
    public static ClientSideDigitalOrder newInstance(String version, String merchantId,
        String merchTxnRef, int amount, QsiLocale locale, String returnURL, String orderInfo,
        Hashtable extraFields)
    {
        ClientSideDigitalOrder order = new ClientSideDigitalOrder();
        order.put("Version", version);
        order.put("MerchantId", merchantId);
        order.put("MerchTxnRef", merchTxnRef);
        // Written as decimal text, so 1250 goes out as "1250".
        order.put("PurchaseAmount", Integer.toString(amount));
        // A null locale leaves Locale out rather than failing.
        order.put("Locale", locale == null ? null : locale.toString());
        order.put("ReturnURL", returnURL);
        order.put("OrderInfo", orderInfo);
        // Extras always come after the seven named fields because m_fields keeps insertion order.
        for (Object field : extraFields.entrySet())
        {
            Map.Entry extra = (Map.Entry) field;
            order.m_fields.putIfAbsent(String.valueOf(extra.getKey()), String.valueOf(extra.getValue()));
        }
        return order;
    }

    /**
     * @exception IllegalArgumentException when the order has no merchant id or
     * an amount that is not positive, which the Payment Server does not take.
     */
    public void validate()
    {
        String merchantId = m_fields.get("MerchantId");
        // A blank id such as "  " counts as missing.
        if (merchantId == null || merchantId.trim().isEmpty())
        {
            throw new IllegalArgumentException("The order has no merchant id");
        }
        // newInstance always writes PurchaseAmount from an int; 0 and negative amounts are
        // refused.
        if (Integer.parseInt(m_fields.get("PurchaseAmount")) <= 0)
        {
            throw new IllegalArgumentException("The order's amount is not positive");
        }
    }
}
