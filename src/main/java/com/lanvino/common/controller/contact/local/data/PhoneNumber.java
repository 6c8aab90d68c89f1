package com.lanvino.common.controller.contact.local.data;

import android.content.res.Resources;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lanvino.common.util.Utils;

/**
 * One number of a contact: a phone number, a SIP address or a softphone (IM) entry. The subtype
 * is a phone type of the contacts provider (1 home, 2 mobile, 3 work, 0 custom with a label), or
 * -999 for the softphone extension and -888 for free text, both of which show their label.
 */
public class PhoneNumber {

	public enum EPhoneNumberType {
		ePhoneNumber(Phone.CONTENT_ITEM_TYPE),
		eSipAddress(SipAddress.CONTENT_ITEM_TYPE),
		eImCustom(Im.CONTENT_ITEM_TYPE);

		private final String mMimeType;

		EPhoneNumberType(String mimeType) {
			mMimeType = mimeType;
		}

		/**
		 * The mimetype of the provider's data rows of this type, quoted as an SQL literal.
		 */
		public String getPhoneNumberType() {
			return "'" + mMimeType + "'";
		}
	}

	/** The provider's phone type labels in the current language, filled by initStrings. */
	private static final SparseArray<String> msSubTypeStrings = new SparseArray<String>();

	private EPhoneNumberType mMainType = EPhoneNumberType.ePhoneNumber;
	private int mSubType;
	private String mNumber;
	private boolean mNumberChanged;
	private String mSubtypeLabel;
	private Long mDataId;

	public PhoneNumber() {
	}

	public PhoneNumber(EPhoneNumberType aMainType, int aSubType, String aNumber, boolean aNumberChanged, String aSubtypeLabel, Long aDataId) {
		mMainType = aMainType;
		mSubType = aSubType;
		mNumber = aNumber;
		mNumberChanged = aNumberChanged;
		mSubtypeLabel = aSubtypeLabel;
		mDataId = aDataId;
	}

	/**
	 * Reads the phone type labels of the current language; LocalString.setContext calls it.
	 */
	public static void initStrings() {
		Resources resources = Utils.getContext().getResources();
		synchronized (msSubTypeStrings) {
			msSubTypeStrings.clear();
			for (int type = Phone.TYPE_HOME; type <= Phone.TYPE_MMS; type++) {
				msSubTypeStrings.put(type, Phone.getTypeLabel(resources, type, "").toString());
			}
		}
	}

	public static boolean isNonEmptyNumber(String aNumber) {
		return aNumber != null && aNumber.trim().length() > 0;
	}

	/**
	 * Selection of the data rows holding aNumber, with aNumber as its one argument: SIP address
	 * rows for an address with '@', else phone rows whose number is the same one.
	 */
	public static String get_FIND_BY_PHONE(String aNumber) {
		if (aNumber != null && aNumber.contains("@"))
			return Data.MIMETYPE + " = " + EPhoneNumberType.eSipAddress.getPhoneNumberType() + " AND " + Data.DATA1 + " = ?";
		return Data.MIMETYPE + " = " + EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + " AND PHONE_NUMBERS_EQUAL(" + Data.DATA1 + ", ?)";
	}

	/**
	 * Selection of the contacts that the contact list shows: every contact with a name.
	 */
	public static String get_WHERE_WITH_NO_FILTER() {
		return "(" + Contacts.DISPLAY_NAME + " IS NOT NULL) AND (" + Contacts.DISPLAY_NAME + " <> '')";
	}

	public EPhoneNumberType getMainType() {
		return mMainType;
	}

	public void setMainType(EPhoneNumberType aMainType) {
		mMainType = aMainType;
	}

	public int getSubType() {
		return mSubType;
	}

	public void setSubType(int aSubType) {
		mSubType = aSubType;
	}

	public String getNumber() {
		return mNumber;
	}

	/**
	 * The number, without the domain of an address unless showDomain.
	 */
	public String getNumber(boolean showDomain) {
		if (showDomain || mNumber == null || mNumber.indexOf('@') <= 0)
			return mNumber;
		return mNumber.substring(0, mNumber.indexOf('@'));
	}

	public void setNumber(String aNumber) {
		mNumberChanged |= !TextUtils.equals(mNumber, aNumber);
		mNumber = aNumber;
	}

	public boolean isNumberChanged() {
		return mNumberChanged;
	}

	public String getSubtypeLabel() {
		return mSubtypeLabel;
	}

	public void setSubtypeLabel(String aSubtypeLabel) {
		mSubtypeLabel = aSubtypeLabel;
	}

	public Long getDataId() {
		return mDataId;
	}

	/**
	 * The label to show for the subtype: the own label of a custom, free-text or softphone entry,
	 * else the provider's label of the phone type.
	 */
	public String getSubTypeString() {
		if (mSubType == Phone.TYPE_CUSTOM || mSubType == -888 || mSubType == -999 || mMainType != EPhoneNumberType.ePhoneNumber)
			return mSubtypeLabel != null ? mSubtypeLabel : "";
		synchronized (msSubTypeStrings) {
			if (msSubTypeStrings.size() == 0)
				initStrings();
			return msSubTypeStrings.get(mSubType, msSubTypeStrings.get(Phone.TYPE_OTHER));
		}
	}
}
