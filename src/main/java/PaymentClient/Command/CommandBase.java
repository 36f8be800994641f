package PaymentClient.Command;

import QSI.PaymentServer.SSL.ClientSideDigitalACK;
import QSI.PaymentServer.SSL.ClientSideDigitalOrder;
import QSI.PaymentServer.SSL.ClientSideDigitalReceipt;
import QSI.PaymentServer.SSL.DigitalReceipt;
import QSI.util.AppContext;
import QSI.util.QsiError;
import QSI.util.SessionLogFile;
import QSI.util.tls.TLSSocket;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is the base class for Payment Server client operations.
 * It contains the common stuff for all requests and can be
 * extended easily.
 *
 */
public abstract class CommandBase
{   
    static public String CVS_ID =
	    "@(#)$Id: CommandBase.java,v 1.1 2006/03/30 12:24:59 dev.user Exp $";
        
    /** URL string of the payment servlet.   */
    protected static final String PaymentTypeServlet =  "pay";
    /**
     * Appended to the target URL for the order post and the ACK request.
     */
    protected static final String DirectPaymentSendServlet =  "dps";
    
    /** The string for version checking of the Cipher */    
    protected static final String m_version =
		String.valueOf(AppContext.getVersionNumber());
    
    /** The resulting Digital receipt of the command  */
    protected String m_result = "";

    /** The vector containing the elements of the resulting Digital receipt 
     * of the command */
    protected Vector m_resultVector;

    /** An enumeration of the vector containing the results */
    public Enumeration m_resultEnumeration = null;

    /** A set containing the elements of the resulting Digital receipt
     * of the command */
    public Vector m_resultSet;

    
    /** The Hashtable where results are placed */
    protected Hashtable m_results;
    
    /** The count of the results */
    protected int m_resultsCount;

    /**
     * Specifies the mode of communication i.e. encrypted or otherwise 
     * (plain as it is also known)
     */
    protected boolean m_isCiphered;

    /** The HTTP(S) URL of the Payment Server Client's Application Servlets */
    protected String m_targetURL = "";
    
    /** The HTTP(S) port number of the Payment Server */
    protected String m_SSLPort= "";
    
    /** Used to pass parametrs from the calling application */
    protected Hashtable m_params;              
    
    /** Was there an error during comms etc */
    protected boolean m_isError;              
    
    /**  Was there a successful return */
    protected boolean m_hasResult;
    
    /**
     * Set to AdminCommand.RECEIPT once a receipt has been parsed.
     */
    protected int m_type;

	/** for SSL ver connections */
	protected TLSSocket m_tlsSocket;

	/**
	 * When false, sendDigitalReceiptACK only logs and sends nothing.
	 */
	protected boolean m_ackRequired;

    /**
     * Constructor that takes an table to write results into.
     * @param results the Hashtable to put the result of the Payment Client
     * operation.
     * @param targetUrl string of the URL where the payment server servlets
     * are located.
     * @param SSLPort the SSL port of the payment server
     * @param isCiphered is this communication encrypted
     * @param ackRequired will we be sending the ACK for the DR
     */
    public CommandBase(Hashtable results, String targetUrl,String SSLPort,
		boolean isCiphered, boolean ackRequired) 
	{
		m_result = "";
	    m_results = results;
	    m_resultsCount = 0;
	    m_targetURL = targetUrl;
	    m_SSLPort   = SSLPort;
	    m_params = new Hashtable();
	    m_resultVector =  new Vector();
	    m_resultSet =  new Vector();
	    m_isError = false;
	    m_isCiphered = isCiphered;
		m_ackRequired = ackRequired;
    }

    /**
     * Method for the user to add a field and the corresponding value. A null
     * value is stored as an empty string, a null field is ignored.
     * @param field the field the user is adding.
     * @param value the value of the field.
     */
    public void addField(String field, String value)
    {
		// A null field is dropped silently; a null value becomes "" so the order never carries
		// nulls.
		if (field != null)
		{
		    if (value != null)
		    {
				m_params.put(field, value);
		    }
		    else
		    {
				m_params.put(field, "");
		    }
		}
    }

    /**
     * Method for the user to add a result to the hashtable.
     * @param field the field the user want to input to the hashtable.
     * @param value the value the user want to input to the hashtable.
     */
    private synchronized void addResult(String field, String value)
    {   
        m_results.put(field, value);   
    }

