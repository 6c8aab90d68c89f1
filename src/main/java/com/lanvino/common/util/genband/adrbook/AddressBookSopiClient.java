package com.lanvino.common.util.genband.adrbook;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.SopiClient;

import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This is the PAM related address book Soap Client. It is used to call back-end services of address book of PAM. 
 * Input of methods of this class are mostly simple values and data objects, which are encapsulated in 
 * serialized SOAP Objects and sent with SopiClient.
 */
public class AddressBookSopiClient {
	
	/**
	 * This is the static variables used across this client's methods.
	 */
	private static int MAX_NUMBER_OF_ITEMS = 1000;
	/**
	 * This is copied from MAX_NUMBER_OF_ITEMS when the class loads. Both fields are non-final, so
	 * a later change to one does not carry over to the other.
	 */
	private static int NUMBER_OF_ITEMS = MAX_NUMBER_OF_ITEMS;
	/**
	 * nameSpace plus this name is used both as the endpoint URL and as the SOAP action. nameSpace
	 * must therefore be a prefix that gives the service address when the name is appended
	 * directly.
	 */
	private static String ADDRESS_BOOK_USER_SERVICE = "AddressBookUserService";
	private static String GAB_USER_SERVICE = "GABUserService";
	/**
	 * These type names serve both as request property names and in addMapping. For each data
	 * object the two must agree and must match the back-end's type names.
	 */
	private static String ADDRESS_BOOKENTRY_DO= "AddressBookEntryDO";
	private static String ADDR_BOOK_ENTRY_NATURAL_KEY_DO = "AddrBookEntryNaturalKeyDO";
	private static String SEARCH_CRITERIA_DO = "SearchCriteriaDO";
	private static String START_STOP_DO = "StartStopDO";
	/**
	 * These are the back-end operation names, each used as the request element name inside
	 * nameSpace.
	 */
	private static String MODIFY_ADDRESS_BOOK_ENTRY_METHOD = "modifyAddressBookEntry";
	private static String REMOVE_ADDRESS_BOOK_ENTRY_METHOD = "removeAddressBookEntry";
	private static String ADD_ADDRESS_BOOK_ENTRY_METHOD = "addAddressBookEntry";
	private static String GET_ADDRESS_BOOK_METHOD = "getAddressBook";
	private static String SEARCH_GAB_BY_NAME_RANGE_METHOD = "searchGABByNameRange";
	private static String SEARCH_GAB_BY_PHONE_NUMBER_RANGE_METHOD = "searchGABByPhoneNumberRange";
	private static String SEARCH_GAB_BY_USER_NAME_RANGE_METHOD = "searchGABByUserNameRange";
	
	/**
	 * This is a Web Service call to back-end. This method get all contact list from user's Personal Address Contact List.
	 * This method is used with the help of AddressBookUserService on the back-end.
	 * 
	 * @param userName This is the unique identifier of user, which is in use to validate 
	 * this user inside soap web service.
	 * @param password This is the password, which is used to identify this user additionally.
	 * @param nameSpace This is the backend system name space. 
	 * @param userAgent This is the user agent to be delivered to the web service call.
	 * @param ignoreSopiCertVerify This is the boolean flag, which tells whether the sopi certificate check is ignored.
	 * @param account This is the account, which is used to identify owner of the contact.
	 * @return List of all contact list from user's Personal Address Contact List.
	 * @throws GenbandException This is the genband exception, which can be thrown during method processing. 
	 */
	public static List<GenbandContactDataObject> getAddressBook(String userName, String password, String nameSpace, String userAgent, boolean ignoreSopiCertVerify, Account account)
	throws GenbandException {
		
		/* Object from service should be cast back to List, because it is originally List of SoapObjects */
		Object response = null;

		// The request carries no parameters, so the user is identified by the authorization
		// header. A null response is not an error: toDataObjects turns it into an empty list.
		try {
			
			/* Creating Service Response and converting to some list of entries */
			response = SopiClient.call(nameSpace, GET_ADDRESS_BOOK_METHOD, userName, password, nameSpace+ ADDRESS_BOOK_USER_SERVICE, nameSpace+ ADDRESS_BOOK_USER_SERVICE, userAgent, ignoreSopiCertVerify);

		} catch (Exception e) {
			// Only the message of the original exception is passed on.
			throw new GenbandException(e.getMessage());
		}
		
		/* Converting all entries of Address Book to List of GenbandContactDataObject */
		return AddrBookObjectConversion.toDataObjects(GenbandContactDataObject.ContactType.ePab, (List<SoapObject>) response, account);
	}

