/*
 * Turns an LDAP contact into the app's ContactFullInfo for display. The public entry starts the
 * contact's photo step, converts every field, and marks the result as an LDAP contact. Names
 * become raw key, nickname and display name, and phone fields become typed phone entries. Primary
 * contact, softphone and jabber go into the softphone list. Extension and domain are split from
 * the first non-empty address.
 */
package com.lanvino.common.controller.contact.ldap;

import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.IImCtrlEvents;

public class LdapContactDataConversion
{
    
    public static ContactFullInfo getDirectoryContactFullInfo(LdapContactDataObject ldapContactDataObj) {
        // Started before the conversion, so the getPhotoBitmap call near the end can wait for this
        // step to finish, for up to five seconds.
        ldapContactDataObj.loadPhotoBitmapOnDifferentThread();

        ContactFullInfo ldapContactFullInfo = getContactFullInfo(ldapContactDataObj);
        
        ldapContactFullInfo.setType(ContactFullInfo.ContactFullInfoType.eLdap);        
        return ldapContactFullInfo;
    }
    
    
    private static ContactFullInfo getContactFullInfo(LdapContactDataObject ldapContactDataObject) {
        ContactFullInfo contactFullInfo = new ContactFullInfo();
        contactFullInfo.setId(ldapContactDataObject.getId());
        // The contact name is used both as raw key and as nickname.
        contactFullInfo.setRawKey(ldapContactDataObject.getName());
        
        if (!TextUtils.isEmpty(ldapContactDataObject.getPrimaryContact())) {
            PhoneNumber phone = new PhoneNumber();
            phone.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
            phone.setSubType(-999);
            phone.setNumber(ldapContactDataObject.getPrimaryContact());
            contactFullInfo.getSoftphones().add(phone);
        }
        
        // extension and domain come from the primary contact, else from the softphone
        String address = ldapContactDataObject.getPrimaryContact();
        if (TextUtils.isEmpty(address)) {
            address = ldapContactDataObject.getSoftphone();
        }
        if (!TextUtils.isEmpty(address)) {
            // Extension and domain take the Address and Domain parts that SplittedAddress gives
            // for the address.
            IImCtrlEvents.SplittedAddress split = new IImCtrlEvents.SplittedAddress(address);
            contactFullInfo.setExtension(split.Address);
            contactFullInfo.setDomain(split.Domain);
        }
        contactFullInfo.setNickname(ldapContactDataObject.getName());
        
        // Example: first "Ann" and empty last give "Ann"; with both empty, " " trims to "" and the
        // display name falls back to the contact name.
        String name = ((TextUtils.isEmpty(ldapContactDataObject.getFirstName()) ? "" : ldapContactDataObject.getFirstName()) + " " + (TextUtils.isEmpty(ldapContactDataObject.getLastName()) ? "" : ldapContactDataObject.getLastName())).trim();
        if (name == null || name.equals("")) {
            name = ldapContactDataObject.getName();
        }
        contactFullInfo.setDisplayName(name); 
        
        if (!TextUtils.isEmpty(ldapContactDataObject.getFirstName())) {
            contactFullInfo.setFirstName(ldapContactDataObject.getFirstName());
        }

        if (!TextUtils.isEmpty(ldapContactDataObject.getLastName())) {
            contactFullInfo.setLastName(ldapContactDataObject.getLastName());
        }

        if (!TextUtils.isEmpty(ldapContactDataObject.getMobile())) {
            // Each non-empty phone field gets its own subtype number, so the phone kinds can be
            // told apart later.
            contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, 2, null, ldapContactDataObject.getMobile(), false, null);
        }

        if (!TextUtils.isEmpty(ldapContactDataObject.getHomePhoneNumber())) {
            contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, 1, null, ldapContactDataObject.getHomePhoneNumber(), false, null);
        }

        if (!TextUtils.isEmpty(ldapContactDataObject.getBusinessPhoneNumber())) {
            contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, 3, null, ldapContactDataObject.getBusinessPhoneNumber(), false, null);
        }

        if (!TextUtils.isEmpty(ldapContactDataObject.getFax())) {
            contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, 5, null, ldapContactDataObject.getFax(), false, null);
        }

        if (!TextUtils.isEmpty(ldapContactDataObject.getPager())) {
            contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, 6, null, ldapContactDataObject.getPager(), false, null);
        }

        if (!TextUtils.isEmpty(ldapContactDataObject.getSoftphone())) {
            PhoneNumber phone = new PhoneNumber();
            phone.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
            phone.setSubType(-999);
            phone.setNumber(ldapContactDataObject.getSoftphone());
            contactFullInfo.getSoftphones().add(phone);
        }

        // The jabber ID goes into the same softphone list, set apart by the eImCustom main type.
        if (!TextUtils.isEmpty(ldapContactDataObject.getJabber())) {
            PhoneNumber phone = new PhoneNumber();
            phone.setMainType(PhoneNumber.EPhoneNumberType.eImCustom);
            phone.setSubType(-999);
            phone.setNumber(ldapContactDataObject.getJabber());
            contactFullInfo.getSoftphones().add(phone);

        }

        // These three are copied without empty checks, so a null email, photo or department stays
        // null; the department is used as the company.
        contactFullInfo.setEmail(ldapContactDataObject.getEmailAddress());

        contactFullInfo.setPhoto(ldapContactDataObject.getPhotoBitmap());

        contactFullInfo.setCompany(ldapContactDataObject.getDepartment());

        return contactFullInfo;
    }
}
