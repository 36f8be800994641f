package PaymentClient.Command;

/**
 * Thrown by the commands when an order, a receipt or the exchange with the
 * Payment Server fails.
 */
public class CommandException extends Exception
{
    /**
     * The message is the whole report; callers and tests compare its text as it stands.
     */
    public CommandException(String message)
    {
        super(message);
    }
}