    /** Method to clear all the fields that are currently added to the
     * object. It is recommended that this be called after the doCommand
     * but when you are sure the payment server has recieved the data
     */
    
    public void clearFields()
    {
		m_params.clear();
    }

    /**
     * Method to clear all the results that are currently added to the
     * results hashtable.
     */
    private synchronized void clearResult()
    {
		m_results.clear();
    }    
    
    /**
     * Abstract method for the implementation class to overide to produce
     * results for a 'nextResult' command. For example if a results method
     * query the results hashtable, it should return true.
     * @return boolean of true the next result in the series is retrievable.
     */
    public abstract boolean nextResult();
    
    /**
     * Abstract method for the implementation class to overide.
     * Used to get the number of rows for the extended results
     * @return int
     */
    public abstract int getResultsCount();
    
    
    /**
     * Method to perform the HTTP POST operation against the servers
     * servlet
     * @param clientDO the client side digital order object to use 
     * @return always true; failures are reported through the exception.
     * @exception CommandException thrown when an error occurs.     
     */
    public boolean getDigitalReceipt(ClientSideDigitalOrder clientDO)
        throws CommandException
    {
    	String encryptedData = null;

		String decryptedData = "";

        try
        {
			String errStr;
			System.out.println("1");
			// Only URLs starting with "https" use the TLS socket; all others go through
			// URLConnection with "dps" appended, so the URL must end with a slash.
			if ( m_targetURL.startsWith("https") )
			{
				System.out.println("2");
				// SSL connection: parse the address as an http URL and
				// talk to the server through a TLS socket
				URL targetURL = new URL( "http" + m_targetURL.substring(5) );
				System.out.println("3");
				// default HTTPS port
				int portNo = 443;
				System.out.println("4");
				// -1 means the URL named no port, leaving the HTTPS default of 443.
				if ( targetURL.getPort() != -1 )
				{
					portNo = targetURL.getPort();
				}
				System.out.println("5");
				m_tlsSocket = new TLSSocket(targetURL.getHost(), portNo);
				System.out.println("6");
				System.out.println("7");
				if(m_isCiphered)
				{
					System.out.println("8");
					SessionLogFile.append(3, "In Cipher");
					System.out.println("9");
			    	encryptedData = "DO=" +
						clientDO.getEncryptedData();
				}
				else
				{
					System.out.println("10");
					encryptedData = "DO=" +
						URLEncoder.encode(clientDO.getDecryptedData());
				}
				System.out.println("11");
				// The +1 counts the trailing newline written after the body.
				int postLength = encryptedData.length() + 1;

				// create POST header
				String httpsPost = "POST " + targetURL.getPath() + DirectPaymentSendServlet + " HTTP/1.0\n"+
					"Content-type: application/x-www-form-urlencoded\n"+
					"Content-length: " + postLength + "\n\n" +
					encryptedData + "\n";

				System.out.println("12");
				// send the post header
				m_tlsSocket.write( httpsPost.getBytes() );
				System.out.println("13");
				// read the response
				byte bytebuf[] = new byte[1024];
				int bytesread;
				System.out.println("14");

				ByteArrayOutputStream dataout = new ByteArrayOutputStream();
				// Reads to end of stream; the headers, up to the first blank line, are then dropped.
				while ((bytesread = m_tlsSocket.read(bytebuf, 0, bytebuf.length)) != -1)
				{
					dataout.write(bytebuf, 0, bytesread);
				}

				String[] response = new String(dataout.toByteArray()).split("\r?\n\r?\n", 2);
				decryptedData = response[response.length - 1];

			}
			else
			{
				System.out.println("15");
				URL targetURL = new URL( m_targetURL+DirectPaymentSendServlet);

										System.out.println("16");
										SessionLogFile.append(3,
										"doExtendedDigitalOrder() opening: " + m_targetURL+DirectPaymentSendServlet);

				System.out.println("17");
				URLConnection connection = targetURL.openConnection();

				System.out.println("18");
				connection.setDoOutput(true);
				System.out.println("19");
				connection.setDoInput(true);
				System.out.println("20");
				PrintWriter output = new PrintWriter(connection.getOutputStream());

				System.out.println("21");
				if(m_isCiphered)
				{
					System.out.println("22");
					SessionLogFile.append(3, "In Cipher");
					System.out.println("23");
			    	encryptedData = "DO=" +
						clientDO.getEncryptedData();
			    	output.println(encryptedData);
				}
				else
				{
					System.out.println("24");
			    	encryptedData = "DO=" +
						URLEncoder.encode(clientDO.getDecryptedData());
			    	output.println(encryptedData);
				}

				System.out.println("25");
				output.close();

				System.out.println("26");
				connection.connect();
				System.out.println("27");
				SessionLogFile.append(3,
					"getDigitalReceipt() Connected OK");

				// obtain DR_URL stream
				System.out.println("28");
				BufferedReader reader = new BufferedReader(
														  new InputStreamReader(connection.getInputStream()));
				System.out.println("29");
				// Only the first line of the response is read; the receipt must fit on one line.
				decryptedData = reader.readLine();

				System.out.println("30");
				if (decryptedData == null)
				{
					System.out.println("31");
					errStr=String.valueOf(QsiError.PCCMDBASEGETDRRECEIVED)+
							":null Digital Receipt";
					System.out.println("32");
					throw new CommandException(errStr);
				}

				System.out.println("33");
				reader.close();
			}
			// Everything up to and including the first "=" is dropped, e.g. "DR=abc" becomes
			// "abc".
			encryptedData = decryptedData.substring(decryptedData.indexOf("=")+1);
			System.out.println("34");

			if(m_isCiphered)
			{

				System.out.println("35");
				System.out.println("S3 - "+encryptedData);
				ClientSideDigitalReceipt DR =
					ClientSideDigitalReceipt.newEncryptedInstance(encryptedData);
						System.out.println("36");
				decryptedData = DR.getDecryptedData();
				System.out.println("37");
			}
			else
			{
				System.out.println("38");
				decryptedData = encryptedData;
			}

						System.out.println("39");
		    SessionLogFile.append(3, "getDigitalReceipt(): Got Receipt");

				System.out.println("40");
			// A server error arrives as "ERROR=<message>"; the message after the first "=" becomes
			// the exception text and m_result keeps its previous value.
			if(decryptedData.startsWith("ERROR="))
			{
								System.out.println("41");
				m_isError = true;
								System.out.println("42");
				decryptedData = decryptedData.substring(
						decryptedData.indexOf("=")+1);
								System.out.println("43");
				throw new CommandException(decryptedData);
			}

						System.out.println("44");
			m_isError = false;
						System.out.println("45");
			// store the raw receipt string
			m_result = decryptedData;

        }

		catch (CommandException ce)
		{
			// Rethrown as is so its error text is not wrapped a second time below.
			throw ce;
		}

        catch (Exception e)
        {
	    	// Any other failure is reported with the PCCMDBASEGETDRRECEIVED code in front of the
	    	// exception text.
	    	String errStr=String.valueOf(QsiError.PCCMDBASEGETDRRECEIVED)+":"+e.toString();
			throw new CommandException(errStr);
        }

        return true;
    }

