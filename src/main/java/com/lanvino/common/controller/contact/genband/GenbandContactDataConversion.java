/*
 * Converts contact records between GenbandContactDataObject and the app's ContactFullInfo, and
 * between GenbandContactDataObject and the SIP and XMPP buddy types. Regular phone numbers are
 * carried as PhoneNumber entries whose sub type encodes their role (1 home, 2 mobile, 3 business,
 * 5 fax, 6 pager), and the primary contact travels as a softphone entry with sub type -999.
 * getContactFullInfo writes these codes and getDataObject(ContactFullInfo) reads them back, so the
 * two mappings must be changed together. Converting a buddy into a data object marks it as a
 * subscribed buddy.
 */
package com.lanvino.common.controller.contact.genband;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.IImCtrlEvents;

public class GenbandContactDataConversion {

    public static ContactFullInfo getFriendsContactFullInfo(GenbandContactDataObject data) {
        ContactFullInfo info = getContactFullInfo(data);
        info.setType(ContactFullInfo.ContactFullInfoType.eGenbandFriends);

        // Presence is copied only for buddies; for other contacts it stays as the new
        // ContactFullInfo leaves it.
        if (data.isBuddy()) {
            info.setPresence(data.getPresence());
            info.setBuddyContact(true);
        } else {
            info.setBuddyContact(false);
        }

        return info;
    }

    public static ContactFullInfo getDirectoryContactFullInfo(GenbandContactDataObject data) {

        // Starts the photo load before the shared conversion, which reads the photo through
        // getPhotoBitmap(null).
        data.loadPhotoBitmapOnDifferentThread(null);
        ContactFullInfo info = getContactFullInfo(data);
        info.setType(ContactFullInfo.ContactFullInfoType.eGenbandDirectory);
        return info;
    }