	/**
	 * This is a Web Service call to back-end. This method adds contact to user's Personal Address Contact List.
	 * This method is used with the help of AddressBookUserService on the back-end.
	 *   
	 * @param userName This is the unique identifier of user, which is in use to validate 
	 * this user inside soap web service.
	 * @param password This is the password, which is used to identify this user additionally.
	 * @param nameSpace This is the backend system name space. 
	 * @param contact This is the contact to be added.
	 * @param userAgent This is the user agent to be used with this call.
	 * @param ignoreSopiCertVerify This is the boolean flag, which tells whether the sopi certificate check is ignored.
	 * @throws GenbandException This is the genband exception, which could be thrown during method processing. 
	 */
	public static void addAddressBookEntry(String userName, String password, String nameSpace, GenbandContactDataObject contact, String userAgent, boolean ignoreSopiCertVerify)
		throws GenbandException {

		/* Conversion of given contact data object to address book data object */
		AddressBookEntryDO abedo = AddrBookObjectConversion.fromDataObject(contact);
		
		/* Creating SOAP Request */
		PropertyInfo property = new PropertyInfo();
		// The property name, the class set here and the mapping registered on the envelope below
		// must all refer to the same type.
		property.setName(ADDRESS_BOOKENTRY_DO);
		property.setValue(abedo);
		property.setType(abedo.getClass()); 
		
		// The request element is the add operation in nameSpace, with the entry as its only child.
		SoapObject request = new SoapObject(nameSpace, ADD_ADDRESS_BOOK_ENTRY_METHOD);
		request.addProperty(property);
		
		//  Creating Soap Request Envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		
		envelope.setOutputSoapObject(request);
		// Maps ADDRESS_BOOKENTRY_DO in nameSpace to AddressBookEntryDO. new
		// AddressBookEntryDO().getClass() equals AddressBookEntryDO.class but needs a no-argument
		// constructor.
		envelope.addMapping(nameSpace, ADDRESS_BOOKENTRY_DO, new AddressBookEntryDO().getClass());

		// The response is not read; success simply means no exception was thrown.
		try {
			
			/* Create Service Response */
			SopiClient.call(envelope, nameSpace, ADD_ADDRESS_BOOK_ENTRY_METHOD, userName, password, nameSpace + ADDRESS_BOOK_USER_SERVICE, nameSpace + ADDRESS_BOOK_USER_SERVICE, userAgent, ignoreSopiCertVerify);
			
		} catch (Exception e) {
			
			throw new GenbandException(e.getMessage()); 
		}
	}
	
	/**
	 * This is a Web Service call to back-end. This method modify contact in user's Personal Address Contact List.
	 * This method is used with the help of AddressBookUserService on the back-end.
	 *   
	 * @param userName This is the unique identifier of user, which is in use to validate 
	 * this user inside soap web service.
	 * @param password This is the password, which is used to identify this user additionally.
	 * @param nameSpace This is the backend system name space. 
	 * @param entryName This is the name of the entry to be modified.
	 * @param contact This is the new data of the contact.
	 * @param userAgent This is the user agent to be used with this call.
	 * @param ignoreSopiCertVerify This is the boolean flag, which tells whether the sopi certificate check is ignored.
	 * @throws GenbandException This is the genband exception, which could be thrown during method processing. 
	 */
	public static void modifyAddressBookEntryService(String userName, String password, String nameSpace, String entryName, GenbandContactDataObject contact, String userAgent, boolean ignoreSopiCertVerify)
		throws GenbandException {
		
		/* Conversion of given contact data object to address book data object */
		AddressBookEntryDO abedo = AddrBookObjectConversion.fromDataObject(contact);
		
		AddrBookEntryNaturalKeyDO abenkdo = new AddrBookEntryNaturalKeyDO();
		// entryName selects the entry to change, and contact supplies the replacement data, which
		// may carry a different name.
		abenkdo.setName(entryName);
		
		/* Creating SOAP Request */
		PropertyInfo property = new PropertyInfo();
		property.setName(ADDR_BOOK_ENTRY_NATURAL_KEY_DO);
		property.setValue(abenkdo);
		property.setType(abenkdo.getClass()); 
		
		PropertyInfo property1 = new PropertyInfo();
		property1.setName(ADDRESS_BOOKENTRY_DO);
		property1.setValue(abedo);
		property1.setType(abedo.getClass()); 
		
		SoapObject request = new SoapObject(nameSpace, MODIFY_ADDRESS_BOOK_ENTRY_METHOD);
		// The key is added before the entry. Properties are written in the order they are added,
		// so this is the order the back-end receives them.
		request.addProperty(property);
		request.addProperty(property1);
		
		//  Creating Soap Request Envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		
		envelope.setOutputSoapObject(request);
		// There is one mapping per data object sent in this request, each under the same name used
		// for its property.
		envelope.addMapping(nameSpace, ADDR_BOOK_ENTRY_NATURAL_KEY_DO, new AddrBookEntryNaturalKeyDO().getClass());
		envelope.addMapping(nameSpace, ADDRESS_BOOKENTRY_DO, new AddressBookEntryDO().getClass());

		try {

			/* Create Service Response */
			SopiClient.call(envelope, nameSpace, MODIFY_ADDRESS_BOOK_ENTRY_METHOD, userName, password, nameSpace + ADDRESS_BOOK_USER_SERVICE,
					nameSpace + ADDRESS_BOOK_USER_SERVICE, userAgent, ignoreSopiCertVerify);
			
		} catch (Exception e) {
			
			throw new GenbandException(e.getMessage());
		}
	}
	
