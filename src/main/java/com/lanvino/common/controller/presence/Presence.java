/*
 * Models one presence entry: either the local user, built with a null address, or a remote contact
 * tied to an account. setAddress splits the address into user and domain parts on every call. The
 * display getters fall back from stored text to the user part or to the status label when that
 * text is empty. EPresenceStatus pairs each status with a numeric id, an icon resource name and a
 * label resource name, resolves those names through Utils when called, and maps integer ids back
 * to constants.
 */
package com.lanvino.common.controller.presence;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Utils;

public class Presence {
	/**
	 * mUser and mDomain are derived from mAddress by setAddress, so change the address only
	 * through that method to keep the three consistent.
	 */
	private String mAddress, mUser, mDomain;
    private String mAccountId;
	private String mNickname, mPresenceNote;
	private EPresenceStatus mStatus, mTempOfflineStatusSave;
	private boolean mSubscribed;
	private Bitmap mImage;
    private EAccountType mAccountType;
	
	/**
	 * Copies each field by reference assignment, so both objects share the same Bitmap; after the
	 * copy, status, note and subscription change independently.
	 */
	public Presence(Presence p) {
		this.mAddress = p.mAddress;
        this.mAccountId = p.mAccountId;
        this.mAccountType = p.mAccountType;
		this.mUser = p.mUser;
		this.mDomain = p.mDomain;
		this.mNickname = p.mNickname;
		this.mImage = p.mImage;
		this.mTempOfflineStatusSave = p.mTempOfflineStatusSave;
		this.mStatus = p.mStatus;
		this.mSubscribed = p.mSubscribed;
		this.mPresenceNote = p.mPresenceNote;
    }

    /**
     * A null address marks the local user, which starts subscribed and available. Any other
     * address starts unsubscribed and offline, and takes its account nickname and type from aAcc
     * when aAcc is not null. The note starts as an empty string rather than null.
     */
    public Presence(String aAddress, Account aAcc) {
		setAddress(aAddress);
		mPresenceNote = "";
		mImage = null;
		
		if (mAddress == null) {
	        // Self
			mSubscribed = true;
			mStatus = EPresenceStatus.eAvailable;
		} else {
			if (aAcc != null) {
                mAccountId = aAcc.getNickname();
                mAccountType = aAcc.getType();
            }
			// Remote
			mSubscribed = false;
			mStatus = EPresenceStatus.eOffline;
		}
	}

	/**
	 * Compares the full address only; nickname, status and note play no part.
	 */
	public boolean isPresenceEqual(Presence aPresence) {
		return mAddress.equals(aPresence.getAddress());
	}

	// Resources that qualify for 'offline' representation in display
	public boolean isStatusOffline() {
        // Unlike the static isOfflineOrUnknown, this leaves out eOfflineForbidden and
        // eOfflinePending, so those two statuses are not shown as offline.
        return mStatus == EPresenceStatus.eOffline || mStatus == EPresenceStatus.eAppearOffline
                || mStatus == EPresenceStatus.eUnknown || mStatus == EPresenceStatus.ePendingAuthorization;
	}

	public EPresenceStatus getStatus() {
		return mStatus;
	}
	
	// Returns the real presence note, or an empty string if there is none
	public String getRealPresenceNote() {
		return !TextUtils.isEmpty(mPresenceNote) ? mPresenceNote : "";
	}

	/**
	 * With no note set, this returns the localized label of the current status, e.g. an empty note
	 * with eAway yields the pr_status_away string.
	 */
	public String getPresenceNote() {
		if (TextUtils.isEmpty(mPresenceNote))
			return mStatus.getString();
		else
			return mPresenceNote;
	}

	public boolean isSubscribed() {
		return mSubscribed;
	}

	/**
	 * The fallback order is nickname, then the user part split from the address, then the status
	 * label.
	 */
	public String getNickname() {
		String nname = mNickname;
		if (TextUtils.isEmpty(nname)) { nname = mUser; }
		if (TextUtils.isEmpty(nname)) {
			return mStatus.getString();
		}
		return nname;
	}

	/**
	 * SplittedAddress supplies the user part (its Address field) and the domain, which are stored
	 * alongside the raw address.
	 */
	public void setAddress(String aAddress) {
		this.mAddress = aAddress;
		IImCtrlEvents.SplittedAddress a = new IImCtrlEvents.SplittedAddress(aAddress);
		this.mUser = a.Address;
		this.mDomain = a.Domain;
	}

	public void setSubscription(boolean aSubscription) {
		this.mSubscribed = aSubscription;
	}

	public void setNickname(String aNickname) {
		this.mNickname = aNickname;
	}

	/**
	 * Notes are capped at 64 characters: a 100-character note keeps only its first 64. A null note
	 * is stored as null, and the getters treat it like an empty one.
	 */
	public void setPresenceNote(String aPresenceNote) {
		this.mPresenceNote = aPresenceNote;
		if (mPresenceNote != null && mPresenceNote.length() > 64) {
			mPresenceNote = mPresenceNote.substring(0, 64);
		}
	}