    /**
     * Fills the fields shared by friends and directory contacts; callers set the type afterwards.
     */
    private static ContactFullInfo getContactFullInfo(GenbandContactDataObject data) {
        ContactFullInfo info = new ContactFullInfo();

        info.setId(data.getId());
        info.setRawKey(data.getName());
        PhoneNumber phoneNumber = new PhoneNumber();
        phoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
        // sub type marking the primary contact softphone entry
        phoneNumber.setSubType(-999);
        // The softphone entry is added even when the primary contact is null or empty. Only the
        // split into extension and domain below is skipped in that case.
        phoneNumber.setNumber(data.getPrimaryContact());
        info.getSoftphones().add(phoneNumber);

        String primaryContact = data.getPrimaryContact();
        if (!TextUtils.isEmpty(primaryContact)) {
            IImCtrlEvents.SplittedAddress splittedAddress = new IImCtrlEvents.SplittedAddress(primaryContact);
            info.setExtension(splittedAddress.Address);
            info.setDomain(splittedAddress.Domain);
        }
        info.setNickname(data.getName());
        info.setAccount(data.getAccountId());
        info.setDisplayName(data.getDisplayName());
        if (!TextUtils.isEmpty(data.getFirstName())) {
            info.setFirstName(data.getFirstName());
        }
        if (!TextUtils.isEmpty(data.getLastName())) {
            info.setLastName(data.getLastName());
        }
        if (!TextUtils.isEmpty(data.getMobile())) {
            // The second argument is the sub type code that getDataObject(ContactFullInfo) maps
            // back. Mobile is 2, and the calls below use 1 for home, 3 for business, 5 for fax and
            // 6 for pager.
            info.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, 2, null, data.getMobile(), false, null);
        }
        if (!TextUtils.isEmpty(data.getHomePhoneNumber())) {
            info.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, 1, null, data.getHomePhoneNumber(), false, null);
        }
        if (!TextUtils.isEmpty(data.getBusinessPhoneNumber())) {
            info.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, 3, null, data.getBusinessPhoneNumber(), false, null);
        }
        if (!TextUtils.isEmpty(data.getFax())) {
            info.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, 5, null, data.getFax(), false, null);
        }
        if (!TextUtils.isEmpty(data.getPager())) {
            info.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, 6, null, data.getPager(), false, null);
        }
        info.setEmail(data.getEmailAddress());
        Bitmap bitmap = data.getPhotoBitmap(null);
        info.setPhoto(bitmap);

        return info;
    }

    public static GenbandContactDataObject getDataObject(ContactFullInfo contact) {
        GenbandContactDataObject data = new GenbandContactDataObject();
        // Any type other than the two Genband ones leaves the data object's type as the
        // constructor set it.
        if (contact.getType() == ContactFullInfo.ContactFullInfoType.eGenbandFriends) {
            data.setType(GenbandContactDataObject.ContactType.ePab);
        } else if (contact.getType() == ContactFullInfo.ContactFullInfoType.eGenbandDirectory) {
            data.setType(GenbandContactDataObject.ContactType.eGab);
        }

        data.setName(contact.getNickname());
        data.setAccountId(contact.getAccountId());
        data.setFirstName(contact.getFirstName());
        data.setLastName(contact.getLastName());
        data.setEmailAddress(contact.getEmail());

        // Numbers with an unlisted sub type are ignored. If two numbers share a sub type, the
        // later one in the list overwrites the earlier one.
        for (PhoneNumber ph: contact.getPhones()) {
            switch (ph.getSubType()) {
                case 1:
                    data.setHomePhoneNumber(ph.getNumber());
                    break;
                case 2:
                    data.setMobile(ph.getNumber());
                    break;
                case 3:
                    data.setBusinessPhoneNumber(ph.getNumber());
                    break;
                case 5:
                    data.setFax(ph.getNumber());
                    break;
                case 6:
                    data.setPager(ph.getNumber());
                    break;
            }
        }

        // Only the softphone marked -999 is kept as the primary contact, so a ContactFullInfo
        // built by getContactFullInfo round-trips its primary contact.
        for (PhoneNumber ph: contact.getSoftphones()) {
            switch (ph.getSubType()) {
                case -999:
                    data.setPrimaryContact(ph.getNumber());
                    break;
            }
        }

        data.setBuddy(contact.isBuddyContact());
        data.setPresence(contact.getPresence());

        return data;
    }

    public static GenbandContactDataObject getDataObject(SipBuddy buddy) {
        GenbandContactDataObject data = new GenbandContactDataObject();
        data.setType(GenbandContactDataObject.ContactType.eSip);
        data.setId(buddy.getContactId());
        data.setAccountId(buddy.getAccount());
        data.setBuddy(true);
        // The whole SIP display name goes into the first name and the last name is set to empty.
        // getXmppBuddy reads the display name back from the first name alone.
        data.setFirstName(buddy.getDisplayName());
        data.setLastName("");
        data.setPrimaryContact(buddy.getImAddress());
        data.setPresence(buddy.getPresence());
        // Buddy-derived objects are always marked subscribed, on both the presence (when set) and
        // the data object.
        if (data.getPresence() != null) {
            data.getPresence().setSubscription(true);
        }
        data.setSubscribed(true);

        // The photo comes only from the presence image, and the object's photo is left unset when
        // there is none.
        if (buddy.getPresence() != null && buddy.getPresence().getImage() != null) {
            data.setPhotoBitmap(buddy.getPresence().getImage());
        }

        return data;
    }

    public static XmppBuddy getXmppBuddy(GenbandContactDataObject data) {
        XmppBuddy buddy = new XmppBuddy();

        buddy.setAccount(data.getAccountId());
        buddy.setDisplayName(data.getFirstName());
        buddy.setImAddress(data.getPrimaryContact());
        buddy.setPresence(data.getPresence());
        buddy.setDisplayName(data.getFirstName());

        // A vCard is attached only when a photo exists. It carries the photo, the primary contact
        // as JID and the first name as formatted name.
        if (data.getPhotoBitmap(null) != null) {
            VCard vcard = new VCard();
            vcard.setJid(data.getPrimaryContact());
            vcard.setAvatar(data.getPhotoBitmap(null));
            vcard.setFormattedName(data.getFirstName());
            buddy.setVCard(vcard);
        }

        return buddy;
    }

    public static GenbandContactDataObject getDataObject(XmppBuddy buddy) {
        GenbandContactDataObject data = new GenbandContactDataObject();
        data.setAccountId(buddy.getAccount());
        data.setType(GenbandContactDataObject.ContactType.eXmpp);
        data.setBuddy(true);
        // As with SIP buddies, the display name goes into the first name and the last name is set
        // to empty.
        data.setFirstName(buddy.getDisplayName());
        data.setLastName("");
        data.setPrimaryContact(buddy.getImAddress());
        data.setPresence(buddy.getPresence());
        if (data.getPresence() != null) {
            data.getPresence().setSubscription(true);
        }
        data.setSubscribed(true);
        Bitmap bitmap = null;
        if (buddy.getPresence() != null) {
            bitmap = buddy.getPresence().getImage();
        }
        // When a vCard exists, its avatar replaces the presence image, even if the avatar is null.
        // For example, presence image P with a vCard whose avatar is null gives no photo.
        if (buddy.getVCard() != null) {
            bitmap = buddy.getVCard().getAvatar();
        }

        if (bitmap != null) {
            data.setPhotoBitmap(bitmap);
        }

        return data;
    }
}
