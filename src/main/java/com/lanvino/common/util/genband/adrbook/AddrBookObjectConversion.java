package com.lanvino.common.util.genband.adrbook;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.genband.SopiClient;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * This class is used for conversion of SOAP Objects of PAM to GenbandDataObject and vice versa.
 */
public class AddrBookObjectConversion {
	
	/**
	 * This is the static names, which are used in SOAP Serialized Objects.
	 */
	private static String BACK_LIMITER = ";";
	/**
	 * These names must match the element names in the back-end's SOAP objects. A property that
	 * comes back null becomes "" through SopiClient.getProperty.
	 */
	private static String NAME = "name";
	private static String BUDDY = "buddy";
	private static String BUSINESSPHONENUMBER = "businessPhoneNumber";
	private static String EMAILADDRESS = "emailAddress";
	private static String FAX = "fax";
	private static String FIRSTNAME = "firstName";
	private static String HOMEPHONENUMBER = "homePhoneNumber";
	private static String LASTNAME = "lastName";
	private static String MOBILE = "mobile";
	private static String PAGER = "pager";
	private static String PHOTOURL = "photoURL";
	private static String PRIMARYCONTACT = "primaryContact";
	
	/**
	 * This method is used for conversion of Soap Object of PAM to GenbandContactDataObject. 
	 * 
	 * @param contactType This is the enumeration, identifying contact type.
	 * @param soapObject This is the PAM Back-end Soap Object.
	 * @param accountName This is the name of the account.
	 * @return This is the return value of the converted GenbandContactDataObject.
	 */
	public static GenbandContactDataObject toDataObject(GenbandContactDataObject.ContactType contactType, SoapObject soapObject, String accountName) {
		
		// Argument order must follow the GenbandContactDataObject constructor. Buddy is true only
		// for the text "true" in any letter case, so "" from a missing property gives false.
		return new GenbandContactDataObject(
				contactType,
				SopiClient.getProperty(soapObject, NAME),
				-1,
				accountName, 
				Boolean.valueOf(SopiClient.getProperty(soapObject, BUDDY)), 
				SopiClient.getProperty(soapObject, BUSINESSPHONENUMBER), 
				SopiClient.getProperty(soapObject, EMAILADDRESS),
				SopiClient.getProperty(soapObject, FAX), 
				SopiClient.getProperty(soapObject, FIRSTNAME),
				SopiClient.getProperty(soapObject, HOMEPHONENUMBER),
				SopiClient.getProperty(soapObject, LASTNAME),
				SopiClient.getProperty(soapObject, MOBILE),
				SopiClient.getProperty(soapObject, PAGER),
				SopiClient.getProperty(soapObject, PHOTOURL),
				SopiClient.getProperty(soapObject, PRIMARYCONTACT));
	}

	/**
	 * This is method convert list of SoapObjects to list of GenbandContactDataObjects.
	 * 
	 * @param contactType This is the type of contact.
	 * @param soapObjects This is the list of SoapObjects, which needs to be converted.
	 * @param account This is the account object, which is attached to the contact.
	 * @return This is the converted list of GenbandDataObjects.
	 */
	public static List<GenbandContactDataObject> toDataObjects(GenbandContactDataObject.ContactType contactType, List<SoapObject> soapObjects, Account account) {
		
		// A null list yields an empty list, so this method never returns null.
		List<GenbandContactDataObject> addressBookObjectDataList = null;
		
		if (soapObjects == null){
			
			// When no objects are on the back-end address book is empty
			addressBookObjectDataList = new ArrayList<GenbandContactDataObject>(0);
		}else{
					

		addressBookObjectDataList = new ArrayList<GenbandContactDataObject>(soapObjects.size());

			/* Converting all entries of Address Book to GenbandContactDataObject */
			for (int i = 0; i < soapObjects.size(); i++) {
				// account is dereferenced for every entry, so it must not be null when soapObjects
				// has entries.
				GenbandContactDataObject tmpContDataObject = AddrBookObjectConversion.toDataObject(contactType, soapObjects.get(i), account.getNickname());

				/* Buddies with a primary contact start with an offline presence */
				if (tmpContDataObject.isBuddy() && !TextUtils.isEmpty(tmpContDataObject.getPrimaryContact())) {
					// The presence is keyed by the primary contact. Non-buddies, and buddies with
					// an empty primary contact, get no presence.
					Presence presence = new Presence(tmpContDataObject.getPrimaryContact(), account);
					presence.setStatus(Presence.EPresenceStatus.eOffline);
					tmpContDataObject.setPresence(presence);
				}
				addressBookObjectDataList.add(tmpContDataObject);
			}
		}
		
		return addressBookObjectDataList;
	}
	
	/**
	 * This is method used to convert list of SoapObjects to list of GenbandDataObjects. 
	 * It is optimized method, with no creation of presence.
	 * 
	 * @param contactType This is the type of contact.
	 * @param soapObjects This is the list of SoapObjects, which needs to be converted.
	 * @param accountName This is the name of the account, which is attached to the contact.
	 * @return This is the converted list of GenbandDataObjects.
	 */
	public static List<GenbandContactDataObject> toDataObjectsOptimized (GenbandContactDataObject.ContactType contactType, List<SoapObject> soapObjects, String accountName){
		
		List<GenbandContactDataObject> addressBookObjectDataList = null;
		
		if (soapObjects == null){
			
			// When no objects are on the back-end address book is empty
			addressBookObjectDataList = new ArrayList<GenbandContactDataObject>(0);
		}else{
			
			addressBookObjectDataList = new ArrayList<GenbandContactDataObject>(soapObjects.size());
			
			/* Converting all entries of Address Book to GenbandContactDataObjects */
			for (int i = 0; i < soapObjects.size(); i++) {
				// This is the same conversion as toDataObjects, except it takes the account name
				// directly and never builds a Presence.
				addressBookObjectDataList.add(toDataObject(contactType, soapObjects.get(i), accountName));
			}
		}
		
		return addressBookObjectDataList;
	}
	
	/**
	 * This is methods converts GenbandDataObject to PAM back-end required AddressBookEntryDO object.
	 * 
	 * @param gdo This is the Genband Contact Data Object, which needs to be converted.
	 * @return This is the converted Address Book Entry DO.
	 */
	public static AddressBookEntryDO fromDataObject(GenbandContactDataObject gdo){

		// Fields are passed in the AddressBookEntryDO constructor's order. The contact type, the
		// account name and the fixed numeric argument used by toDataObject have no counterpart
		// here.
		return new AddressBookEntryDO(
				gdo.getName(),
				gdo.isBuddy(),
				gdo.getBusinessPhoneNumber(),
				gdo.getEmailAddress(),
				gdo.getFax(),
				gdo.getFirstName(),
				gdo.getHomePhoneNumber(),
				gdo.getLastName(),
				gdo.getMobile(),
				gdo.getPager(),
				gdo.getPhotoURL(),
				gdo.getPrimaryContact());
	}
}
