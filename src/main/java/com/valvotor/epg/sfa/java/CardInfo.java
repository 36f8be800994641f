/*
 * Holds card details set in one call to setCardDetails. PostLib reads them by reflection and posts
 * each non-null one as CardInfo.<field name>, so renaming a field changes the posted name.
 */
package com.valvotor.epg.sfa.java;

/**
 * The card a MOTO transaction is paid with.
 */
public class CardInfo {

	private String mstrCardType;

	private String mstrCardNo;

	private String mstrCVV2;

	private String mstrExpiryYear;

	private String mstrExpiryMonth;

	private String mstrNameOnCard;

	private String mstrInstrType;

	public void setCardDetails(String cardType, String cardNo, String cvv2,
			String expiryYear, String expiryMonth, String nameOnCard,
			String instrType) {
		mstrCardType = cardType;
		mstrCardNo = cardNo;
		mstrCVV2 = cvv2;
		mstrExpiryYear = expiryYear;
		mstrExpiryMonth = expiryMonth;
		mstrNameOnCard = nameOnCard;
		mstrInstrType = instrType;
	}
}
