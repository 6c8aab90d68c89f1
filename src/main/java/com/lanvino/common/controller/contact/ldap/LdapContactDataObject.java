/*
 * Holds one directory contact's name, phone, mail and photo fields. equals and hashCode compare a
 * fixed set of string fields, and compareTo orders contacts by first and last name, in an order
 * picked by a sort setting. The photo is read through a handshake on the object's own monitor:
 * loadPhotoBitmapOnDifferentThread raises a flag and starts a thread that clears it and calls
 * notifyAll. getPhotoBitmap waits on that monitor while the flag is set.
 */
package com.lanvino.common.controller.contact.ldap;

import android.graphics.Bitmap;

import com.lanvino.common.util.Utils;

public class LdapContactDataObject implements Comparable<LdapContactDataObject> {
    /**
     * Stays -1 for objects built with the no-argument constructor.
     */
    private int id = -1;
    private String name;
    private String businessPhoneNumber;
    private String emailAddress;
    private String fax;
    private String firstName;
    private String homePhoneNumber;
    private String lastName;
    private String mobile;
    private String pager;
    private String softphone;
    private String jabber;
    private String primaryContact;
    private String department;
    private Bitmap photoBitmap;
    private String photoURL;
    /**
     * Set by loadPhotoBitmapOnDifferentThread and cleared by its thread; while it is set,
     * getPhotoBitmap waits.
     */
    private boolean loadingPhotoInProgress = false;
    
    public LdapContactDataObject() {}

    /**
     * primaryContact, department and jabber start as "" rather than null, and every field not
     * passed here stays null.
     */
    public LdapContactDataObject(String nickName, int id, String firstName, String lastName, String mobileNo) {
        this.id = id;
        this.name = nickName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.photoBitmap = null;

        this.mobile = mobileNo;
        this.primaryContact = "";
        this.department = "";
        this.jabber= "";
    }

    public String getName() {
        return name;
    }
    
    
    public String getBusinessPhoneNumber() {
        return businessPhoneNumber;
    }
    
    public String getEmailAddress() {
        return emailAddress;
    }
    
    public String getFax() {
        return fax;
    }
    
    public String getFirstName() {
        return firstName;
    }
    
    public String getHomePhoneNumber() {
        return homePhoneNumber;
    }
    
    public String getLastName() {
        return lastName;
    }
    
    public String getMobile() {
        return mobile;
    }
    
    public String getPager() {
        return pager;
    }
    
    public String getSoftphone() {
        return softphone;
    }
    
    public String getDepartment() {
        return department;
    }

    public String getJabber() {
        return jabber;
    }

