/*
 * Enumerates the per-account settings, pairing each with the SettingType its value has and a flag
 * that marks it immutable. Id and Nickname are the only constants built with the two-argument
 * constructor and true; every other constant goes through the one-argument path, which passes
 * false. The default lookups give false and null for every constant, so callers must take account
 * defaults from elsewhere. The accessors mirror the ones on ESetting, but there is no group or
 * persister here.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.types.SettingType;

/**
 * Every account setting with its (simple) value type. Defaults come from the account templates in
 * branding; Id and Nickname are given by the accounts controller and can't be set through Account.
 */
public enum EAccSetting {
	/**
	 * Nothing in AppFeaturesManager gates this account flag, because its dependency table holds
	 * only global ESetting keys such as IMAPSyncEnabled.
	 */
	AccountIMAPSyncEnabled(SettingType.Boolean()),
	AccountName(SettingType.String()),
	Allow3gCallAcc(SettingType.Boolean()),
	AllowIncomingCalls(SettingType.Boolean()),
	AllowVoipCallsAcc(SettingType.Boolean()),
	AuthName(SettingType.String()),
	BwPassword(SettingType.String()),
	BwUserName(SettingType.String()),
	/**
	 * An enum-typed setting holds a constant of the given enum class, here ECallDispositionMode
	 * from the branding package.
	 */
	CallDisposition(SettingType.Enum(ECallDispositionMode.class)),
	CallNumberDisplayBlocking(SettingType.Boolean()),
	/**
	 * CdDialPlan1 to CdDialPlan8 and DialPlan1 to DialPlan8 all have the same type: an array of
	 * pairs whose key is an EDialPlanElem constant and whose value is a string.
	 */
	CdDialPlan1(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String()))),
	CdDialPlan2(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String()))),
	CdDialPlan3(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String()))),
	CdDialPlan4(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String()))),
	CdDialPlan5(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String()))),
	CdDialPlan6(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String()))),
	CdDialPlan7(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String()))),
	CdDialPlan8(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String()))),
	ChairpersonPIN(SettingType.String()),
	ConnReuse(SettingType.Boolean()),
	DialPlan1(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String()))),
	DialPlan2(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String()))),
	DialPlan3(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String()))),
	DialPlan4(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String()))),
	DialPlan5(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String()))),
	DialPlan6(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String()))),
	DialPlan7(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String()))),
	DialPlan8(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String()))),
	DisplayName(SettingType.String()),
	Domain(SettingType.String()),
	/**
	 * Enabled and EnabledBefore are two separate boolean values; nothing in this enum derives one
	 * from the other.
	 */
	Enabled(SettingType.Boolean()),
	EnabledBefore(SettingType.Boolean()),
	EnableIMS(SettingType.Boolean()),
	/**
	 * EncryptAudio, SipTransport, TemplateType and Type are, like CallDisposition, restricted to
	 * constants of their branding enum classes.
	 */
	EncryptAudio(SettingType.Enum(EEncryptAudio.class)),
	GenbandAccDisableChangeMyStatus(SettingType.Boolean()),
	GenbandAccEnableCallGrabber(SettingType.Boolean()),
	GenbandAccEnablePersonalAddressBook(SettingType.Boolean()),
	GenbandAccEnablePresenceWatcher(SettingType.Boolean()),
	GenbandAccEnablePushToCell(SettingType.Boolean()),
	GenbandAccGrabberCSNumber(SettingType.String()),
	GenbandAccGrabCallEnabled(SettingType.Boolean()),
	GenbandAccGrabCallSipUri(SettingType.String()),
	GenbandAccIgnoreSopiCertVerify(SettingType.Boolean()),
	GenbandAccMaxSubscribers(SettingType.Integer()),
	GenbandAccMeetMeConferenceSipUri(SettingType.String()),
	GenbandAccSopiServer(SettingType.String()),
	GenbandMobileDataCallingMode(SettingType.Integer()),
	GenbandPresenceListUri(SettingType.String()),
	GenbandPresenceMode(SettingType.Integer()),
	GlobalIP(SettingType.Boolean()),
	GlobalIP3G(SettingType.Boolean()),
	HandOffNumber(SettingType.String()),
	/**
	 * Built with immutable true, so isImmutable reports Id as not changeable; its value type is
	 * integer.
	 */
	Id(SettingType.Integer(), true),
	IsIMPresence(SettingType.Boolean()),
	IsPresenceAgent(SettingType.Boolean()),
	IsSMS(SettingType.Boolean()),
	/**
	 * KeepAlive3G and KeepAliveWifi, like RegInterval and RegIntervalMobile, are plain integers;
	 * this enum fixes no unit or range for them.
	 */
	KeepAlive3G(SettingType.Integer()),
	KeepAliveWifi(SettingType.Integer()),
	MediaIce(SettingType.Boolean()),
	MediaIce3G(SettingType.Boolean()),
	MediaPrivateIP(SettingType.Boolean()),
	MediaPrivateIP3G(SettingType.Boolean()),
	/**
	 * The other constant built with immutable true; together with Id it is the only account
	 * setting that isImmutable reports as fixed.
	 */
	Nickname(SettingType.String(), true),
	OutProxy(SettingType.String()),
	Password(SettingType.String()),
	Points(SettingType.String()),
	RegInterval(SettingType.Integer()),
	RegIntervalMobile(SettingType.Integer()),
	SeenRegistered(SettingType.Boolean()),
	SingleReg(SettingType.Boolean()),
	SipTransport(SettingType.Enum(ESipTransportType.class)),
	SplitSMS(SettingType.Boolean()),
	TelUri(SettingType.Boolean()),
	TemplateType(SettingType.Enum(EAccTemplateType.class)),
	Type(SettingType.Enum(EAccountType.class)),
	UsePushNotifications(SettingType.Boolean()),
	UserName(SettingType.String()),
	VMNumber(SettingType.String()),
	XmppKeepalive(SettingType.Integer()),
	XmppKeepAliveUsePing(SettingType.Boolean()),
	XmppPriority(SettingType.Integer()),
	XmppResource(SettingType.String());

	/**
	 * Final and set once in the constructor, so a constant's value type never changes at run time.
	 */
	private final SettingType mType;
	/**
	 * False for all constants except Id and Nickname.
	 */
	private final boolean mImmutable;

	/**
	 * Delegates with immutable false, so a new constant is mutable unless it passes the flag
	 * explicitly.
	 */
	private EAccSetting(SettingType type) {
		this(type, false);
	}

	private EAccSetting(SettingType type, boolean immutable) {
		mType = type;
		mImmutable = immutable;
	}

	/**
	 * Returns the enum constant's own name, so renaming a constant changes the string that callers
	 * see.
	 */
	public String getName() {
		return name();
	}

	public SettingType getType() {
		return mType;
	}

	public boolean isImmutable() {
		return mImmutable;
	}

	/**
	 * Account settings take their defaults from the account templates only.
	 */
	public boolean hasHardcodedDefaultValue() {
		return false;
	}

	/**
	 * Always null, which matches hasHardcodedDefaultValue returning false for every constant.
	 */
	public Object getHardcodedDefaultValue() {
		return null;
	}
}
