/*
 * Command-line driver that posts sample payment transactions through PostLib again and again. The
 * constructor reads the mode and repeat count from the arguments, and writeMessage loops the
 * chosen test. Mode 1 calls TestMoto and mode 2 calls TestSsl; both loops run one call after
 * another on the calling thread. Each test refills the same shared merchant, address, card and MPI
 * objects before posting.
 */
package com.valvotor.epg.tester;

import com.valvotor.epg.sfa.java.BillToAddress;
import com.valvotor.epg.sfa.java.CardInfo;
import com.valvotor.epg.sfa.java.MPIData;
import com.valvotor.epg.sfa.java.Merchant;
import com.valvotor.epg.sfa.java.PostLib;
import com.valvotor.epg.sfa.java.ShipToAddress;

import java.util.Date;

public class LoadTester {

	public static String url = "";

	/**
	 * Exits with status 0 when fewer than two arguments are given or a non-numeric argument makes
	 * parseInt throw. The parsed mode and count go into static fields shared by every instance.
	 */
	public LoadTester(String args[]) {
		try {
			if (args.length < 2) {
				System.out
						.println("Invalid args. Please enter LoadTester [1(serial)/2(concurrent)] [count]");
				System.exit(0);
			}
			this.mtype = Integer.parseInt(args[0]);
			this.mcount = Integer.parseInt(args[1]);
			this.oPostLib = new PostLib();

		} catch (Exception oException) {
			oException.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * Does nothing for a mode other than 1 or 2, or for a count of zero or less. Because the catch
	 * is outside the loop, an exception in one transaction stops all the remaining iterations.
	 */
	public void writeMessage() {
		try {
			if (mtype == 1) {
				for (int i = 0; i < mcount; i++) {
					this.TestMoto();
				}
			} else if (mtype == 2) {
				for (int i = 0; i < mcount; i++) {
					this.TestSsl();
				}
			}
		} catch (Exception oException) {
			oException.printStackTrace();
		}
	}

	public static void main(String args[]) {
		try {
			LoadTester oLoadTester = new LoadTester(args);
			oLoadTester.writeMessage();
		} catch (Exception oException) {
			oException.printStackTrace();
		}
	}

	/**
	 * Uses the current time in milliseconds as the tracking ID, so two runs in the same
	 * millisecond share an ID. Log lines on stderr before and after the post bracket the call's
	 * timing.
	 */
	public void TestMoto() throws Exception {
			this.trackingID = System.currentTimeMillis() + "";
			System.out.println("");
			System.out.println("");
			System.err.println("Firing transaction for Merchant " + merchantId
					+ " ref number " + this.trackingID + " " + (new Date()));
			System.err.println("");

			oMerchant.setMerchantDetails(merchantId, null, null,
					"203.0.113.45", this.trackingID, "ORD123",
					"http://10.0.25.151:8181/sfa/SFAResponse.jsp", "POST",
					"INR", "INV123", "req.Preauthorization", "50",
					"GMT+05:30", "Ext1", "Ext2", "Ext3", "Ext4", "Ext5a");

			oBTA.setAddressDetails("CID", "Sample Customer", "AddrLine1",
					"AddrLine2", "AddrLine3", "city", "state", "523466", "IND",
					"test@test.example");

			oSTA.setAddressDetails("2,Sample House", "Example Complex", "Example Road",
					"city", "state", "1234567890", "IND", "test@test.example");

			oCI.setCardDetails("VISA", "4012888888881881", "123", "2009", "05",
					"Jane Sample", "CREDI");

			// Supplies MPI response data together with the card object, which postMOTO takes along
			// with the merchant and addresses.
			oMPI
					.setMPIResponseDetails("05",
							"NTBlZjRjMThjMjc1NTUxYzk1MTY=",
							"Y",
							"AAAAAAAAAAAAAAAAAAAAAAAAAAA=",
							"84759435",
							"1245", "356");

			oPostLib.postMOTO(oBTA, oSTA, oMerchant, oMPI, oCI);
			System.err.println("");
			System.err.println("Fired transaction for Merchant ref number "
					+ this.trackingID + " " + (new Date()));
	}

	/**
	 * Uses a fresh millisecond-based merchant reference for each call but does not keep it in
	 * trackingID. It sends MPI request data and no card object to postSSL.
	 */
	public void TestSsl() throws Exception {
		oMerchant.setMerchantDetails(merchantId, "M0000016", "M0000016",
				"203.0.113.45", System.currentTimeMillis() + "", "ORD123", "http://10.0.25.150:8181/mpi/SFAResponse.jsp", "POST", "INR", "INV123",
				"req.Preauthorization", "500", null, "Ext1", "Ext2", "Ext3", "Ext4", "Ext5");

		oBTA.setAddressDetails("CID", "Sample Customer", "AddrLine1", "AddrLine2",
				"AddrLine3", "city", "state", "523466", "IND", "test@test.example");

		oSTA.setAddressDetails("2,Sample House", "Example Complex", "Example Road", "city",
				"state", "1234567890", "IND", "test@test.example");

		oCI.setCardDetails("MC", "5506750000004422", "111", "2003", "12",
				"Jane Sample", "CREDI");

		oMPI.setMPIRequestDetails("1245",
				"$12.45",
				"418",
				"2",
				"2 shirts",
				"12",
				"20011212",
				"12",
				"0",
				"",
				"image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/vnd.ms-excel, application/msword, application/x-shockwave-flash, */*",
				"Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0)");

		oPostLib.postSSL(oBTA, oSTA, oMerchant, oMPI, null);
	}

	String mstrNamingFactory = null;

	/**
	 * Defaults of 1 that the constructor replaces with the parsed arguments.
	 */
	public static int mtype = 1;

	public static int mcount = 1;

	public static long Id = System.currentTimeMillis();

	/**
	 * Merchant ID passed by both tests.
	 */
	public String merchantId = "00001743";

	public String mstrPartner = "M0000016";

	public String mstrVendor = "M0000016";

	public String mstrMessageType = "req.Preauthorization";

	public String mstrInvoiceNo = "INV001";

	public String mstrOrderReferenceNo = "ORD001";

	// Card Information
	private String mstrInstrType = "CREDI";

	private String mstrGMTTimeOffset = "GMT+05:30";

	private String mstrTxnAmount = "1000";

	private String mstrTxnCurrency = "INR";

	private String mstrCardType = "MC";

	private String mstrCardNo = "5044640009000191";

	private String mstrNameOnCard = "Jane Sample";

	private String mstrCardExpiryDate = "200404";

	private String mstrCVV2 = "235";

	private int count = 1;

	private String trackingID = "";

	/**
	 * One instance of each request object is reused for every iteration, and each test overwrites
	 * its fields before posting.
	 */
	BillToAddress oBTA = new BillToAddress();

	ShipToAddress oSTA = new ShipToAddress();

	Merchant oMerchant = new Merchant();

	MPIData oMPI = new MPIData();

	CardInfo oCI = new CardInfo();

	/**
	 * Stays null until the constructor creates it, so TestMoto and TestSsl depend on the
	 * constructor having run.
	 */
	PostLib oPostLib = null;
}
