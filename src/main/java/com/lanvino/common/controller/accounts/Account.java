/*
 * Keeps one account's settings in an enum-keyed map of setting value holders. It also keeps
 * registration state outside that map: status, unregister flag, error code and message, buddy
 * subscription and session id. The public constructors fill an entry for every setting key, from
 * hardcoded defaults, a template or a caller's map, and then derive the starting status from the
 * Enabled setting. Typed getters all pass through getSettingValue and convert the holder to the
 * requested type. Most setters pass through the private set(setting, Object), which refuses
 * immutable settings, creates missing holders and keeps the status in step with Enabled. The clone
 * and copy methods put each holder through its clone() before storing it.
 */
package com.lanvino.common.controller.accounts;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Represents one account with settings. This class itself is not persistent,
 * just container for holding all settings.
 * 
 */
public class Account implements ISettings<EAccSetting> {

	/**
	 * After any public constructor this map has an entry for each EAccSetting value. The private
	 * constructor called with true leaves it empty until the caller fills it. getSettingValue
	 * throws for any key that has no entry.
	 */
	private EnumMap<EAccSetting, SimpleSettingValue>	mAccSettings;
	
	/**
	 * Derived from Enabled at construction, rewritten by set(Enabled, ...) and by
	 * setAccountStatus, and compared by equals. isRegistered reads this field rather than any
	 * stored setting.
	 */
	private EAccountStatus mAccountStatus;
	/**
	 * Written only through setUnregisterInProgress; clone leaves it false in the copy.
	 */
	private boolean mUnregistering;
	/**
	 * Written by the package-private setter and carried over by clone, but equals ignores it.
	 */
	private int mRegistrationErrorCode;
	private String mRegistrationErrorMessage;
	/**
	 * Kept apart from the settings map, so equals, the copy methods and clone leave it out; a
	 * clone starts with false.
	 */
	private boolean mBuddySubscribed;
	/**
	 * Null until setSessionID is called; clone does not carry it over.
	 */
	private String mSessionId;

	/**
	 * Creates new account with default values for all account settings.
	 */
	public Account() {
        // Every constructor builds the empty map and resets the transient fields before filling
        // settings, because the initialize helpers write into mAccSettings and read Enabled back
        // from it.
        mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
        // Provisional value only: initialize replaces it with TryingToRegister or Disabled,
        // depending on the stored Enabled value.
        this.mAccountStatus = EAccountStatus.Disabled;
        this.mUnregistering = false;
        this.mRegistrationErrorCode = 0;
        this.mRegistrationErrorMessage = "";
        this.mBuddySubscribed = false;
        this.mSessionId = null;
		// Fills every setting with a fresh holder and its hardcoded default where one exists, then
		// sets the status.
		initialize();
	}
	
	/**
	 * Creates new account with settings from available account template.
	 * @param template
	 */
	public Account(AccTemplate template) {
        // Same transient defaults as the no-argument constructor; only the source of the setting
        // values differs.
        mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
        this.mAccountStatus = EAccountStatus.Disabled;
        this.mUnregistering = false;
        this.mRegistrationErrorCode = 0;
        this.mRegistrationErrorMessage = "";
        this.mBuddySubscribed = false;
        this.mSessionId = null;
        // Settings the template holds are cloned from it; the rest fall back to hardcoded
        // defaults.
        initializeFromTemplate(template);
	}

	/**
	 * Creates new account with settings copied from the given map.
	 * @param settings
	 */
	public Account(Map<EAccSetting, SimpleSettingValue> settings) {
        // The caller's map is read, not kept: each holder found in it is cloned into this
        // account's own map.
        mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
        this.mAccountStatus = EAccountStatus.Disabled;
        this.mUnregistering = false;
        this.mRegistrationErrorCode = 0;
        this.mRegistrationErrorMessage = "";
        this.mBuddySubscribed = false;
        this.mSessionId = null;
        // Settings absent from the map, or mapped to null, get hardcoded defaults, so the
        // resulting account still has every key.
        initializeFormSettings(settings);
	}

	/**
	 * Used by clone with true, so the map starts empty and receives cloned holders instead of
	 * defaults that would be overwritten at once. With false it behaves like the public
	 * no-argument constructor.
	 */
	private Account(boolean avoidInitialization) {
        mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
        this.mAccountStatus = EAccountStatus.Disabled;
        this.mUnregistering = false;
        this.mRegistrationErrorCode = 0;
        this.mRegistrationErrorMessage = "";
        this.mBuddySubscribed = false;
        this.mSessionId = null;
		if (!avoidInitialization) {
			initialize();
		}
	}

	/**
	 * Every typed getter resolves its holder here. A missing entry is logged and raised as a
	 * RuntimeException that names the setting, instead of returning null. The returned holder is
	 * the live object stored in the map.
	 */
	@Override
	public SimpleSettingValue getSettingValue(EAccSetting setting) {
        SimpleSettingValue	ssv = mAccSettings.get(setting);
		
		if (ssv == null) {
			String msg = "Account setting value not defined for: " + setting.getName();
			Log.e("Account", msg);
			throw new RuntimeException(msg);
		}
		return ssv;		
	}
	
	/**
	 * Asks the holder to convert its value to the first suitable candidate type, with null as the
	 * first argument. The cast to T is unchecked, so a caller expecting the wrong type gets a
	 * ClassCastException at its own assignment.
	 */
	private <T> T get(EAccSetting setting, Type [] triedTypes) {
		return (T)getSettingValue(setting).convert(null, triedTypes);
	}
	