	/**
	 * This is a Web Service call to back-end. This method deletes contact from user's Personal Address Contact List.
	 * This method is used with the help of AddressBookUserService on the back-end.
	 *   
	 * @param userName This is the unique identifier of user, which is in use to validate 
	 * this user inside soap web service.
	 * @param password This is the password, which is used to identify this user additionally.
	 * @param nameSpace This is the backend system name space. 
	 * @param entryName This is the name of the entry to be removed.
	 * @param userAgent This is the user agent to be sent with the web service request.
	 * @param ignoreSopiCertVerify This is the boolean flag, which tells whether the sopi certificate check is ignored.
	 * @throws GenbandException This is the genband exception, which could be thrown during method processing. 
	 */
	public static void deleteAddressBookEntryService(String userName, String password, String nameSpace, String entryName, String userAgent, boolean ignoreSopiCertVerify)
		throws GenbandException {

		AddrBookEntryNaturalKeyDO abenkdo = new AddrBookEntryNaturalKeyDO();
		// Deletion goes by name alone; no other field of the entry is sent.
		abenkdo.setName(entryName);
		
		/* Creating SOAP Request */
		PropertyInfo property = new PropertyInfo();
		property.setName(ADDR_BOOK_ENTRY_NATURAL_KEY_DO);
		property.setValue(abenkdo);
		property.setType(abenkdo.getClass()); 
		
		SoapObject request = new SoapObject(nameSpace, REMOVE_ADDRESS_BOOK_ENTRY_METHOD);
		request.addProperty(property);
		
		//  Creating Soap Request Envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		
		envelope.setOutputSoapObject(request);
		// Only the key type is mapped, because it is the only data object in this request.
		envelope.addMapping(nameSpace, ADDR_BOOK_ENTRY_NATURAL_KEY_DO, new AddrBookEntryNaturalKeyDO().getClass());
		
		try {

			/* Create Service Response */
			SopiClient.call(envelope, nameSpace, REMOVE_ADDRESS_BOOK_ENTRY_METHOD, userName, password, nameSpace + ADDRESS_BOOK_USER_SERVICE,
					nameSpace + ADDRESS_BOOK_USER_SERVICE, userAgent, ignoreSopiCertVerify);

		} catch (Exception e) {

			throw new GenbandException(e.getMessage());
		}
	}
	
