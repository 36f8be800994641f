/*
 * Holds a customer's billing details as private strings that only setAddressDetails writes.
 * Nothing in the class reads them back; PostLib reads them by reflection and posts each non-null
 * one under its field name, as BillToAddress.mstrCity.
 */
package com.valvotor.epg.sfa.java;

/**
 * The customer's billing address.
 */
public class BillToAddress {

	private String mstrCustomerId;

	private String mstrCustomerName;

	private String mstrAddrLine1;

	private String mstrAddrLine2;

	private String mstrAddrLine3;

	private String mstrCity;

	private String mstrState;

	private String mstrZip;

	private String mstrCountryAlphaCode;

	private String mstrEmailAddr;

	/**
	 * Assigns every field, nulls included, and PostLib leaves out any field that is null.
	 */
	public void setAddressDetails(String customerId, String customerName,
			String addrLine1, String addrLine2, String addrLine3, String city,
			String state, String zip, String countryAlphaCode, String emailAddr) {
		mstrCustomerId = customerId;
		mstrCustomerName = customerName;
		mstrAddrLine1 = addrLine1;
		mstrAddrLine2 = addrLine2;
		mstrAddrLine3 = addrLine3;
		mstrCity = city;
		mstrState = state;
		mstrZip = zip;
		mstrCountryAlphaCode = countryAlphaCode;
		mstrEmailAddr = emailAddr;
	}
}
