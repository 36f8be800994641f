package PaymentClient.Command;

import QSI.PaymentServer.SSL.ClientSideDigitalOrder;
import QSI.PaymentServer.SSL.ClientSideDigitalReceipt;
import QSI.PaymentServer.SSL.DigitalReceipt;
import QSI.util.QsiLocale;
import QSI.util.SessionLogFile;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Sends administration commands to the Payment Server and collects the
 * results.
 */
public class AdminCommand extends CommandBase
{
    static public String CVS_ID =
	    "@(#)$Id: AdminCommand.java,v 1.1 2006/03/30 12:24:59 dev.user Exp $";

    private int m_curAdminCommand=0;

    public static final int CAPTURE = 1;
    public static final int REFUND = 2;
    public static final int VOIDCAPTURE = 3;
    public static final int VOIDREFUND = 4;
    public static final int RECONCILIATION = 5;
    public static final int RECONCILIATION_DETAIL = 6;
    public static final int RECONCILIATION_HISTORY = 7;
    public static final int SHOPPINGTRANSACTION_HISTORY = 10;
    public static final int FINANCIALTRASACTION_HISTORY = 20;
    public static final int ORDER  = 101;
    public static final int RECEIPT = 102;

    private DigitalReceipt DR=null;

    /**
     * Constructor that takes an table to write results into.
     * @param results the Hashtable to put the result of the Payment Client
     * operation.
     * @param targetUrl string of the URL where the payment server servlets
     * are located.
     * @param SSLPort the SSL port of the payment server
     * @param isCiphered is this communication encrypted
     * @param ackRequired will we be sending the ACK to the URL in the DR ACK
     */
    public AdminCommand(Hashtable results, String targetUrl, String SSLPort,
		boolean isCiphered, boolean ackRequired)
    {
       	super(results, targetUrl, SSLPort, isCiphered, ackRequired);
    }

    /**
     * Method to consolidate the fields from the DR into the
     * results hashtable.
     *
     * @param DR Digital receipt object
     */
    private void addDigitalReceiptResults(DigitalReceipt DR)
    {
		try
		{
			// The table is cleared first so fields from an earlier receipt never survive; every
			// key below is then always present, holding "" when the receipt has no value.
			m_results.clear();

			if( DR.getSessionId() != null )
				m_results.put("DigitalReceipt.SessionId", DR.getSessionId());
			else
				m_results.put("DigitalReceipt.SessionId", "");

			if( DR.getMerchantId() != null )
				m_results.put("DigitalReceipt.MerchantId", DR.getMerchantId());
			else
				m_results.put("DigitalReceipt.MerchantId", "");

			if( DR.getAcqResponseCodeString() != null )
				m_results.put("DigitalReceipt.AcqResponseCode",
						DR.getAcqResponseCodeString());
			else
				m_results.put("DigitalReceipt.AcqResponseCode", "");

			if( DR.getAuthorizeID() != null )
				m_results.put("DigitalReceipt.AuthorizeId", DR.getAuthorizeID());
			else
				m_results.put("DigitalReceipt.AuthorizeId", "");

			// Long.toString never returns null, so the empty-string branch here cannot run.
			if( Long.toString(DR.getPurchaseAmount()) != null )
				m_results.put("DigitalReceipt.PurchaseAmountInteger",
						Long.toString(DR.getPurchaseAmount()));
			else
				m_results.put("DigitalReceipt.PurchaseAmountInteger", "");

			if( DR.getQSIResponseCodeString() != null )
				m_results.put("DigitalReceipt.QSIResponseCode",
						DR.getQSIResponseCodeString());
			else
				m_results.put("DigitalReceipt.QSIResponseCode", "");

			if( DR.getReceiptNoString() != null )
				m_results.put("DigitalReceipt.ReceiptNo",
						DR.getReceiptNoString());
			else
				m_results.put("DigitalReceipt.ReceiptNo", "");

			// get Locale from DR
			if( DR.getLocale().toString() != null )
				m_results.put("DigitalReceipt.Locale",
						DR.getLocale().toString());
			else
				m_results.put("DigitalReceipt.Locale", "");

			if( DR.getTransactionNoString() != null )
				m_results.put("DigitalReceipt.TransactionNo",
						DR.getTransactionNoString());
			else
				m_results.put("DigitalReceipt.TransactionNo", "");

			if( DR.getBatchNoString() != null )
				m_results.put("DigitalReceipt.BatchNo",
						DR.getBatchNoString());
			else
				m_results.put("DigitalReceipt.BatchNo", "");

			// note: this is Base64 encoded.
			if( DR.toQSIBase64Digest() != null )
				m_results.put("DigitalReceipt.ID", DR.toQSIBase64Digest());
			else
				m_results.put("DigitalReceipt.ID", "");

			if( DR.toString() != null )
				m_results.put("DigitalReceipt.DR", DR.toString());
			else
				m_results.put("DigitalReceipt.DR", "");

			// Counts as one result however many fields were copied.
			m_resultsCount=1;
		}
		catch(Exception e)
		{
			// Failures are logged, not thrown, so callers may see a partly filled table.
			SessionLogFile.append(3,
				"addDigitalReceiptResults:"+e);
		}
    }

    /**
     * Method to perform any admin command. History commands produce one
     * result row per line of the receipt's result field, all other commands
     * produce a single result.
     * @param command Constant that must be included from this class
     * (AdminCommand.CONST_VAL  e.g. AdminCommand.FINANCIALTRASACTION_HISTORY)
     * @return always true; failures are reported through the exception.
     * @exception CommandException thrown when an error occurs.
     */

