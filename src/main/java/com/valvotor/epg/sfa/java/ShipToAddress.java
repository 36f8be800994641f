/*
 * Holds the shipping address as private strings that only setAddressDetails sets. Unlike
 * BillToAddress it has no customer id or name, and PostLib posts each non-null field as
 * ShipToAddress.<field name>.
 */
package com.valvotor.epg.sfa.java;

/**
 * The address the order is shipped to.
 */
public class ShipToAddress {

	private String mstrAddrLine1;

	private String mstrAddrLine2;

	private String mstrAddrLine3;

	private String mstrCity;

	private String mstrState;

	private String mstrZip;

	private String mstrCountryAlphaCode;

	private String mstrEmailAddr;

	public void setAddressDetails(String addrLine1, String addrLine2,
			String addrLine3, String city, String state, String zip,
			String countryAlphaCode, String emailAddr) {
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