    	/**
	 * Sending an ACK for the digital receipt to the payment server.
	 */
	protected void sendDigitalReceiptACK(DigitalReceipt DR)
			throws CommandException
	{
			SessionLogFile.append(3, "sendDigitalReceiptACK() Start");
		URL url = null;

			if (m_ackRequired)
			{
          			try
          			{

        			Hashtable exFields = DR.getExtendedFields();
        			String txnType = null;
        			if (exFields != null)
        			{
        				txnType =
        					(String)exFields.get("DigitalReceipt.TransactionType");

        				if (txnType != null)
        				{

        					// Only receipts whose transaction type is "SSL" are acknowledged; any
        					// other type, or a missing field, sends nothing.
        					if (txnType.equalsIgnoreCase("SSL"))
        					{
        						// get required fields and encrypt
        						String merchantID = DR.getMerchantId();
        						String txNo       = DR.getTransactionNoString();

        						SessionLogFile.append("sendDigitalReceiptACK():merchantID=" +
        							merchantID);
        						SessionLogFile.append("sendDigitalReceiptACK():txNo=" +
        							txNo);

        						ClientSideDigitalACK cACK = ClientSideDigitalACK.newInstance(
        															   merchantID,
        															   txNo,
        															   m_version);
        							String complete_URL="";
										// build the ACK URL
									if (m_isCiphered)
        						{
        							complete_URL =
        								m_targetURL+DirectPaymentSendServlet+"?ACK=" +
        								cACK.getEncryptedData();
        						}
        						else
        						{

										// Unlike the ciphered form, the plain ACK data is
										// URL-encoded before being put in the query string.
										complete_URL = m_targetURL+DirectPaymentSendServlet+"?ACK="+
											URLEncoder.encode(cACK.getDecryptedData());

        						}
							SessionLogFile.append("sendDigitalReceiptACK() EURL="+complete_URL);
										byte[] bytebuf;        // buffer to read results
										// The buffer size is taken from this char constant's
										// numeric value; both read loops stop once it is full.
										char MAX_ACKLEN = '\u22d0';
										int maxack=MAX_ACKLEN;
										bytebuf = new byte[maxack];
        							int totalBytesRead = 0;
        							int bytesread;

        								// open http: or https: connection
										if ( complete_URL.startsWith("https:") )
										{
			    							SessionLogFile.append(3,"sendDigitalReceiptACK() using https");

											int httpEnd = complete_URL.indexOf(":");
											if (httpEnd < 0)
											{
		    		    						throw new MalformedURLException("Bad URL: " + complete_URL);
											}

											// parse the address as an http URL to get
											// host, port and file
											URL getURL = new URL("http" + complete_URL.substring(httpEnd));

											// A bare GET line with no HTTP version is sent,
											// followed by a blank line.
											String httpsGet = "GET " + getURL.getFile() + "\n" +
						  										"\n";

											int portNo = 443;
											// Port 80 or no port is taken as a plain http default
											// and replaced with 443.
											if ( getURL.getPort() == 80 || getURL.getPort() <= 0 )
											{
												portNo = 443;
											}
											else
											{
												portNo = getURL.getPort();
											}

											TLSSocket tlsSocket = new TLSSocket(getURL.getHost(), portNo);

											// send the get header
											tlsSocket.write( httpsGet.getBytes() );

											// read the result
											while( (((bytesread = tlsSocket.read(bytebuf, totalBytesRead,
												bytebuf.length - totalBytesRead)) != -1) ) &&
												(totalBytesRead < maxack ))
											{
				   								 totalBytesRead += bytesread;
				   								 SessionLogFile.append(3,"Reading raw response : " +
													"Bytesread="+bytesread +
													" totalBytesRead=" + totalBytesRead);
											}
									// The response is only trimmed and logged; its content does
									// not change the outcome.
									String httpsResponse = new String(bytebuf, 0, totalBytesRead).trim();

									SessionLogFile.append(3,"Https Response=["+httpsResponse+"]");


										}
										else if ( complete_URL.startsWith("http:") )
										{
			    							SessionLogFile.append(3,"sendDigitalReceiptACK() using http");

											url = new URL(complete_URL);
											URLConnection connection = url.openConnection();

											BufferedInputStream dataIn =
												new BufferedInputStream(connection.getInputStream());

											while( (((bytesread = dataIn.read(bytebuf, totalBytesRead,
												bytebuf.length - totalBytesRead)) != -1) ) &&
												(totalBytesRead < maxack ))
											{
				   								 totalBytesRead += bytesread;
				   								 SessionLogFile.append(3,"Reading raw response : " +
													"Bytesread="+bytesread +
													" totalBytesRead=" + totalBytesRead);
											}

											String httpResponse = new String(bytebuf, 0, totalBytesRead).trim();
											SessionLogFile.append(3,"Http Response=["+httpResponse+"]");

										}
										else
										{
											throw new Exception("This protocol is not supported" +
												" for Acknowledgements: [" + complete_URL + "]");
										}

        					}
        				}

					}

		  		}
		  		catch (Exception e)
        		{
					// Any ACK failure, including an unsupported scheme, is logged and swallowed,
					// never thrown to the caller.
					SessionLogFile.append("sendDigitalReceiptACK() FAILED!!!! : " + e.toString());
				}
			}
			else
			{
				SessionLogFile.append("sendDigitalReceiptACK() - not required");
			}

			SessionLogFile.append("sendDigitalReceiptACK() End");
	}
}
