package QSI.util;

/**
 * Error codes put in front of the Payment Client's error messages.
 */
public class QsiError
{
    /** No usable Digital Receipt came back from the Payment Server. */
    public static final int PCCMDBASEGETDRRECEIVED = 1101;
}