	/**
	 * This is a Web Service call to back-end. This method gives you the list of address contacts from 
	 * Global Address Book by given names.
	 * This method is used with the help of GABUserService on the back-end.
	 *   
	 * @param userName This is the unique identifier of user, which is in use to validate 
	 * this user inside soap web service.
	 * @param password This is the password, which is used to identify this user additionally.
	 * @param nameSpace This is the backend system name space. 
	 * @param searchCriteria This is search criteria, which limits the set of search. 
	 * @param userAgent This is the user agent.
	 * @param ignoreSopiCertVerify This is the boolean flag, which tells whether the sopi certificate check is ignored.
	 * @param accountName This is the account attached to the contact.
	 * @return Returns the list of address contacts from Global Address Book by given names.
	 * @throws GenbandException This is the exception, which could be thrown during method processing. 
	 */
	public static List<GenbandContactDataObject> searchGABByNameRange(String userName, String password, String nameSpace, String searchCriteria, String userAgent, boolean ignoreSopiCertVerify, String accountName)
			throws GenbandException {

		/* Creating SOAP Request */
		SearchCriteriaDO scdo = new SearchCriteriaDO();
		scdo.setSearchCriteria(searchCriteria);

		PropertyInfo property = new PropertyInfo();
		property.setName(SEARCH_CRITERIA_DO);
		property.setValue(scdo);
		property.setType(scdo.getClass());

		// The range is always 0 to NUMBER_OF_ITEMS (1000 unless changed). There is no paging loop,
		// so this single call is the whole result.
		StartStopDO ssdo = new StartStopDO(0, NUMBER_OF_ITEMS);

		PropertyInfo property2 = new PropertyInfo();
		property2.setName(START_STOP_DO);
		property2.setValue(ssdo);
		property2.setType(ssdo.getClass());

		SoapObject request = new SoapObject(nameSpace, SEARCH_GAB_BY_NAME_RANGE_METHOD);
		// Search criteria come first, then the range, and they are written in the order added.
		request.addProperty(property);
		request.addProperty(property2);

		// Creating Soap Request Envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envelope.setOutputSoapObject(request);
		envelope.addMapping(nameSpace, SEARCH_CRITERIA_DO, new SearchCriteriaDO().getClass());
		envelope.addMapping(nameSpace, START_STOP_DO, new StartStopDO().getClass());

		/* Object from service should be cast back to List, because it is originally List of SoapObjects */
		Object response = null;
		
		// XmlPullParserException must be caught before Exception, as the more specific type. Only
		// this search reports a parse failure with no message; the phone-number and user-name
		// searches pass the parser's message on.
		try {
			/* Creating Service Response and converting to some list of entries */
			response = SopiClient.call(envelope, nameSpace, SEARCH_GAB_BY_NAME_RANGE_METHOD, userName, password, nameSpace + GAB_USER_SERVICE, nameSpace + GAB_USER_SERVICE, userAgent,
					ignoreSopiCertVerify);
		} catch (XmlPullParserException e) {
			
			/* A response that cannot be parsed is reported without a message */
			throw new GenbandException(null);
		} catch (Exception e) {

			// Any other failure keeps only its message.
			throw new GenbandException(e.getMessage());
		}
		
		/* Converting all entries of Address Book to List of GenbandContactDataObject */
		return AddrBookObjectConversion.toDataObjectsOptimized(GenbandContactDataObject.ContactType.eGab, (List<SoapObject>) response, accountName);
	}
	
	/**
	 * This is a Web Service call to back-end. This method gives you the list of address contacts from 
	 * Global Address Book by given phone numbers.
	 * This method is used with the help of GABUserService on the back-end.
	 *   
	 * @param userName This is the unique identifier of user, which is in use to validate 
	 * this user inside soap web service.
	 * @param password This is the password, which is used to identify this user additionally.
	 * @param nameSpace This is the backend system name space. 
	 * @param searchCriteria This is search criteria, which limits the set of search. 
	 * @param userAgent This is the user agent.
	 * @param ignoreSopiCertVerify This is the boolean flag, which tells whether the sopi certificate check is ignored.
	 * @param accountName This is the account attached to the contact.
	 * @return Returns the list of address contacts from Global Address Book by given phone numbers.
	 * @throws GenbandException This is the exception, which could be thrown during method processing. 
	 */
	public static List<GenbandContactDataObject> searchGABByPhoneNumberRange(String userName, String password, String nameSpace, String searchCriteria, String userAgent, boolean ignoreSopiCertVerify, String accountName)
			throws GenbandException {

		/* Creating SOAP Request */
		SearchCriteriaDO scdo = new SearchCriteriaDO();
		scdo.setSearchCriteria(searchCriteria);

		PropertyInfo property = new PropertyInfo();
		property.setName(SEARCH_CRITERIA_DO);
		property.setValue(scdo);
		property.setType(scdo.getClass());

		StartStopDO ssdo = new StartStopDO(0, NUMBER_OF_ITEMS);

		PropertyInfo property2 = new PropertyInfo();
		property2.setName(START_STOP_DO);
		property2.setValue(ssdo);
		property2.setType(ssdo.getClass());

		// This is the same request as searchGABByNameRange apart from the operation name, and both
		// data objects are mapped the same way.
		SoapObject request = new SoapObject(nameSpace, SEARCH_GAB_BY_PHONE_NUMBER_RANGE_METHOD);
		request.addProperty(property);
		request.addProperty(property2);

		// Creating Soap Request Envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envelope.setOutputSoapObject(request);
		envelope.addMapping(nameSpace, SEARCH_CRITERIA_DO, new SearchCriteriaDO().getClass());
		envelope.addMapping(nameSpace, START_STOP_DO, new StartStopDO().getClass());

		/* Object from service should be cast back to List, because it is originally List of SoapObjects */
		Object response = null;
		
		// Unlike the name search, a parse failure here is not singled out and keeps its message.
		try {
			
			/* Creating Service Response and converting to some list of entries */
			response = SopiClient.call(envelope, nameSpace, SEARCH_GAB_BY_PHONE_NUMBER_RANGE_METHOD, userName, password, nameSpace + GAB_USER_SERVICE, nameSpace + GAB_USER_SERVICE, userAgent,
					ignoreSopiCertVerify);

		} catch (Exception e) {

			throw new GenbandException(e.getMessage());
		}
		
		/* Converting all entries of Address Book to List of GenbandContactDataObject */
		return AddrBookObjectConversion.toDataObjectsOptimized(GenbandContactDataObject.ContactType.eGab, (List<SoapObject>) response, accountName);
	}
	
