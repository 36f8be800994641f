package QSI.util;

/**
 * The locale of an order or receipt, kept as the code it was given as.
 */
public class QsiLocale
{
    private final String m_locale;

    /**
     * Kept as given with no check; null and "" pass through to toString.
     */
    public QsiLocale(String locale)
    {
        m_locale = locale;
    }

    public String toString()
    {
        return m_locale;
    }
}
