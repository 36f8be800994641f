/*
 * Carries the merchant, order and amount details of a transaction, all as strings that
 * setMerchantDetails writes together. PostLib reads the fields by reflection and posts each
 * non-null one as Merchant.<field name>, for example Merchant.mstrTxnAmount.
 */
package com.valvotor.epg.sfa.java;

/**
 * The merchant's side of a transaction: who sells, the order and the amount.
 */
public class Merchant {

	private String mstrMerchantId;

	private String mstrVendor;

	private String mstrPartner;

	private String mstrCustomerIPAddress;

	private String mstrMerchantTxnId;

	private String mstrOrderReferenceNo;

	private String mstrResponseURL;

	private String mstrResponseMethod;

	private String mstrTxnCurrency;

	private String mstrInvoiceNo;

	private String mstrMessageType;

	/**
	 * Kept as text, so the amount reaches the gateway exactly as the caller formatted it; nothing
	 * here parses or checks it.
	 */
	private String mstrTxnAmount;

	private String mstrGMTTimeOffset;

	private String mstrExt1;

	private String mstrExt2;

	private String mstrExt3;

	private String mstrExt4;

	private String mstrExt5;

	/**
	 * Takes eighteen positional strings in the order of the fields. Swapping two arguments
	 * compiles and posts the values under each other's names.
	 */
	public void setMerchantDetails(String merchantId, String vendor,
			String partner, String customerIPAddress, String merchantTxnId,
			String orderReferenceNo, String responseURL,
			String responseMethod, String txnCurrency, String invoiceNo,
			String messageType, String txnAmount, String gmtTimeOffset,
			String ext1, String ext2, String ext3, String ext4, String ext5) {
		mstrMerchantId = merchantId;
		mstrVendor = vendor;
		mstrPartner = partner;
		mstrCustomerIPAddress = customerIPAddress;
		mstrMerchantTxnId = merchantTxnId;
		mstrOrderReferenceNo = orderReferenceNo;
		mstrResponseURL = responseURL;
		mstrResponseMethod = responseMethod;
		mstrTxnCurrency = txnCurrency;
		mstrInvoiceNo = invoiceNo;
		mstrMessageType = messageType;
		mstrTxnAmount = txnAmount;
		mstrGMTTimeOffset = gmtTimeOffset;
		mstrExt1 = ext1;
		mstrExt2 = ext2;
		mstrExt3 = ext3;
		mstrExt4 = ext4;
		mstrExt5 = ext5;
	}
}
