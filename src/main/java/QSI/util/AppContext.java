package QSI.util;

/**
 * Facts about the running Payment Client.
 */
public class AppContext
{
    /** The protocol version that goes into orders and ACKs. */
    public static int getVersionNumber()
    {
        // Fixed at 1; the method takes no input and keeps no state.
        return 1;
    }
}