	@Override
	public String getStr(EAccSetting setting) {
		// Unboxing in the primitive getters below (getInt, getLong, getFloat, getBool) means a
		// null result from convert surfaces as a NullPointerException in the caller.
		return get(setting, new Type [] {String.class});
	}

	@Override
	public int getInt(EAccSetting setting) {
		return get(setting, new Type [] {Integer.class});
	}

	@Override
	public long getLong(EAccSetting setting) {
		return get(setting, new Type [] {Long.class});
	}

	@Override
	public float getFloat(EAccSetting setting) {
		return get(setting, new Type [] {Float.class});
	}

	@Override
	public boolean getBool(EAccSetting setting) {
		return get(setting, new Type [] {Boolean.class});
	}

	@Override
	public <T extends Enum<?>> T getEnum(EAccSetting setting, Type enumType) {
		// The caller's enum type is the only candidate, so getType and the other enum getters rely
		// on it to get the right constant class.
		return get(setting, new Type [] {enumType});
	}

	@Override
	public <T> List<T> getList(EAccSetting setting, Type listElemType) {
		// Lists are converted with the element type as an extra argument, so the holder can
		// produce typed elements.
		return (List<T>)getSettingValue(setting).convert(null, List.class, listElemType);
	}
	
	@Override
	public <K, V> Map<K, V> getMap(EAccSetting setting, Type keyType, Type valueType) {
		// Maps are converted with key and value types. The dial-plan getters and setters use this
		// with EDialPlanElem keys and String values.
		return (Map<K, V>)getSettingValue(setting).convert(null, Map.class, keyType, valueType);
	}

	/**
	 * Returns the live map itself. Puts made through it skip the immutable check and the
	 * Enabled-to-status sync that set applies.
	 */
	public EnumMap<EAccSetting, SimpleSettingValue> getAccountSettings() {
		return mAccSettings;
	}

    /**
     * Creates new object copy along with it's settings data.
     */
    @Override
    public Account clone() {
        // Uses the private constructor so no default holders are built only to be replaced.
        Account clone = new Account(true);

        // clone settings
        for (Map.Entry<EAccSetting, SimpleSettingValue> sv : mAccSettings.entrySet()) {
            // Each holder goes through its own clone() before it is stored, so the copy gets its
            // own holder objects.
            clone.mAccSettings.put(sv.getKey(), (SimpleSettingValue)sv.getValue().clone());
        }
        // clone registration parameters
        clone.mAccountStatus = mAccountStatus;
        clone.mRegistrationErrorCode = mRegistrationErrorCode;
        clone.mRegistrationErrorMessage = mRegistrationErrorMessage;
        return clone;
    }