    public boolean doAdmin(int command)
		throws CommandException
    {
		SessionLogFile.append(3, "AdminCommand.doAdmin() - Start");
		try
		{
		    // The count and enumeration are reset before the request so a failed call leaves no
		    // rows from the previous command.
		    m_resultsCount=0;
		    m_resultEnumeration = null;

		    // The command goes to the server as the "param" field; "Merchant" must have been added
		    // through addField before this call, as it is read back below.
		    m_params.put("command","admin");
		    m_params.put("param", Integer.toString(command));
			// Kept so nextResult can name the result field after the command.
			m_curAdminCommand=command;


			SessionLogFile.append(3, "Creating DO with Extended Parameters");
			ClientSideDigitalOrder DO = ClientSideDigitalOrder.newInstance(
					m_version,
					(String) m_params.get("Merchant"),
					"session-id",
					1,
					new QsiLocale("en"),
					"DR_URL",
					"",
					m_params);

			SessionLogFile.append(3, "Sending Administration Command to Server");
			if(getDigitalReceipt(DO))
			{
				SessionLogFile.append(3, "Retrieving Result(s)");
				// getDigitalReceipt always returns true or throws, so this block runs on every
				// successful exchange.
				DR = ClientSideDigitalReceipt.newInstance(m_result);
				SessionLogFile.append("[AdminCommand] result from Payment Server, " + m_result);
				// send the DR ACK if required
				sendDigitalReceiptACK(DR);

				m_type = RECEIPT;
				// The receipt object itself is the first element, so history rows follow it and
				// the enumeration always has at least one element.
				m_resultVector.removeAllElements();
				m_resultVector.addElement(DR);
				m_resultEnumeration = m_resultVector.elements();
				m_hasResult = true;

				// Only the three history commands are split into rows; every other value,
				// including unknown ones, yields a single row.
				switch (command)
				{
					case SHOPPINGTRANSACTION_HISTORY :
					case FINANCIALTRASACTION_HISTORY :
					case RECONCILIATION_HISTORY      :
						doMultiRowResults();
						break;
					default :
						doSingleRowResult();
						break;
				}
			}
		}
		catch (Exception e)
	    {
			// Every failure, including a CommandException from the exchange, is rewrapped with its
			// message only.
			throw new CommandException(e.getMessage());
		}
		SessionLogFile.append(3, "AdminCommand.doAdmin() - End");

		return true;
    }
    /**
     * This is a supportive method to break down and store the individual
     * rows of the receipt's result field, one row per line.
     */
	private void doMultiRowResults() throws NoSuchElementException
	{
		// Throws NullPointerException if the receipt has no "DigitalReceipt.Result" field.
		Hashtable fields = DR.getExtendedFields();
		StringTokenizer outerst= new StringTokenizer(
				(String)fields.get("DigitalReceipt.Result"),"\n");
		// The count is taken before empty rows are skipped, so it can exceed the rows added; for
		// "a\nb\n" it is 2, as the tokenizer merges adjacent newlines.
		m_resultsCount = outerst.countTokens();
		while (outerst.hasMoreTokens())
		{
			String row = outerst.nextToken();
			if (!row.equals(""))
			{
				m_resultVector.addElement(row);
				// m_resultSet is never cleared here, so rows accumulate across commands on the
				// same object.
				m_resultSet.addElement(row);
			}
		}
		m_resultEnumeration = m_resultVector.elements();

	}
	/**
	 * A supportive method for all the results returned by the interface
	 */
	private void doSingleRowResult()
	{
		// The whole raw receipt string counts as one row.
		m_resultsCount = 1;
		m_resultVector.addElement(m_result);
		m_resultSet.addElement(m_result);
		m_resultEnumeration = m_resultVector.elements();

	}
	/**
	 * To retrieve the size or length of all the elemts in the result
	 * at the end of every command
	 */
	public int getResultsCount()
	{
		return m_resultsCount;
	}

	public static void main(String[] args)
	{

	}
    /**
     * Puts the receipt's result, and on each later call the next row, into
     * the results table under the name of the current command and under
     * "DigitalReceipt.Result".
     */
    public boolean nextResult()
    {
		// Each call takes the next element: first the receipt, whose whole result is stored,
		// then each row in turn; false once none are left.
		if ( m_resultEnumeration != null &&
			m_resultEnumeration.hasMoreElements() )
		{
			String field = "";
			Object row = m_resultEnumeration.nextElement();
			DR = null;

			String data = (row instanceof DigitalReceipt) ? (String) ((DigitalReceipt) row)
				.getExtendedFields().get("DigitalReceipt.Result") : (String) row;

			// Each type of command gets its own result field name.
			switch(m_curAdminCommand)
			{
				case CAPTURE:
					field =  "Capture.Result";
					break;
				case REFUND:
					field =  "Refund.Result";
					break;
				case VOIDCAPTURE:
					field =  "VoidCapture.Result";
					break;
				case VOIDREFUND:
					field =  "VoidRefund.Result";
					break;
				case RECONCILIATION:
					field =  "Reconciliation.Result";
					break;
	    		case RECONCILIATION_DETAIL:
	    			field = "ReconciliationDetail.Result";
					break;
				case RECONCILIATION_HISTORY:
					field = "ReconciliationHistory.Result";
					break;
				case SHOPPINGTRANSACTION_HISTORY:
					field = "ShoppingTransactionHistory.Result";
					break;
				case FINANCIALTRASACTION_HISTORY:
					field = "FinancialTransactionHistory.Result";
					break;
				default:
					field = "Unknown.Result";
					break;
			}
			// The same data is stored under both the command-specific name and the generic name.
			m_results.put(field, data);
			m_results.put("DigitalReceipt.Result", data);
			return true;
		}
		return false;
	}
}
