package QSI.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * The Payment Client's log file. Its path is the system property
 * qsi.log.file, PaymentClient.log in the working directory by default.
 */
public class SessionLogFile
{
    /**
     * Synchronized so lines from threads in this JVM don't interleave. The file is opened and
     * closed on each call, so each line is written out before the method returns.
     */
    public static synchronized void append(int level, String message)
    {
        String path = System.getProperty("qsi.log.file", "PaymentClient.log");
        try (PrintWriter out = new PrintWriter(new FileWriter(path, true)))
        {
            out.println(new Date() + " [" + level + "] " + message);
        }
        catch (IOException e)
        {
            System.err.println("SessionLogFile: " + e + ": " + message);
        }
    }

    public static void append(String message)
    {
        append(1, message);
    }
}
