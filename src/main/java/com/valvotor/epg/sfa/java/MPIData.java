/*
 * Holds 3-D Secure fields that two setters fill, one for the MPI request and one for its response.
 * There are no getters; PostLib posts each non-null field by reflection as MPIData.<field name>.
 */
package com.valvotor.epg.sfa.java;

/**
 * The 3-D Secure data of a transaction: the request to the MPI for an SSL
 * transaction, or the MPI's response for a MOTO one.
 */
public class MPIData {

	private String mstrECI;

	private String mstrXID;

	private String mstrAuthStatus;

	private String mstrCAVV;

	private String mstrShoppingContext;

	private String mstrPurchaseAmount;

	private String mstrDisplayAmount;

	private String mstrCurrencyVal;

	private String mstrExponent;

	private String mstrOrderDesc;

	private String mstrRecurFreq;

	private String mstrRecurEnd;

	private String mstrInstallment;

	private String mstrDeviceCategory;

	private String mstrWhatIUse;

	private String mstrAcceptHdr;

	private String mstrAgentHdr;

	/**
	 * Sets only the response fields. mstrPurchaseAmount and mstrCurrencyVal are shared with
	 * setMPIRequestDetails, so whichever setter runs last decides them, and the request-only
	 * fields keep their earlier values.
	 */
	public void setMPIResponseDetails(String eci, String xid,
			String authStatus, String cavv, String shoppingContext,
			String purchaseAmount, String currencyVal) {
		mstrECI = eci;
		mstrXID = xid;
		mstrAuthStatus = authStatus;
		mstrCAVV = cavv;
		mstrShoppingContext = shoppingContext;
		mstrPurchaseAmount = purchaseAmount;
		mstrCurrencyVal = currencyVal;
	}

	/**
	 * Sets only the request fields; ECI, XID, AuthStatus, CAVV and ShoppingContext stay as they
	 * were, which is null if the response setter never ran.
	 */
	public void setMPIRequestDetails(String purchaseAmount,
			String displayAmount, String currencyVal, String exponent,
			String orderDesc, String recurFreq, String recurEnd,
			String installment, String deviceCategory, String whatIUse,
			String acceptHdr, String agentHdr) {
		mstrPurchaseAmount = purchaseAmount;
		mstrDisplayAmount = displayAmount;
		mstrCurrencyVal = currencyVal;
		mstrExponent = exponent;
		mstrOrderDesc = orderDesc;
		mstrRecurFreq = recurFreq;
		mstrRecurEnd = recurEnd;
		mstrInstallment = installment;
		mstrDeviceCategory = deviceCategory;
		mstrWhatIUse = whatIUse;
		mstrAcceptHdr = acceptHdr;
		mstrAgentHdr = agentHdr;
	}
}
