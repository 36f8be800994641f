package QSI.PaymentServer.SSL;

/**
 * The acknowledgement of a digital receipt: the fields Version, MerchantId
 * and TransactionNo.
 */
public class ClientSideDigitalACK extends DigitalMessage
{
    /**
     * Fields are written as Version, MerchantId, TransactionNo, not in parameter order; a null
     * argument leaves its field out.
     */
    public static ClientSideDigitalACK newInstance(String merchantId, String transactionNo,
        String version)
    {
        ClientSideDigitalACK ack = new ClientSideDigitalACK();
        ack.put("Version", version);
        ack.put("MerchantId", merchantId);
        ack.put("TransactionNo", transactionNo);
        return ack;
    }
}