    /**
     * Waits at most 5000 ms and returns as soon as notifyAll wakes it; after an interrupt it logs
     * the stack trace and returns the current bitmap.
     */
    public Bitmap getPhotoBitmap() {
        
        /*
         * If loading of photo is in progress, suppress returning 
         * directly last buffered image, wait for new one.
         */
        if (loadingPhotoInProgress) {
            try {
                synchronized(this){
                    wait(5000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        return photoBitmap;
    }
    
    /**
     * This method starts a new thread when a photo URL is set and no photo is loaded yet.
     * When the thread is finished, it notifies waiters on this object.
     * 
     * @return returns the current image
     */
    public Bitmap loadPhotoBitmapOnDifferentThread(){
        // Returns at once, with no thread, when a bitmap is already there or no photo URL is set.
        if (photoBitmap != null || photoURL == null || photoURL.equals("")) {
            return photoBitmap;
        }

        // Set before the thread starts, so a getPhotoBitmap call right after this return waits
        // instead of reading the old bitmap.
        loadingPhotoInProgress = true;

        Runnable runnable = new Runnable() {
            public void run() {
                // Cleared before notifyAll, so getPhotoBitmap calls made after this point return
                // without waiting.
                loadingPhotoInProgress = false;
                synchronized(LdapContactDataObject.this){
                    LdapContactDataObject.this.notifyAll();
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();

        return photoBitmap;
    }

    public String getPrimaryContact() {
        return primaryContact;
    }

    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setBusinessPhoneNumber(String businessPhoneNumber) {
        this.businessPhoneNumber = businessPhoneNumber;
    }
    
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setHomePhoneNumber(String homePhoneNumber) {
        this.homePhoneNumber = homePhoneNumber;
    }
    
    public void setSoftphone(String softphone) {
        this.softphone = softphone;
    }
    
    public void setDepartment(String department) {
        this.department = department;
    }
    
    public void setJabber(String jabber) {
        this.jabber = jabber;
    }
    
    public void setPrimaryContact(String primaryContact) {
        this.primaryContact = primaryContact;
    }

    @Override
    public int hashCode() {
        // Built from the same eleven fields that equals compares, so equal objects always get
        // equal hashes; id, softphone, jabber, department and the bitmap play no part.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((businessPhoneNumber == null) ? 0 : businessPhoneNumber.hashCode());
        result = prime * result + ((emailAddress == null) ? 0 : emailAddress.hashCode());
        result = prime * result + ((fax == null) ? 0 : fax.hashCode());
        result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
        result = prime * result + ((homePhoneNumber == null) ? 0 : homePhoneNumber.hashCode());
        result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
        result = prime * result + ((mobile == null) ? 0 : mobile.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((pager == null) ? 0 : pager.hashCode());
        result = prime * result + ((photoURL == null) ? 0 : photoURL.hashCode());
        result = prime * result + ((primaryContact == null) ? 0 : primaryContact.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LdapContactDataObject other = (LdapContactDataObject) obj;
        if (businessPhoneNumber == null) {
            if (other.businessPhoneNumber != null)
                return false;
        } else if (!businessPhoneNumber.equals(other.businessPhoneNumber))
            return false;
        if (emailAddress == null) {
            if (other.emailAddress != null)
                return false;
        } else if (!emailAddress.equals(other.emailAddress))
            return false;
        if (fax == null) {
            if (other.fax != null)
                return false;
        } else if (!fax.equals(other.fax))
            return false;
        if (firstName == null) {
            if (other.firstName != null)
                return false;
        } else if (!firstName.equals(other.firstName))
            return false;
        if (homePhoneNumber == null) {
            if (other.homePhoneNumber != null)
                return false;
        } else if (!homePhoneNumber.equals(other.homePhoneNumber))
            return false;
        if (lastName == null) {
            if (other.lastName != null)
                return false;
        } else if (!lastName.equals(other.lastName))
            return false;
        if (mobile == null) {
            if (other.mobile != null)
                return false;
        } else if (!mobile.equals(other.mobile))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (pager == null) {
            if (other.pager != null)
                return false;
        } else if (!pager.equals(other.pager))
            return false;
        if (photoURL == null) {
            if (other.photoURL != null)
                return false;
        } else if (!photoURL.equals(other.photoURL))
            return false;
        if (primaryContact == null) {
            if (other.primaryContact != null)
                return false;
        } else if (primaryContact.equals(other.primaryContact)) {
            return true;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns a text description of this contact
     */
    @Override
    public String toString() {
        // Lists the same fields that equals compares.
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("LdapContactDataObject [name=");
        strBuilder.append(name);
        strBuilder.append(", businessPhoneNumber=");
        strBuilder.append(businessPhoneNumber);
        strBuilder.append(", emailAddress=");
        strBuilder.append(emailAddress);
        strBuilder.append(", fax=");
        strBuilder.append(fax);
        strBuilder.append(", firstName=");
        strBuilder.append(firstName);
        strBuilder.append(", homePhoneNumber=");
        strBuilder.append(homePhoneNumber);
        strBuilder.append(", lastName=");
        strBuilder.append(lastName);
        strBuilder.append(", mobile=");
        strBuilder.append(mobile);
        strBuilder.append(", pager=");
        strBuilder.append(pager);
        strBuilder.append(", photoURL=");
        strBuilder.append(photoURL);
        strBuilder.append(", primaryContact=");
        strBuilder.append(primaryContact);
        strBuilder.append("]");
        
        return strBuilder.toString();
    }

    @Override
    public int compareTo(LdapContactDataObject another) {
        int result;
        // sort order 2: last name first
        if (Utils.getContactSortOrder() == 2) {
            result = lastName.compareToIgnoreCase(another.getLastName());
            if (result != 0) return result;
            result = firstName.compareToIgnoreCase(another.getFirstName());
            if (result != 0) return result;
        } else {
            result = firstName.compareToIgnoreCase(another.getFirstName());
            if (result != 0) return result;
            result = lastName.compareToIgnoreCase(another.getLastName());
            if (result != 0) return result;
        }

        result = name.compareToIgnoreCase(another.getName());
        return result;
    }
    
    public int getId()
    {
        return id;
    }

}