	public void setStatus(EPresenceStatus aStatus) {
		this.mStatus = aStatus;
	}
	
	public String getDomain() {
    	return mDomain;
    }

	public String getAddress() {
        return mAddress;
    }
    
    public Bitmap getImage() {
    	return mImage;
    }

    public void setImage(Bitmap aImage) {
    	mImage = aImage;
    }

    public String getAccountId() {
    	    	return mAccountId;
    }
	public EAccountType getAccountType() {
		return mAccountType;
	}

	/**
	 * Broader than isStatusOffline: it also counts eOfflineForbidden and eOfflinePending, six
	 * statuses in all.
	 */
	public static boolean isOfflineOrUnknown(EPresenceStatus aStatus) {
        return aStatus == EPresenceStatus.eOffline || aStatus == EPresenceStatus.eAppearOffline
                || aStatus == EPresenceStatus.eOfflineForbidden || aStatus == EPresenceStatus.eOfflinePending
                || aStatus == EPresenceStatus.eUnknown || aStatus == EPresenceStatus.ePendingAuthorization;
	}


	/**
	 * Ids are not contiguous (0 to 13, 999, then 1999 to 2002), and several statuses share an
	 * icon; for example, eOutToLunch, eBeRightBack and eIdle all use the away icon.
	 */
	public static enum EPresenceStatus {
		eAvailable(0, "ic_presence_available", "pr_status_available"),
		eAway(1, "ic_presence_away", "pr_status_away"),
		eBusy(2, "ic_presence_busy", "pr_status_busy"),
		eDoNotDisturb(3, "ic_presence_disturb", "pr_status_do_not_disturb"),
		eOnThePhone(4, "ic_presence_on_phone", "pr_status_on_the_phone"),
		eAppearOffline(5, "ic_presence_offline", "pr_status_appear_offline"),
		eOffline(6, "ic_presence_offline", "pr_status_offline"),
		eUnknown(7, "ic_presence_unknown", "pr_status_unknown"),
		eConnected(8, "ic_presence_connected", "pr_status_connected"),

		eOutToLunch(9, "ic_presence_away", "pr_status_out_to_lunch"),
		eBeRightBack(10, "ic_presence_away", "pr_status_be_right_back"),
		eOnVacation(11, "ic_presence_busy", "pr_status_on_vacation"),
		eOnHoliday(12, "ic_presence_busy", "pr_status_on_holiday"),
		eIdle(13, "ic_presence_away", "pr_status_idle"),

		eOther(999, "ic_presence_other_undetermined", "pr_status_unknown"),

		ePendingAuthorization(1999, "ic_presence_watch", "pr_status_pendingauth"),
		eOfflinePending(2000, "ic_presence_pending_authorization", "pr_status_pendingauth"),
		eOfflineForbidden(2001, "ic_presence_not_authorized", "pr_status_notauthorized"),
		eIndeterminate(2002, "ic_presence_other_undetermined", "pr_status_undetermined");

		/**
		 * Each constant's id is what getEPresenceStatusById maps back from, so keep the two in
		 * step when adding a constant.
		 */
		int mId;
		String mImageResourceName;
		String mResourceString;

		private EPresenceStatus(int aId, String aImageResource, String aString) {
			this.mId = aId;
			this.mImageResourceName = aImageResource;
			this.mResourceString = aString;
		}

		public Drawable getIcon() {
			return Utils.getResourceDrawable(mImageResourceName);
		}
		public int getIconResourceId() {
            return Utils.getResourceDrawableId(mImageResourceName);
		}

		public String getString() {
			return Utils.getResourceString(mResourceString);
		}
		
		public int getId() {
			return mId;
		}

        /**
         * Any id without a case, such as 14 or -1, falls back to eUnknown rather than throwing.
         */
        public static EPresenceStatus getEPresenceStatusById(int aId) {
            switch (aId)  {
                case 0:
                    return eAvailable;
                case 1:
                    return eAway;
                case 2:
                    return eBusy;
                case 3:
                    return eDoNotDisturb;
                case 4:
                    return eOnThePhone;
                case 5:
                    return eAppearOffline;
                case 6:
                    return eOffline;
                case 7:
                    return eUnknown;
                case 8:
                    return eConnected;
                case 9:
                    return eOutToLunch;
                case 10:
                    return eBeRightBack;
                case 11:
                    return eOnVacation;
                case 12 :
                    return eOnHoliday;
                case 13 :
                    return eIdle;
                case 999:
                    return eOther;
                case 1999:
                    return ePendingAuthorization;
                case 2000 :
                    return eOfflinePending;
                case 2001:
                    return eOfflineForbidden;
                case 2002 :
                    return eIndeterminate;
            }

            return  eUnknown;
        }
	}

}