	@Override
	public boolean equals(Object obj) {
		// A null argument fails instanceof and returns false before the identity shortcut is
		// reached.
		if(!(obj instanceof Account)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		Account rhs = (Account) obj;

        // Status takes part in equality, so two accounts with identical settings but different
        // registration states are not equal.
        if (mAccountStatus != rhs.mAccountStatus) {
            return false;
        }

        // Together with the loop below, equal sizes plus every key of this map being found in rhs
        // mean both maps hold exactly the same key set.
        if (mAccSettings.size() != rhs.mAccSettings.size()) {
            return false;
        }

        for (Map.Entry<EAccSetting, SimpleSettingValue> sv : mAccSettings.entrySet()) {
            // A key missing from rhs gives null here and counts as a difference. Otherwise the
            // comparison is left to SimpleSettingValue.equals.
            SimpleSettingValue rhsSV = rhs.mAccSettings.get(sv.getKey());
            if (rhsSV == null || !rhsSV.equals(sv.getValue())) {
                return false;
            }
        }
        return true;
	}
	
	/**
	 * Copies all values from this object to another account template object.
	 * 
	 * @param accTemplate
	 * @return
	 */
	public AccTemplate copyValuesToTemplate(AccTemplate accTemplate) {
		// Overwrites the template's value for each setting this account holds, with a cloned
		// holder, and returns the same template so the call can be chained.
		for (Map.Entry<EAccSetting, SimpleSettingValue> sv : mAccSettings.entrySet()) {
			accTemplate.set(sv.getKey(), (SimpleSettingValue)sv.getValue().clone());
		}
		return accTemplate;
	}
	
	/**
	 * Checks if the account uses the same account type/domain/userName
	 * combination as the other account. This function returns true only if
	 * all three attributes are equal.
	 * @param other
	 * @return
	 */
	public boolean isMatching(Account other) {
		// Compares against the other account's stored type, domain and user name through the
		// overload below.
		return isMatching(other.getType(), other.getDomain(), other.getUserName());
	}
	
	public boolean isMatching(EAccountType accType, String domain, String userName) {
		// The domain and user name passed in must be non-empty and equal this account's values,
		// using case-sensitive String.equals. Two accounts that both have an empty domain
		// therefore never match, even when everything else is equal.
		return (accType == getType())
			&& !TextUtils.isEmpty(domain) && domain.equals(getDomain())
			&& !TextUtils.isEmpty(userName) && userName.equals(getUserName());
	}
	
	/**
	 * Returns the setting describing the first mandatory missing field
	 * or null if none of mandatory fields is missing
	 * 
	 * @return EAccSetting
	 */
	public EAccSetting getMissingMandatoryField() {
		// Checked in this order, so the first empty field in the list is the one reported.
		EAccSetting[] mandatoryFields = new EAccSetting[] {
				EAccSetting.Nickname,
				EAccSetting.AccountName,
				EAccSetting.UserName,
				EAccSetting.Password,
				EAccSetting.Domain};
		// Xmpp accounts take the list assigned in this branch, and the loop below checks whichever
		// list is in effect.
		if (getType() == EAccountType.Xmpp) {
			mandatoryFields = new EAccSetting[] {
			    EAccSetting.Nickname,
			    EAccSetting.AccountName,
				EAccSetting.UserName,
				EAccSetting.Password,
				EAccSetting.Domain};
		}

		for (EAccSetting setting : mandatoryFields) {
			// getStr throws if a listed setting has no holder, so this relies on the constructors
			// having filled every key.
			String sValue = getStr(setting); 
			// Null or "" counts as missing, while a string of spaces passes. Example: Nickname
			// "a", AccountName "" and Password "" returns AccountName, because it comes earlier in
			// the list.
			if (sValue == null || sValue.equals("")) {
				return setting;
			}
		}
		return null;
	}
	
	/**
	 * Specify if unregister request for this account was already requested.
	 * 
	 * @param unregistering
	 */
	public void setUnregisterInProgress(boolean unregistering) {
		// Only records the flag; nothing else in this class changes because of it.
		mUnregistering = unregistering; 
	}
	
	public EAccountStatus getAccountStatus() {
		return mAccountStatus;
	}
	
	public int getRegistrationErrorCode() {
		return mRegistrationErrorCode;
	}

	public String getRegistrationErrorMessage() {
		return mRegistrationErrorMessage;
	}

	// Helper methods because it's such a common operation.
	
	public int getId() {
		// Read through the generic int getter; setId is the package-private writer.
		return getInt(EAccSetting.Id);
	}
	
	public boolean isEnabled() {
		return getBool(EAccSetting.Enabled);
	}
	
	public boolean isRegistered() {
		// Delegates to the status enum, so the answer follows the last status set, not any stored
		// setting.
		return mAccountStatus.isRegistered();
	}
	
	public EAccountType getType() {
		// Converted with the enum class as the only candidate type, like the other enum-valued
		// helpers.
		return get(EAccSetting.Type, new Type [] {EAccountType.class});
	}

	public EAccTemplateType getTemplateType() {
		// Read from the TemplateType setting, which setTemplateType writes through the
		// immutable-aware set.
		return get(EAccSetting.TemplateType, new Type[] {EAccTemplateType.class});
	}
	
	public String getNickname() {
		return getStr(EAccSetting.Nickname);
	}
	
	public String getAccountName() {
		return getStr(EAccSetting.AccountName);
	}
	
	public String getDisplayName() {
		return getStr(EAccSetting.DisplayName);
	}

	public String getUserName() {
		return getStr(EAccSetting.UserName);
	}

	public String getPassword() {
		return getStr(EAccSetting.Password);
	}

	public String getDomain() {
		return getStr(EAccSetting.Domain);
	}

	public String getOutboundProxy() {
		return getStr(EAccSetting.OutProxy);
	}
	
	public String getAuthorizationName() {
		return getStr(EAccSetting.AuthName);
	}

	public String getVoiceMailNumber() {
		return getStr(EAccSetting.VMNumber);
	}
	
	public boolean getMediaPrivateIp() {
		return getBool(EAccSetting.MediaPrivateIP);
	}

	public boolean getMediaPrivateIp3G() {
		return getBool(EAccSetting.MediaPrivateIP3G);
	}

	public boolean getMediaIce() {
		return getBool(EAccSetting.MediaIce);
	}

	public boolean getMediaIce3G() {
		return getBool(EAccSetting.MediaIce3G);
	}

	public boolean getGlobalIp() {
		return getBool(EAccSetting.GlobalIP);
	}

	public boolean getGlobalIp3G() {
		return getBool(EAccSetting.GlobalIP3G);
	}
	
	public boolean getSingleRegister() {
		return getBool(EAccSetting.SingleReg);
	}
	
	public boolean getConnReuse() {
	    return  getBool(EAccSetting.ConnReuse);
	}
	
	public boolean getEnableIMS() {
		return getBool(EAccSetting.EnableIMS);
	}
	
	public ESipTransportType getSipTransportType() {
		return get(EAccSetting.SipTransport, new Type [] {ESipTransportType.class});
	}

	public EEncryptAudio getEncryptAudioType() {
		return get(EAccSetting.EncryptAudio, new Type[] {EEncryptAudio.class});
	}
	
	public ECallDispositionMode getCallDispositionMode() {
		return get(EAccSetting.CallDisposition, new Type[] {ECallDispositionMode.class});
	}
	
	public String getChairPin() {
		return getStr(EAccSetting.ChairpersonPIN);
	}

	public boolean getAllow3gCallAcc() {
	    // When the Utils check in the condition returns true, the stored flag is returned as it
	    // is; otherwise its negation is returned. Example: stored true with that check false gives
	    // false.
	    if (Utils.isGenbandAny())
	    {
	        return getBool(EAccSetting.Allow3gCallAcc);
	    }
	    // Inverted reading for the non-matching case, so the stored value's meaning depends on the
	    // Utils check.
	    return  !getBool(EAccSetting.Allow3gCallAcc);
	}
	
	public boolean getAllowVoipCallAcc() {
	    // Same inversion rule as getAllow3gCallAcc, applied to AllowVoipCallsAcc.
	    if (Utils.isGenbandAny())
        {
            return getBool(EAccSetting.AllowVoipCallsAcc);
        }
	    else
	    {
	    	return !getBool(EAccSetting.AllowVoipCallsAcc);
	    }
	}
	
	public boolean getIncomingCalls() {
		return getBool(EAccSetting.AllowIncomingCalls);
	}
	
	/**
	 * Returns SIP registration interval
	 */
	public int getSipRegistrationInterval() {
		// The raw stored int is returned; no unit conversion happens here.
		return getInt(EAccSetting.RegInterval);
	}
	
	public int getSipRegistrationIntervalMobile() {
		return getInt(EAccSetting.RegIntervalMobile);
	}

	public boolean getUseTelUri() {
		return getBool(EAccSetting.TelUri);
	}
	
	/**
	 * Returns keepalive interval.
	 */
	public int getKeepAliveWifi() {
		return getInt(EAccSetting.KeepAliveWifi);
	}
	
	public String getHandOffNumber() {
		return getStr(EAccSetting.HandOffNumber);
	}
	
	/**
	 * Returns keepalive interval.
	 */
	public int getKeepAlive3G() {
		return getInt(EAccSetting.KeepAlive3G);
	}

	public String getDpMatch1() {
		// getMap is called twice, once to test for null and once to read the element, and each
		// call runs a fresh conversion. A plan whose map lacks the Match element returns null; a
		// plan cleared by clearDialPlanRules returns "".
		return getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
	}

	public String getDpRemovePrefix1() {
		return getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
	}

	public String getDpAddPrefix1() {
		return getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
	}

	public String getDpMatch2() {
		// Same pattern as plan 1 but against DialPlan2; plans 3 to 8 below differ only in the
		// setting key.
		return getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
	}

	public String getDpRemovePrefix2() {
		return getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
	}

	public String getDpAddPrefix2() {
		return getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
	}

	public String getDpMatch3() {
		return getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
	}

	public String getDpRemovePrefix3() {
		return getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
	}

	public String getDpAddPrefix3() {
		return getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
	}

	public String getDpMatch4() {
		return getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
	}

	public String getDpRemovePrefix4() {
		return getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
	}

	public String getDpAddPrefix4() {
		return getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
	}

	public String getDpMatch5() {
		return getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
	}

	public String getDpRemovePrefix5() {
		return getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
	}

	public String getDpAddPrefix5() {
		return getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
	}

	public String getDpMatch6() {
		return getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
	}

	public String getDpRemovePrefix6() {
		return getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
	}

	public String getDpAddPrefix6() {
		return getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
	}

	public String getDpMatch7() {
		return getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
	}

	public String getDpRemovePrefix7() {
		return getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
	}

	public String getDpAddPrefix7() {
		return getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
	}

	public String getDpMatch8() {
		return getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
	}

	public String getDpRemovePrefix8() {
		return getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
	}

	public String getDpAddPrefix8() {
		return getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
	}
	
	public String getDpNumberToTest1() {
		// NumberToTest lives in the same per-plan map as Match, Remove and Add, but this class has
		// no setter for it, and clearDialPlanRules leaves it untouched.
		return getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
	}

	public String getDpNumberToTest2() {
		return getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
	}

	public String getDpNumberToTest3() {
		return getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
	}

	public String getDpNumberToTest4() {
		return getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
	}

	public String getDpNumberToTest5() {
		return getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
	}

	public String getDpNumberToTest6() {
		return getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
	}

	public String getDpNumberToTest7() {
		return getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
	}

	public String getDpNumberToTest8() {
		return getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
	}

	/**
	 * Maps plan numbers 1 to 8 onto the contact-discovery plan settings. Any other byte, including
	 * 0, negative numbers and 9, falls back to CdDialPlan1 rather than failing.
	 */
	public EAccSetting getContactDiscoveryDialPlanSetting(byte dialPlanNumber) {
		EAccSetting res;
		switch (dialPlanNumber) {
			case 1: res = EAccSetting.CdDialPlan1; break;
			case 2: res = EAccSetting.CdDialPlan2; break;
			case 3: res = EAccSetting.CdDialPlan3; break;
			case 4: res = EAccSetting.CdDialPlan4; break;
			case 5: res = EAccSetting.CdDialPlan5; break;
			case 6: res = EAccSetting.CdDialPlan6; break;
			case 7: res = EAccSetting.CdDialPlan7; break;
			case 8: res = EAccSetting.CdDialPlan8; break;
			default: res = EAccSetting.CdDialPlan1; break;
		} 
		return res;
	}
	
	public String getCdDialPlanElement(byte dialPlanNumber, EDialPlanElem dialPlanElement) {
		// Out-of-range plan numbers therefore read plan 1's elements through the fallback above.
		EAccSetting cdDialPlanSetting = getContactDiscoveryDialPlanSetting(dialPlanNumber);
		// Returns null when the converted map is null or lacks the requested element.
		return getMap(cdDialPlanSetting, EDialPlanElem.class, String.class) == null ? null : (String) getMap(cdDialPlanSetting, EDialPlanElem.class, String.class).get(dialPlanElement);
	}

	public String getPhytterPoints() {
		return getStr(EAccSetting.Points);
	}

	public boolean getIsSms() {
		return getBool(EAccSetting.IsSMS);
	}

	public boolean getSplitSMS() {
		return getBool(EAccSetting.SplitSMS);
	}
	
	public boolean getSubscribed() {
		// Runtime flag only; it is not stored among the settings, so clone and the copy methods
		// drop it.
		return mBuddySubscribed;
	}
	
	public void setSubscribed(boolean subscribed) {
		mBuddySubscribed = subscribed;
	}	

	public boolean getIsIMPresence() {
		// Read directly from the IsIMPresence setting.
		return getBool(EAccSetting.IsIMPresence);
	}

	public boolean getIsPresenceAgent() {
		return getBool(EAccSetting.IsPresenceAgent);
	}
	
	public int getXmppPriority() {
		return getInt(EAccSetting.XmppPriority);
	}
	
	public String getXmppResource() {
		return getStr(EAccSetting.XmppResource);
	}
	
	/**
	 * Returns Xmpp keepalive interval.
	 */
	public int getXmppKeepalive() {
		return getInt(EAccSetting.XmppKeepalive);
	}

	public boolean getXmppKeepAliveUsePing() {
		return getBool(EAccSetting.XmppKeepAliveUsePing);
	}
	
	public boolean getCallNumberDisplayBlocking() {
		return getBool(EAccSetting.CallNumberDisplayBlocking);
	}

	/**
	 * Central writer for the typed setters. An immutable setting is only logged and left
	 * unchanged, with no exception, unlike the holder overloads of set, which throw on bad input.
	 */
	private void set(EAccSetting setting, Object value) {
		if (setting.isImmutable()) {
			Log.e("Account", "Can't change immutable account setting: " + setting.getName());
		} else {
			// A missing holder is created from the setting's type before assignment, so writes
			// work even on a map that lacks the key.
			SimpleSettingValue<Object> sv = mAccSettings.get(setting);
			if (sv == null) {
				sv = (SimpleSettingValue) setting.getType().getInstance();
				mAccSettings.put(setting, sv);
			}
			// The holder is updated in place with assign, so the object already stored in the map
			// keeps its identity.
			sv.assign(value);
			// If enable was changed, the account status follows it
			if (setting == EAccSetting.Enabled) {
				// Enabled drives the status. Setting Enabled to true on an account that is
				// currently registered resets the status to TryingToRegister, and false forces
				// Disabled.
				if ((Boolean) sv.convert(null, Boolean.class)) {
					mAccountStatus = EAccountStatus.TryingToRegister;
				} else {
					mAccountStatus = EAccountStatus.Disabled;
				}
			}
		}
	}
	
	/**
	 * Stores the caller's holder object itself, without cloning, so later changes to that holder
	 * show up in this account. This path skips the immutable check and does not update the status
	 * when Enabled is replaced.
	 */
	public void set(EAccSetting setting, SimpleSettingValue value) {
		if (setting == null) {
			Log.e("Account", "set(EAccSetting setting, SimpleSettingValue value) - setting is null.");
			throw new RuntimeException("set(EAccSetting setting, SimpleSettingValue value) - setting is null.");
		}
		if (value == null) {
			Log.e("Account", "set(EAccSetting setting, SimpleSettingValue value) - value is null.");
			throw new RuntimeException("set(EAccSetting setting, SimpleSettingValue value) - value is null.");
		}
		// The holder's type must equal the type declared for the setting; a mismatch is logged and
		// thrown, not converted.
		if (!setting.getType().equals(value.getType())) {
			Log.e("Account", "set(EAccSetting setting, SimpleSettingValue value) - incompatible setting types.");
			throw new RuntimeException("set(EAccSetting setting, SimpleSettingValue value) - incompatible setting types.");
		}
        mAccSettings.put(setting, value);
	}

	/**
	 * The cast to Object makes the private set(setting, Object) the overload chosen. Without it,
	 * this call would resolve to this same method and recurse forever; the other typed overloads
	 * below rely on the same cast.
	 */
	@Override
	public void set(EAccSetting setting, String value) {
		set(setting, (Object)value);
	}

	@Override
	public void set(EAccSetting setting, Boolean value) {
		set(setting, (Object)value);
	}

	@Override
	public void set(EAccSetting setting, int value) {
		set(setting, (Object)value);
	}

	/**
	 * Enum values go through the same Object path, so an enum assigned to Enabled would also reach
	 * the status check there.
	 */
	@Override
	public <T extends Enum<?>> void set(EAccSetting setting, T value) {
		set(setting, (Object)value);		
	}

	@Override
	public void set(EAccSetting setting, Variant value) {
		set(setting, (Object)value);		
	}

	@Override
	public <T> void set(EAccSetting setting, List<T> value) {
		set(setting, (Object)value);		
	}

	@Override
	public <K, V> void set(EAccSetting setting, Map<K, V> value) {
		set(setting, (Object)value);		
	}

	@Override
	public void set(EAccSetting setting, long value) {
		set(setting, (Object)value);		
	}

	/**
	 * Same checks as the SimpleSettingValue overload, plus a runtime check that the value really
	 * is a SimpleSettingValue, because the map can only hold that type.
	 */
	@Override
	public void set(EAccSetting setting, SettingValue value) {
		if (setting == null) {
			Log.e("Account", "set(EAccSetting setting, SettingValue value) - setting is null.");
			throw new RuntimeException("set(EAccSetting setting, SettingValue value) - setting is null.");
		}
		if (value == null) {
			Log.e("Account", "set(EAccSetting setting, SettingValue value) - value is null.");
			throw new RuntimeException("set(EAccSetting setting, SettingValue value) - value is null.");
		}
		if (!setting.getType().equals(value.getType())) {
			Log.e("Account", "set(EAccSetting setting, SettingValue value) - incompatible setting types.");
			throw new RuntimeException("set(EAccSetting setting, SettingValue value) - incompatible setting types.");
		}
		if (!(value instanceof SimpleSettingValue)) {
			Log.e("Account", "set(EAccSetting setting, SettingValue value) - value must be simple setting value.");
			throw new RuntimeException("set(EAccSetting setting, SettingValue value) - value must be simple setting value.");
		}
		// Stored as given, without a clone, immutable check or status update.
		mAccSettings.put(setting, (SimpleSettingValue)value);
	}

	/**
	 * Overwrites each key present in the source with a cloned holder and keeps keys the source
	 * lacks. Entries are put directly, so the status does not follow a copied Enabled value.
	 */
	public void copyValuesFromAccount(Account source) {
		for (Map.Entry<EAccSetting, SimpleSettingValue> sv : source.mAccSettings.entrySet()) {
			mAccSettings.put(sv.getKey(), (SimpleSettingValue)sv.getValue().clone());
		}
	}	
	
	/**
	 * Same rules as copyValuesFromAccount, for a plain map. A null holder in the source map would
	 * fail at its clone() call.
	 */
	public void copyValuesFromMap(Map<EAccSetting, SimpleSettingValue> source) {
	    for (Map.Entry<EAccSetting, SimpleSettingValue> sv : source.entrySet()) {
	        mAccSettings.put(sv.getKey(), (SimpleSettingValue)sv.getValue().clone());
	    }
	}
	
	/**
	 * Writes Enabled and EnabledBefore through set, which derives TryingToRegister or Disabled,
	 * and then assigns the given status last so it wins. Example: a Registered status that reports
	 * enabled passes through TryingToRegister and ends as Registered.
	 */
	public void setAccountStatus(EAccountStatus status) {
		set(EAccSetting.Enabled, status.isEnabled());
		set(EAccSetting.EnabledBefore, status.isEnabled());
		mAccountStatus = status;
	}
	
	/**
	 * Package-private; callers outside this package can read the code but not change it.
	 */
	void setRegistrationErrorCode(int code) {
		mRegistrationErrorCode = code;
	}
	
	void setRegistrationErrorMessage(String msg) {
		mRegistrationErrorMessage = msg;
	}
	
	void enable() {
		// Goes through setAccountStatus, so Enabled and EnabledBefore are also written.
		setAccountStatus(EAccountStatus.TryingToRegister);
	}
	
	void disable() {
		// Mirrors enable, with the status and both flags set to the disabled state.
		setAccountStatus(EAccountStatus.Disabled);
	}

	/**
	 * Writes the holder directly instead of calling set, so the immutable-setting check there does
	 * not apply to the id.
	 */
	void setId(int id) {
		SimpleSettingValue<?> sv = mAccSettings.get(EAccSetting.Id);
		if (sv == null) {
			sv = (SimpleSettingValue)EAccSetting.Id.getType().getInstance();
			mAccSettings.put(EAccSetting.Id, sv);
		}
		((SimpleSettingValue<Integer>)sv).assign(id);
	}

	/**
	 * Goes through set, so an immutable TemplateType is logged and left unchanged.
	 */
	public void setTemplateType(EAccTemplateType type) {
		set(EAccSetting.TemplateType, (Object)type);
	}

	/**
	 * Like setId, bypasses set and its immutable check, creating the holder if it is absent before
	 * assigning.
	 */
	void setNickname(String value) {
		SimpleSettingValue<?> sv = mAccSettings.get(EAccSetting.Nickname);
		if (sv == null) {
			sv = (SimpleSettingValue)EAccSetting.Nickname.getType().getInstance();
			mAccSettings.put(EAccSetting.Nickname, sv);
		}
		((SimpleSettingValue<String>)sv).assign(value);
	}
	
	public void setAccountName(String value) {
		set(EAccSetting.AccountName, (Object)value);
	}
	
	public void setDisplayName(String value) {
		set(EAccSetting.DisplayName, (Object)value);
	}

	public void setUserName(String value) {
		set(EAccSetting.UserName, (Object)value);
	}

	public void setPassword(String value) {
		set(EAccSetting.Password, (Object)value);
	}

	public void setDomain(String value) {
		set(EAccSetting.Domain, (Object)value);
	}

	public void setOutboundProxy(String value) {
		set(EAccSetting.OutProxy, (Object)value);
	}

	public void setAuthorizationName(String value) {
		set(EAccSetting.AuthName, (Object)value);
	}

	public void setVoiceMail(String value) {
		set(EAccSetting.VMNumber, (Object)value);
	}

	public void setGlobalIp(boolean value) {
		set(EAccSetting.GlobalIP, (Object)value);
	}

	public void setGlobalIp3G(boolean value) {
		set(EAccSetting.GlobalIP3G, (Object)value);
	}
	
	public void setSingleRegister(boolean value) {
		set(EAccSetting.SingleReg, (Object)value);
	}

	public void setSipTransport(ESipTransportType type) {
		set(EAccSetting.SipTransport, (Object)type);
	}
	
	public void setEncryptAudio(EEncryptAudio type) {
		set(EAccSetting.EncryptAudio, (Object)type);
	}	

	public void setIncomingCalls(boolean value) {
		set(EAccSetting.AllowIncomingCalls, (Object)value);
	}

	/**
	 * Sets SIP registration interval
	 * @param value
	 */
	public void setSipRegistrationInterval(int value) {
		set(EAccSetting.RegInterval, value);
	}
	
	public void setUseTelUri(boolean value) {
		set(EAccSetting.TelUri, (Object)value);
	}
	
	/**
	 * Sets keepalive interval.
	 * @param value
	 */
	public void setKeepAliveWifi(int value) {
		set(EAccSetting.KeepAliveWifi, value);
	}
	
	/**
	 * Sets keepalive interval.
	 * @param value
	 */
	public void setKeepAlive3G(int value) {
		set(EAccSetting.KeepAlive3G, value);
	}


	/**
	 * Reads the plan's map, creating and storing an empty EnumMap when the conversion yields null,
	 * then adds the element and stores the map again. The final set makes the change land in the
	 * holder whether or not getMap returned the holder's own object.
	 */
	public void setDpMatch1(String sDpMatch) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan1, dialPlanMap);
		}

		// Other elements already in the plan map are kept; only Match is replaced.
		dialPlanMap.put(EDialPlanElem.Match, sDpMatch);
		set(EAccSetting.DialPlan1, dialPlanMap);
	}

	/**
	 * Same read, modify and store sequence as setDpMatch1; every per-plan setter down to plan 8
	 * follows this pattern.
	 */
	public void setDpRemovePrefix1(String sDpRemovePrefix) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan1, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Remove, sDpRemovePrefix);
		set(EAccSetting.DialPlan1, dialPlanMap);
	}

	public void setDpAddPrefix1(String sDpAddPrefix) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan1, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Add, sDpAddPrefix);
		set(EAccSetting.DialPlan1, dialPlanMap);
	}

	public void setDpMatch2(String sDpMatch) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan2, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Match, sDpMatch);
		set(EAccSetting.DialPlan2, dialPlanMap);
	}

	public void setDpRemovePrefix2(String sDpRemovePrefix) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan2, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Remove, sDpRemovePrefix);
		set(EAccSetting.DialPlan2, dialPlanMap);
	}

	public void setDpAddPrefix2(String sDpAddPrefix) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan2, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Add, sDpAddPrefix);
		set(EAccSetting.DialPlan2, dialPlanMap);
	}

	public void setDpMatch3(String sDpMatch) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan3, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Match, sDpMatch);
		set(EAccSetting.DialPlan3, dialPlanMap);
	}

	public void setDpRemovePrefix3(String sDpRemovePrefix) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan3, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Remove, sDpRemovePrefix);
		set(EAccSetting.DialPlan3, dialPlanMap);
	}

	public void setDpAddPrefix3(String sDpAddPrefix) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan3, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Add, sDpAddPrefix);
		set(EAccSetting.DialPlan3, dialPlanMap);
	}

	public void setDpMatch4(String sDpMatch) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan4, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Match, sDpMatch);
		set(EAccSetting.DialPlan4, dialPlanMap);
	}

	public void setDpRemovePrefix4(String sDpRemovePrefix) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan4, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Remove, sDpRemovePrefix);
		set(EAccSetting.DialPlan4, dialPlanMap);
	}

	public void setDpAddPrefix4(String sDpAddPrefix) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan4, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Add, sDpAddPrefix);
		set(EAccSetting.DialPlan4, dialPlanMap);
	}

	public void setDpMatch5(String sDpMatch) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan5, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Match, sDpMatch);
		set(EAccSetting.DialPlan5, dialPlanMap);
	}

	public void setDpRemovePrefix5(String sDpRemovePrefix) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan5, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Remove, sDpRemovePrefix);
		set(EAccSetting.DialPlan5, dialPlanMap);
	}

	public void setDpAddPrefix5(String sDpAddPrefix) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan5, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Add, sDpAddPrefix);
		set(EAccSetting.DialPlan5, dialPlanMap);
	}

	public void setDpMatch6(String sDpMatch) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan6, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Match, sDpMatch);
		set(EAccSetting.DialPlan6, dialPlanMap);
	}

	public void setDpRemovePrefix6(String sDpRemovePrefix) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan6, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Remove, sDpRemovePrefix);
		set(EAccSetting.DialPlan6, dialPlanMap);
	}

	public void setDpAddPrefix6(String sDpAddPrefix) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan6, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Add, sDpAddPrefix);
		set(EAccSetting.DialPlan6, dialPlanMap);
	}

	public void setDpMatch7(String sDpMatch) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan7, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Match, sDpMatch);
		set(EAccSetting.DialPlan7, dialPlanMap);
	}

	public void setDpRemovePrefix7(String sDpRemovePrefix) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan7, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Remove, sDpRemovePrefix);
		set(EAccSetting.DialPlan7, dialPlanMap);
	}

	public void setDpAddPrefix7(String sDpAddPrefix) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan7, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Add, sDpAddPrefix);
		set(EAccSetting.DialPlan7, dialPlanMap);
	}

	public void setDpMatch8(String sDpMatch) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan8, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Match, sDpMatch);
		set(EAccSetting.DialPlan8, dialPlanMap);
	}

	public void setDpRemovePrefix8(String sDpRemovePrefix) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan8, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Remove, sDpRemovePrefix);
		set(EAccSetting.DialPlan8, dialPlanMap);
	}

	public void setDpAddPrefix8(String sDpAddPrefix) {
		Map<EDialPlanElem, String> dialPlanMap = getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class);
		if(dialPlanMap == null) {
			dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan8, dialPlanMap);
		}

		dialPlanMap.put(EDialPlanElem.Add, sDpAddPrefix);
		set(EAccSetting.DialPlan8, dialPlanMap);
	}

	/**
	 * Written through set, so it follows the immutable-setting rule.
	 */
	public void setPhytterPoints(String value) {
		set(EAccSetting.Points, (Object)value);
	}

	public void setIsSms(boolean value) {
		set(EAccSetting.IsSMS, (Object)value);
	}

	public void setIsIMPresence(boolean value) {
		set(EAccSetting.IsIMPresence, (Object)value);
	}

	public void setIsPresenceAgent(boolean value) {
		set(EAccSetting.IsPresenceAgent, (Object)value);
	}

	/**
	 * Sets Xmpp chat priority.
	 * @param value
	 */
	public void setXmppPriority(int value) {
		set(EAccSetting.XmppPriority, value);
	}
	
	/**
	 * Sets Xmpp keepalive interval.
	 * @param value
	 */
	public void setXmppKeepalive(int value) {
		set(EAccSetting.XmppKeepalive, value);
	}
	
	/**
	 * Sets Xmpp device resource identifier
	 * @param value
	 */
	public void setXmppResource(String value) {
		set(EAccSetting.XmppResource, (Object)value);
	}
	
	public void setSessionID(String sessionID) {
	        // Plain field write; the value is not part of the settings map and is lost on clone.
	        mSessionId = sessionID;
	}
	
	public String getSessionID() {
	    return mSessionId;
	}

	/**
	 * Immutable settings get holders and defaults here too, because this path writes the map
	 * directly instead of calling set.
	 */
	private void initialize() {
		for (EAccSetting setting : EAccSetting.values()) {
			// Immutable settings holders are also set to default values.
			SimpleSettingValue<?> sv = (SimpleSettingValue<?>)setting.getType().getInstance(); // Create default value for setting (if provided)
			// Settings without a hardcoded default keep whatever the fresh instance from
			// getInstance starts with.
			if (setting.hasHardcodedDefaultValue()) {
				// Don't know how to help java to get Class<SimpleSettingValue<T>>
				// since Object can be any T, thus assignment should succeed
				((SimpleSettingValue<Object>)sv).assign(setting.getHardcodedDefaultValue());
			}
			// An entry is stored for every enum value, so getSettingValue cannot throw on an
			// account built this way.
			mAccSettings.put(setting, (SimpleSettingValue<Object>)sv);
		}
		
		// Status is derived only after every holder, including Enabled, has been stored.
		if (getBool(EAccSetting.Enabled)) {
			mAccountStatus = EAccountStatus.TryingToRegister;
		} else {
			mAccountStatus = EAccountStatus.Disabled;
		}
	}

	private void initializeFromTemplate(AccTemplate template) {
		for (EAccSetting setting : EAccSetting.values()) {
			// Settings missing from the template get the hardcoded default
			SimpleSettingValue sv;
			// Template values are cloned so that later edits to the account do not reach the
			// template's holders.
			if (template.containsSetting(setting)) {
				sv = (SimpleSettingValue)template.getSettingValue(setting).clone();
			} else {
				// Fallback path identical to initialize, for settings the template does not
				// contain.
				sv = (SimpleSettingValue)setting.getType().getInstance();
				if (setting.hasHardcodedDefaultValue()) {
					((SimpleSettingValue<Object>)sv).assign(setting.getHardcodedDefaultValue());
				}
			}
			mAccSettings.put(setting, sv);
		}
		// The template's Enabled value, or the default, decides the starting status.
		if (getBool(EAccSetting.Enabled)) {
			mAccountStatus = EAccountStatus.TryingToRegister;
		} else {
			mAccountStatus = EAccountStatus.Disabled;
		}
	}
	
	private void initializeFormSettings(Map<EAccSetting, SimpleSettingValue> settings) {
		for (EAccSetting setting : EAccSetting.values()) {
			// Settings missing from the map get the hardcoded default
			SimpleSettingValue sv = settings.get(setting);
			
			// A key mapped to null is treated like a missing key and gets the default.
			if (sv != null) {
				sv = (SimpleSettingValue)sv.clone();
			} else {
				sv = (SimpleSettingValue)setting.getType().getInstance();
				if (setting.hasHardcodedDefaultValue()) {
					((SimpleSettingValue<Object>)sv).assign(setting.getHardcodedDefaultValue());
				}
			}
			
			mAccSettings.put(setting, sv);
		}
		// Same status rule as the other initializers, read after the map is complete.
		if (getBool(EAccSetting.Enabled)) {
			mAccountStatus = EAccountStatus.TryingToRegister;
		} else {
			mAccountStatus = EAccountStatus.Disabled;
		}
	}
	
	public boolean isSeenRegistered() {
		// Read through getBool, so a null converted value would throw on unboxing.
		return getBool(EAccSetting.SeenRegistered);
	}

	/**
	 * Written through set, so an immutable SeenRegistered is logged and not changed.
	 */
	public void setSeenRegistered(boolean b) {
		set(EAccSetting.SeenRegistered, (Object)b);
		
	}

    /**
     * Writes "" to the Add, Match and Remove elements of plans 1 to 8, leaving NumberToTest as it
     * was. Keys stay present with "", so the getters return "" rather than null afterwards.
     */
    public void clearDialPlanRules() {
        // Each call performs its own get, convert and store round trip, which adds up to
        // twenty-four round trips in all.
        setDpAddPrefix1("");
        setDpMatch1("");
        setDpRemovePrefix1("");

        setDpAddPrefix2("");
        setDpMatch2("");
        setDpRemovePrefix2("");

        setDpAddPrefix3("");
        setDpMatch3("");
        setDpRemovePrefix3("");

        setDpAddPrefix4("");
        setDpMatch4("");
        setDpRemovePrefix4("");

        setDpAddPrefix5("");
        setDpMatch5("");
        setDpRemovePrefix5("");

        setDpAddPrefix6("");
        setDpMatch6("");
        setDpRemovePrefix6("");

        setDpAddPrefix7("");
        setDpMatch7("");
        setDpRemovePrefix7("");

        setDpAddPrefix8("");
        setDpMatch8("");
        setDpRemovePrefix8("");
    }
}
