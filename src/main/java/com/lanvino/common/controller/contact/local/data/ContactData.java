/*
 * Extends the base contact with name parts, company, email, extension, SIP address, lookup URI and
 * an ordered list of phone numbers, and picks display strings from these by fixed fallback orders.
 * All three constructors go through init, which resets the number-related fields and creates a
 * fresh empty phone list, so mPhones is never null after construction. Callers fill the other
 * fields through the setters.
 */
package com.lanvino.common.controller.contact.local.data;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class ContactData extends ContactDataBase {
	protected String mFirstName;
	protected String mLastName;
	protected String mPrimaryNumber;
	protected String mEmail;
	protected String mExtension;
	protected String mSipAddress;
	protected String mCompany;
    protected Uri mLookupUri;

	/**
	 * getPhones hands out this same list, so any changes the caller makes to it alter the contact
	 * directly.
	 */
	protected ArrayList<PhoneNumber> mPhones; // maintained list


	/**
	 * Overrides the base init. super.init runs first to set the id, raw id and name and to clear
	 * the photo and sort keys, then this method clears the number fields.
	 */
	protected void init(int pId, int pRawContactId, String pDisplayName) {
		super.init(pId, pRawContactId, pDisplayName);

		mPrimaryNumber = null;
        mExtension = null;
		mSipAddress = null;
		mEmail = null;

		mPhones = new ArrayList<PhoneNumber>();
	}
	
	public ContactData(int pId, int pRowContactId, String pDisplayName) {
		super();

		init(pId, pRowContactId, pDisplayName);
	}

	public ContactData() {
		super();

		init(-1, -1, null);
	}
	
	/**
	 * Copies only the id, raw id and display name. The base's photo, sort keys and phonetic flag
	 * are not carried over, and getRawContactId may first look up a missing raw id.
	 */
	public ContactData(ContactDataBase contactBase) {
		super();

		this.init(contactBase.getId(), contactBase.getRawContactId(), contactBase.getDisplayName());
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String aFirstName) {
		this.mFirstName = aFirstName;
	}
	
	public void setCompany(String aCompany) {
		this.mCompany = aCompany;
	}
	
	public String getCompany() {
		return mCompany;
	}

	public String getLastName() {
		return mLastName;
	}

    public void setLookupUri(Uri aLookupUri) {
        this.mLookupUri = aLookupUri;
    }
    
	public void setLastName(String aLastName) {
		this.mLastName = aLastName;
	}

	/**
	 * @return True if a primary phone number is present, else false.
	 */
	public boolean containsPrimaryNumber() {
		// A primary number that is set but empty still counts here; use
		// containsNonEmptyPrimaryNumber to exclude it.
		return this.mPrimaryNumber != null;
	}

	/**
	 * @return True if a valid primary phone number is present, else false.
	 */
	public boolean containsNonEmptyPrimaryNumber() {
		return PhoneNumber.isNonEmptyNumber(mPrimaryNumber);
	}

	public String getPrimaryNumber() {
		return mPrimaryNumber;
	}
	
	/**
	 * @return True if extension is present, else false.
	 */
	public boolean containsExtension(){
		// Tests only for null or empty, while containsNonEmptyExtension applies PhoneNumber's own
		// non-empty rule.
		return !TextUtils.isEmpty(mExtension);
	}

	/**
	 * @return True if a valid extension is present, else false.
	 */
	public boolean containsNonEmptyExtension(){
		return PhoneNumber.isNonEmptyNumber(mExtension);
	}
	
	public String getExtension(){
		return this.mExtension;
	}

    public void setExtension(String aExtension) {
        this.mExtension = aExtension;
    }
    
	public void setSipAddress(String aSipAddress){
		this.mSipAddress = aSipAddress;
	}
	public String getSipAddress(){
		return this.mSipAddress;
	}


	public void setEmail(String aEmail) {
		this.mEmail = aEmail;
	}

	public String getEmail() {
		return mEmail;
	}

	public ArrayList<PhoneNumber> getPhones() {
		return mPhones;
	}

	public int getPhoneCount() {
		return mPhones.size();
	}

	public final PhoneNumber getPhone(int aIndex) {
		// ArrayList.get throws IndexOutOfBoundsException when aIndex is outside 0 to
		// getPhoneCount()-1.
		return mPhones.get(aIndex);
	}

	public void clearPhones() {
		mPhones.clear();
	}
	
	/**
	 * Add phone number
	 * 
	 * @param pPhoneNumber
	 */
	public void addPhone(PhoneNumber pPhoneNumber) {
		mPhones.add(pPhoneNumber);
	}

	public void addPhone(PhoneNumber.EPhoneNumberType aType, int aDatabaseId, String aLabel, String aNumber, boolean aNumberChanged, Long aDataId) {
		// The PhoneNumber constructor takes number, changed flag and label in a different order
		// from this method's parameters.
		mPhones.add(new PhoneNumber(aType, aDatabaseId, aNumber, aNumberChanged, aLabel, aDataId));
	}

	/**
     * @return The name of the contact to use in the UI. This is in order: name, primary number, extension, first phone number, else an empty string.
	 */
	public String getDisplayNameForUI() {
		String retVal = "";
		
		if(containsNonEmptyDisplayName()) {
			retVal = this.mDisplayName;
		} else if(containsNonEmptyPrimaryNumber()) {
			retVal = this.mPrimaryNumber;
		} else if(containsNonEmptyExtension()){
            retVal = this.mExtension;
        }else if(getPhoneCount() > 0) {
			retVal = getPhone(0).getNumber();
		}
		
		// The last branch can yield null if the first phone has no number, so null is replaced by
		// an empty string before trimming.
		if(retVal == null) {
			retVal = "";
		}

		// Strips one leading pipe and the surrounding spaces, so "| Sales" becomes "Sales". A
		// value without a leading pipe is returned untrimmed.
		retVal = retVal.trim().startsWith("|") ? retVal.trim().substring(1).trim() : retVal;
		
		return retVal;
	}
	
	/**
	 * Uses a different fallback order from getDisplayNameForUI: company comes after the display
	 * name and email comes last. It does not strip a leading pipe.
	 */
	public String getDisplayNameForAutocomplete(){
		String autocomplete;

		if(!TextUtils.isEmpty(mDisplayName))
			autocomplete = mDisplayName;
		else if(!TextUtils.isEmpty(mCompany))
			autocomplete = mCompany;
		else if(PhoneNumber.isNonEmptyNumber(mPrimaryNumber))
			autocomplete = mPrimaryNumber;
		else if(PhoneNumber.isNonEmptyNumber(mExtension))
			autocomplete = mExtension;
		else if (mPhones.size() > 0) {
			autocomplete= mPhones.get(0).getNumber();
		}else if(!TextUtils.isEmpty(mEmail))
			autocomplete = mEmail;			
		else
			autocomplete = "";

		return autocomplete;
	}
	/**
	 * Returns a code for the branch getDisplayNameForAutocomplete would choose. For example, a
	 * contact with no display name but a company gives 30, and one with only phones gives 20.
	 */
	public int getDisplayNameForAutocompleteSource(){
//		0 for unknown
//        10 for email
//        20 for phone
//        30 for company name
//        40 for full name
		int source;

		if(!TextUtils.isEmpty(mDisplayName))
			source = 40;
		else if(!TextUtils.isEmpty(mCompany))
			source = 30;
		else if(PhoneNumber.isNonEmptyNumber(mPrimaryNumber) || PhoneNumber.isNonEmptyNumber(mExtension) || (mPhones.size() > 0) )
			source = 20;
		else if(!TextUtils.isEmpty(mEmail))
			source = 10;
		else
			source = 0;

		return source;
	}
	
	/**
	 * Returns the first phone whose number is exactly equal to aNumber, or null if none matches.
	 * No normalising is done, so "+1 555" does not match "1555".
	 */
	public PhoneNumber getPhoneNumberData(String aNumber) {
		PhoneNumber retVal = null;

		for(PhoneNumber phone:mPhones) {
			if(phone.getNumber().equals(aNumber)) {
				retVal = phone;

				break;
			}
		}

		return retVal;
	}

}