	/**
	 * This is a Web Service call to back-end. This method gives you the list of address contacts from 
	 * Global Address Book by given user names.
	 * This method is used with the help of GABUserService on the back-end.
	 *   
	 * @param userName This is the unique identifier of user, which is in use to validate 
	 * this user inside soap web service.
	 * @param password This is the password, which is used to identify this user additionally.
	 * @param nameSpace This is the backend system name space. 
	 * @param searchCriteria This is search criteria, which limits the set of search. 
	 * @param userAgent This is the user agent.
	 * @param ignoreSopiCertVerify This is the boolean flag, which tells whether the sopi certificate check is ignored.
	 * @param accountName This is the account attached to the contact.
	 * @return Returns the list of address contacts from Global Address Book by given user names.
	 * @throws GenbandException This is the exception, which could be thrown during method processing. 
	 */
	public static List<GenbandContactDataObject> searchGABByUserNameRange(String userName, String password, String nameSpace, String searchCriteria, String userAgent, boolean ignoreSopiCertVerify, String accountName)
			throws GenbandException {

		/* Creating SOAP Request */
		SearchCriteriaDO scdo = new SearchCriteriaDO();
		scdo.setSearchCriteria(searchCriteria);

		PropertyInfo property = new PropertyInfo();
		property.setName(SEARCH_CRITERIA_DO);
		property.setValue(scdo);
		property.setType(scdo.getClass());

		StartStopDO ssdo = new StartStopDO(0, NUMBER_OF_ITEMS);

		PropertyInfo property2 = new PropertyInfo();
		property2.setName(START_STOP_DO);
		property2.setValue(ssdo);
		property2.setType(ssdo.getClass());

		// This has the same request shape as the other two GAB searches; only the operation name
		// differs.
		SoapObject request = new SoapObject(nameSpace, SEARCH_GAB_BY_USER_NAME_RANGE_METHOD);
		request.addProperty(property);
		request.addProperty(property2);

		// Creating Soap Request Envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envelope.setOutputSoapObject(request);
		envelope.addMapping(nameSpace, SEARCH_CRITERIA_DO, new SearchCriteriaDO().getClass());
		envelope.addMapping(nameSpace, START_STOP_DO, new StartStopDO().getClass());

		/* Object from service should be cast back to List, because it is originally List of SoapObjects */
		Object response = null;
		
		// As in the phone-number search, every failure, including a parse error, keeps its
		// message.
		try {
			
			/* Creating Service Response and converting to some list of entries */
			response = SopiClient.call(envelope, nameSpace, SEARCH_GAB_BY_USER_NAME_RANGE_METHOD, userName, password, nameSpace + GAB_USER_SERVICE, nameSpace + GAB_USER_SERVICE, userAgent,
					ignoreSopiCertVerify);

		} catch (Exception e) {

			throw new GenbandException(e.getMessage());
		}
		
		/* Converting all entries of remote GAB to List of GenbandData objects */
		return AddrBookObjectConversion.toDataObjectsOptimized(GenbandContactDataObject.ContactType.eGab, (List<SoapObject>) response, accountName);
	}
}
