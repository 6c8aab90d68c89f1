/*
 * Defines every global setting as an enum constant that carries its value type and the group it is
 * reported under. The enum also answers how the setting is named, stored and defaulted. Its
 * persister is the same DefaultPersister for every constant. Its persist name is the constant's
 * name(), so the identifier itself is the storage key. Its hardcoded-default answers are fixed, so
 * no constant provides one. A static initializer registers the account type while the enum is
 * being loaded. Feature* booleans here are the switches that AppFeaturesManager ties to dependent
 * settings, and the declaration order fixes the ordinals its EnumMap iterates by.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.common.controller.settings.branding.ENativeCallInterruption;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.settings.persister.ISettingsPersister;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.types.SettingType;

/**
 * Every global setting with its value type and group. Default values come from the branding files
 * (res/raw generic, branding, subbranding); values are persisted under the setting's name.
 */
public enum ESetting {
	/**
	 * The value is a list of containers, one per account. The static block below registers the
	 * account type so that these containers can be read back.
	 */
	Accounts(SettingType.List(SettingType.Container()), ESettingGroup.OtherSettings),
	/**
	 * A list of account templates, each of the AccTemplate value type; it is in the OtherSettings
	 * group like most bookkeeping values.
	 */
	AccountTemplates(SettingType.List(SettingType.AccTemplate()), ESettingGroup.OtherSettings),
	/**
	 * An integer revision kept apart from SettingsRevision further down; nothing in this enum
	 * links the two numbers.
	 */
	AccSettingsRevision(SettingType.Integer(), ESettingGroup.OtherSettings),
	AECMode(SettingType.Integer(), ESettingGroup.MediaSettings),
	/**
	 * These global booleans are distinct from the account-level Allow3gCallAcc and
	 * AllowVoipCallsAcc in EAccSetting; each enum keys its own values.
	 */
	Allow3gCall(SettingType.Boolean(), ESettingGroup.CallSettings),
	AllowVoipCalls(SettingType.Boolean(), ESettingGroup.CallSettings),
	AMRWBCell(SettingType.Boolean(), ESettingGroup.MediaSettings),
	AMRWBWifi(SettingType.Boolean(), ESettingGroup.MediaSettings),
	AudioApiType(SettingType.Integer(), ESettingGroup.MediaSettings),
	/**
	 * There are three integer gain levels, one each for Bluetooth, headphone and main audio;
	 * MicrophoneGain and SpeakerGain below are floats instead.
	 */
	AudioGainBluetooth(SettingType.Integer(), ESettingGroup.MediaSettings),
	AudioGainHeadphone(SettingType.Integer(), ESettingGroup.MediaSettings),
	AudioGainMain(SettingType.Integer(), ESettingGroup.MediaSettings),
	AutoGainControl(SettingType.Boolean(), ESettingGroup.MediaSettings),
	/**
	 * The first dependent key AppFeaturesManager visits, because EnumMap follows ordinal order and
	 * this is the lowest-declared key in its table; it is gated by FeatureCallRecording.
	 */
	AutoRecordCalls(SettingType.Boolean(), ESettingGroup.CallSettings),
	BaseLicenseBrand(SettingType.String(), ESettingGroup.OtherSettings),
	BaseLicensePurchaseLink(SettingType.String(), ESettingGroup.OtherSettings),
	/**
	 * Holds a constant of EBatterySaverMode; this is an enum value rather than a boolean switch.
	 */
	BatterySaver(SettingType.Enum(EBatterySaverMode.class), ESettingGroup.OtherSettings),
	BillingPurchasedItems(SettingType.String(), ESettingGroup.OtherSettings),
	/**
	 * An array of pairs that maps a billing notification type, an enum nested in
	 * BillingNotification, to a boolean per type.
	 */
	BillingSuppressedNotifications(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(BillingNotification.EBillingNotificationType.class), SettingType.Boolean())), ESettingGroup.OtherSettings),
	BroadWorksAccountId(SettingType.String(), ESettingGroup.OtherSettings),
	BroadWorksEnterpriseCallLog(SettingType.Boolean(), ESettingGroup.OtherSettings),
	BroadWorksXsiPassword(SettingType.String(), ESettingGroup.OtherSettings),
	BroadWorksXsiServer(SettingType.String(), ESettingGroup.OtherSettings),
	BroadWorksXsiUsername(SettingType.String(), ESettingGroup.OtherSettings),
	BuildRevision(SettingType.String(), ESettingGroup.OtherSettings),
	CallBackUrl(SettingType.String(), ESettingGroup.CallSettings),
	CallIntercept(SettingType.Enum(EInterceptType.class), ESettingGroup.CallSettings),
	/**
	 * A second setting gated by FeatureCallRecording: when that feature is false, both this and
	 * AutoRecordCalls are forced off in the same sweep.
	 */
	CallRecordingEnabled(SettingType.Boolean(), ESettingGroup.CallSettings),
	CarrierPortalUrl(SettingType.String(), ESettingGroup.OtherSettings),
	CheckDeviceType(SettingType.Boolean(), ESettingGroup.OtherSettings),
	ChromecastLoacalIp(SettingType.String(), ESettingGroup.OtherSettings),
	ChromecastRemoteIp(SettingType.String(), ESettingGroup.OtherSettings),
	/**
	 * An array of pairs from an ECodecType constant to an integer priority; the Cell and Wifi
	 * variants hold separate lists with the same shape.
	 */
	CodecPrioritiesCell(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ECodecType.class), SettingType.Integer())), ESettingGroup.MediaSettings),
	CodecPrioritiesWifi(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ECodecType.class), SettingType.Integer())), ESettingGroup.MediaSettings),
	/**
	 * Every Color* constant is a string in ColorSettings, so an observer of that group sees
	 * exactly these settings.
	 */
	ColorAuxNavBar(SettingType.String(), ESettingGroup.ColorSettings),
	ColorBrandDefault(SettingType.String(), ESettingGroup.ColorSettings),
	ColorBrandTint(SettingType.String(), ESettingGroup.ColorSettings),
	ColorCallBackground(SettingType.String(), ESettingGroup.ColorSettings),
	ColorCallKeypadBackground(SettingType.String(), ESettingGroup.ColorSettings),
	ColorCallText(SettingType.String(), ESettingGroup.ColorSettings),
	ColorFilterBar(SettingType.String(), ESettingGroup.ColorSettings),
	ColorNavBar(SettingType.String(), ESettingGroup.ColorSettings),
	ColorPhoneBackground(SettingType.String(), ESettingGroup.ColorSettings),
	ColorPhoneBackgroundDividers(SettingType.String(), ESettingGroup.ColorSettings),
	ColorPhoneBackgroundExt(SettingType.String(), ESettingGroup.ColorSettings),
	ColorPhoneCall(SettingType.String(), ESettingGroup.ColorSettings),
	ColorPhoneNumberBackground(SettingType.String(), ESettingGroup.ColorSettings),
	ColorPhoneNumberText(SettingType.String(), ESettingGroup.ColorSettings),
	ColorPhoneSelection(SettingType.String(), ESettingGroup.ColorSettings),
	ColorPhoneText(SettingType.String(), ESettingGroup.ColorSettings),
	ColorSearchBar(SettingType.String(), ESettingGroup.ColorSettings),
	ColorSegControl(SettingType.String(), ESettingGroup.ColorSettings),
	ColorSelection(SettingType.String(), ESettingGroup.ColorSettings),
	ColorTabBar(SettingType.String(), ESettingGroup.ColorSettings),
	/**
	 * ContactDisplayOrder and ContactSortOrder are integers, so the allowed values are not
	 * restricted by the type the way enum-typed settings are.
	 */
	ContactDisplayOrder(SettingType.Integer(), ESettingGroup.OtherSettings),
	ContactSortOrder(SettingType.Integer(), ESettingGroup.OtherSettings),
	CpLicenseServerUrl(SettingType.String(), ESettingGroup.OtherSettings),
	CustomPostAuthBaseURL(SettingType.String(), ESettingGroup.OtherSettings),
	CustomPostAuthPathToPOST(SettingType.String(), ESettingGroup.OtherSettings),
	/**
	 * Gated by FeatureCustomPrefixCalling, and both are in CallSettings, so a CallSettings
	 * observer sees the feature and its dependent change together.
	 */
	CustomPrefixCallingEnabled(SettingType.Boolean(), ESettingGroup.CallSettings),
	DefaultCameraFront(SettingType.Boolean(), ESettingGroup.VideoSettings),
	/**
	 * DnsServer1 to DnsServer4 are four separate strings in SipSettings rather than one list
	 * value.
	 */
	DnsServer1(SettingType.String(), ESettingGroup.SipSettings),
	DnsServer2(SettingType.String(), ESettingGroup.SipSettings),
	DnsServer3(SettingType.String(), ESettingGroup.SipSettings),
	DnsServer4(SettingType.String(), ESettingGroup.SipSettings),
	/**
	 * Although it is a DNS switch, DnsSrv is grouped under TravStrategySettings, not SipSettings,
	 * so it notifies observers of that group.
	 */
	DnsSrv(SettingType.Boolean(), ESettingGroup.TravStrategySettings),
	EchoCancellation(SettingType.Boolean(), ESettingGroup.MediaSettings),
	ECTailLen(SettingType.Integer(), ESettingGroup.MediaSettings),
	/**
	 * A list of strings, unlike the key/value arrays used elsewhere.
	 */
	EmergencyNumbers(SettingType.List(SettingType.String()), ESettingGroup.CallSettings),
	EmergencyNumbersFiltering(SettingType.Boolean(), ESettingGroup.CallSettings),
	EnableContactOrderButtons(SettingType.Boolean(), ESettingGroup.OtherSettings),
	EulaAccepted(SettingType.Boolean(), ESettingGroup.OtherSettings),
	EulaAcceptedDuringOnboarding(SettingType.Boolean(), ESettingGroup.OtherSettings),
	EulaDontShow(SettingType.Boolean(), ESettingGroup.OtherSettings),
	EulaInWebView(SettingType.Boolean(), ESettingGroup.OtherSettings),
	EulaShowAfterLogin(SettingType.Boolean(), ESettingGroup.OtherSettings),
	/**
	 * Feature* constants are plain booleans spread over several groups; only the ones in
	 * AppFeaturesManager's table force other settings off.
	 */
	FeatureAnalytics(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureAutoBuyBW(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureAutoBuyImps(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureBrandedSipErrors(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureBroadWorks(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureCallBack(SettingType.Boolean(), ESettingGroup.CallSettings),
	FeatureCallRecording(SettingType.Boolean(), ESettingGroup.CallSettings),
	FeatureChromecast(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureClearPasswordOnProvLogout(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureConfirmDialing(SettingType.Boolean(), ESettingGroup.CallSettings),
	FeatureCustomPrefixCalling(SettingType.Boolean(), ESettingGroup.CallSettings),
	FeatureDisableMyStatusNote(SettingType.Boolean(), ESettingGroup.MessagingSettings),
	FeatureDisableStatusChange(SettingType.Boolean(), ESettingGroup.MessagingSettings),
	FeatureFacebook(SettingType.Boolean(), ESettingGroup.OtherSettings),
	/**
	 * FeatureGenband and FeatureLdap both sit in GenbandData with the Ldap* settings; only
	 * FeatureLdap gates anything, namely LdapEnabled.
	 */
	FeatureGenband(SettingType.Boolean(), ESettingGroup.GenbandData),
	FeatureHideGenericAcc(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureHideXmppAcc(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureHldCallOnlyWhenNativeCncted(SettingType.Boolean(), ESettingGroup.CallSettings),
	FeatureHockeyApp(SettingType.Boolean(), ESettingGroup.OtherSettings),
	/**
	 * FeatureIMAPSync gates IMAPSyncEnabled. FeatureImIMAPSync, on the next line, is not in the
	 * dependency table.
	 */
	FeatureIMAPSync(SettingType.Boolean(), ESettingGroup.IMAPSyncSettings),
	FeatureImIMAPSync(SettingType.Boolean(), ESettingGroup.IMAPSyncSettings),
	/**
	 * Gates two settings, ImPresence and Sms. Both share its MessagingSettings group, so turning
	 * it off can force two dependents off at once.
	 */
	FeatureImps(SettingType.Boolean(), ESettingGroup.MessagingSettings),
	FeatureItsp(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureLdap(SettingType.Boolean(), ESettingGroup.GenbandData),
	FeaturePassivePresence(SettingType.Boolean(), ESettingGroup.MessagingSettings),
	FeaturePhoneNumberFormatting(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureProvisioning(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureProvisioningLoginOptions(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureProvisioningOnce(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeaturePush(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureRemoteDebug(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureRogersCallManagement(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureRogersE911Address(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureRogersNabSync(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureRogersSmsSync(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureShowGenericAccLast(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureSocialMediaShare(SettingType.Boolean(), ESettingGroup.OtherSettings),
	FeatureTabsOnBottom(SettingType.Boolean(), ESettingGroup.OtherSettings),
	/**
	 * Gates UseTsm, but this feature is in OtherSettings while UseTsm is in SipSettings. An
	 * observer of only one of those groups sees just half of a forced change.
	 */
	FeatureTsmTunnel(SettingType.Boolean(), ESettingGroup.OtherSettings),
	/**
	 * Gates VideoEnabled; both are in VideoSettings.
	 */
	FeatureVideo(SettingType.Boolean(), ESettingGroup.VideoSettings),
	G711aCell(SettingType.Boolean(), ESettingGroup.MediaSettings),
	G711aWifi(SettingType.Boolean(), ESettingGroup.MediaSettings),
	G711uCell(SettingType.Boolean(), ESettingGroup.MediaSettings),
	G711uWifi(SettingType.Boolean(), ESettingGroup.MediaSettings),
	G722Cell(SettingType.Boolean(), ESettingGroup.MediaSettings),
	G722Wifi(SettingType.Boolean(), ESettingGroup.MediaSettings),
	G729Cell(SettingType.Boolean(), ESettingGroup.MediaSettings),
	G729LicenseBrand(SettingType.String(), ESettingGroup.OtherSettings),
	G729LicensePurchaseLink(SettingType.String(), ESettingGroup.OtherSettings),
	G729Wifi(SettingType.Boolean(), ESettingGroup.MediaSettings),
	GcmAppVersion(SettingType.Integer(), ESettingGroup.OtherSettings),
	GcmRegistrationId(SettingType.String(), ESettingGroup.OtherSettings),
	GrabCallEnabled(SettingType.Boolean(), ESettingGroup.CallSettings),
	GrabCallPrompt(SettingType.Boolean(), ESettingGroup.CallSettings),
	GrabCallRequireNativeCall(SettingType.Boolean(), ESettingGroup.CallSettings),
	GrabCallSipUri(SettingType.String(), ESettingGroup.CallSettings),
	GSMCell(SettingType.Boolean(), ESettingGroup.MediaSettings),
	GSMWifi(SettingType.Boolean(), ESettingGroup.MediaSettings),
	/**
	 * The only setting of the Visibilities value type.
	 */
	GuiVisibilities(SettingType.Visibilities(), ESettingGroup.OtherSettings),
	H264Cell(SettingType.Boolean(), ESettingGroup.VideoSettings),
	H264Wifi(SettingType.Boolean(), ESettingGroup.VideoSettings),
	HaveSoftphoneType(SettingType.Boolean(), ESettingGroup.OtherSettings),
	HockeyAppPublicId(SettingType.String(), ESettingGroup.OtherSettings),
	HtmlEula(SettingType.Boolean(), ESettingGroup.OtherSettings),
	HttpUserAgent(SettingType.String(), ESettingGroup.OtherSettings),
	ILBCCell(SettingType.Boolean(), ESettingGroup.MediaSettings),
	ILBCWifi(SettingType.Boolean(), ESettingGroup.MediaSettings),
	/**
	 * Gated by FeatureIMAPSync. The host, mailbox and password strings that follow are not in the
	 * table and keep their values when the feature is off.
	 */
	IMAPSyncEnabled(SettingType.Boolean(), ESettingGroup.IMAPSyncSettings),
	IMAPSyncHost(SettingType.String(), ESettingGroup.IMAPSyncSettings),
	IMAPSyncMailbox(SettingType.String(), ESettingGroup.IMAPSyncSettings),
	IMAPSyncPassword(SettingType.String(), ESettingGroup.IMAPSyncSettings),
	ImFocusTab(SettingType.Boolean(), ESettingGroup.MessagingSettings),
	/**
	 * Gated by FeatureImps, whereas ImPresenceData on the next line is a string that no feature
	 * forces.
	 */
	ImPresence(SettingType.Boolean(), ESettingGroup.MessagingSettings),
	ImPresenceData(SettingType.String(), ESettingGroup.MessagingSettings),
	IncludeSystemDefalutDns(SettingType.Boolean(), ESettingGroup.SipSettings),
	ItspServerUrl(SettingType.String(), ESettingGroup.OtherSettings),
	KeepaliveMode(SettingType.Integer(), ESettingGroup.SipSettings),
	KeepAliveTcp(SettingType.Integer(), ESettingGroup.SipSettings),
	KeepAliveTls(SettingType.Integer(), ESettingGroup.SipSettings),
	LastUser(SettingType.String(), ESettingGroup.OtherSettings),
	/**
	 * Gated by FeatureLdap. The other Ldap* strings are left unchanged when the feature is off.
	 */
	LdapEnabled(SettingType.Boolean(), ESettingGroup.GenbandData),
	LdapPassword(SettingType.String(), ESettingGroup.GenbandData),
	LdapSearchBase(SettingType.String(), ESettingGroup.GenbandData),
	LdapServer(SettingType.String(), ESettingGroup.GenbandData),
	LdapUserName(SettingType.String(), ESettingGroup.GenbandData),
	LowLatencyControl(SettingType.Boolean(), ESettingGroup.MediaSettings),
	LtsDemoKey(SettingType.String(), ESettingGroup.OtherSettings),
	LtsProductionKey(SettingType.String(), ESettingGroup.OtherSettings),
	MarketLicenseFailures(SettingType.Integer(), ESettingGroup.OtherSettings),
	MarketLicenseFailuresRecheckInterval(SettingType.Integer(), ESettingGroup.OtherSettings),
	MarketLicenseFailuresTreshold(SettingType.Integer(), ESettingGroup.OtherSettings),
	/**
	 * Integer caps, one for SIP and one for XMPP accounts; the Accounts list type itself places no
	 * limit on its length.
	 */
	MaxSipAccounts(SettingType.Integer(), ESettingGroup.OtherSettings),
	MaxXmppAccounts(SettingType.Integer(), ESettingGroup.OtherSettings),
	/**
	 * One of only two float settings, the other being SpeakerGain; every other gain value is an
	 * integer.
	 */
	MicrophoneGain(SettingType.Float(), ESettingGroup.MediaSettings),
	MsgDelErrorDisplayTime(SettingType.Integer(), ESettingGroup.MessagingSettings),
	MultipleImSessionSave(SettingType.Boolean(), ESettingGroup.MessagingSettings),
	NabSyncAllowWifiOnly(SettingType.Boolean(), ESettingGroup.OtherSettings),
	NabSyncServerUrl(SettingType.String(), ESettingGroup.OtherSettings),
	NativeCallInterruption(SettingType.Enum(ENativeCallInterruption.class), ESettingGroup.CallSettings),
	NetworkOperatorNumericName(SettingType.String(), ESettingGroup.OtherSettings),
	/**
	 * A single ETravStrategy constant chooses the strategy, while the four TravStrategy* arrays
	 * below hold per-element booleans.
	 */
	NetworkTravStrategy(SettingType.Enum(ETravStrategy.class), ESettingGroup.TravStrategySettings),
	NoiseReduction(SettingType.Boolean(), ESettingGroup.MediaSettings),
	NoiseReductionOut(SettingType.Boolean(), ESettingGroup.MediaSettings),
	NotificationsActiveCallEnabled(SettingType.Boolean(), ESettingGroup.OtherSettings),
	NotificationsEnabled(SettingType.Boolean(), ESettingGroup.OtherSettings),
	NotificationsIMEnabled(SettingType.Boolean(), ESettingGroup.MessagingSettings),
	NotificationsMissedCallEnabled(SettingType.Boolean(), ESettingGroup.OtherSettings),
	NotificationsSMSEnabled(SettingType.Boolean(), ESettingGroup.MessagingSettings),
	NotificationsVoicemailEnabled(SettingType.Boolean(), ESettingGroup.OtherSettings),
	OnboardingDelaySeconds(SettingType.Integer(), ESettingGroup.OtherSettings),
	OPUSFBCell(SettingType.Boolean(), ESettingGroup.MediaSettings),
	OPUSFBWifi(SettingType.Boolean(), ESettingGroup.MediaSettings),
	PacketTime(SettingType.Integer(), ESettingGroup.MediaSettings),
	PlayMusicOnHold(SettingType.Boolean(), ESettingGroup.CallSettings),
	ProvisioningPassword(SettingType.String(), ESettingGroup.OtherSettings),
	ProvisioningServerUrl(SettingType.String(), ESettingGroup.OtherSettings),
	ProvisioningSPID(SettingType.String(), ESettingGroup.OtherSettings),
	ProvisioningUsername(SettingType.String(), ESettingGroup.OtherSettings),
	PublicKey(SettingType.String(), ESettingGroup.OtherSettings),
	PushGcmApiKey(SettingType.String(), ESettingGroup.OtherSettings),
	PushGcmProjectId(SettingType.String(), ESettingGroup.OtherSettings),
	PushRegistered(SettingType.Boolean(), ESettingGroup.OtherSettings),
	PushServerUrl(SettingType.String(), ESettingGroup.OtherSettings),
	Qos(SettingType.Boolean(), ESettingGroup.SipSettings),
	QosRtpDscpValue(SettingType.Integer(), ESettingGroup.SipSettings),
	QosSipDscpValue(SettingType.Integer(), ESettingGroup.SipSettings),
	RemoteDebugAuthPassword(SettingType.String(), ESettingGroup.OtherSettings),
	RemoteDebugAuthTimeout(SettingType.Integer(), ESettingGroup.OtherSettings),
	RemoteDebugAuthUrl(SettingType.String(), ESettingGroup.OtherSettings),
	RemoteDebugAuthUser(SettingType.String(), ESettingGroup.OtherSettings),
	RemoteDebugUrl(SettingType.String(), ESettingGroup.OtherSettings),
	RingbackTone(SettingType.Boolean(), ESettingGroup.MediaSettings),
	RTPPortStart(SettingType.Integer(), ESettingGroup.MediaSettings),
	SendLandscape(SettingType.Boolean(), ESettingGroup.VideoSettings),
	SendLogServerUrl(SettingType.String(), ESettingGroup.OtherSettings),
	/**
	 * The global counterpart of AccSettingsRevision; both are plain integers.
	 */
	SettingsRevision(SettingType.Integer(), ESettingGroup.OtherSettings),
	ShowAudioMeters(SettingType.Boolean(), ESettingGroup.MediaSettings),
	ShowDlgOnceAfterProvLoggedin(SettingType.Boolean(), ESettingGroup.OtherSettings),
	ShowDlgPopUp(SettingType.Boolean(), ESettingGroup.OtherSettings),
	ShowLogOutOnSettingsAndSystemMenu(SettingType.Boolean(), ESettingGroup.OtherSettings),
	ShowProvisioningLoginOptionsDialog(SettingType.Boolean(), ESettingGroup.OtherSettings),
	ShowRegIssueAlert(SettingType.Boolean(), ESettingGroup.OtherSettings),
	ShowUriDomain(SettingType.Boolean(), ESettingGroup.CallSettings),
	ShowUrlHandlerOptions(SettingType.Boolean(), ESettingGroup.OtherSettings),
	SILKHDCell(SettingType.Boolean(), ESettingGroup.MediaSettings),
	SILKHDWifi(SettingType.Boolean(), ESettingGroup.MediaSettings),
	SILKNBCell(SettingType.Boolean(), ESettingGroup.MediaSettings),
	SILKNBWifi(SettingType.Boolean(), ESettingGroup.MediaSettings),
	SILKWBCell(SettingType.Boolean(), ESettingGroup.MediaSettings),
	SILKWBWifi(SettingType.Boolean(), ESettingGroup.MediaSettings),
	SipErrMsgOnMsgDeliveryFailure(SettingType.Boolean(), ESettingGroup.MessagingSettings),
	SipFailoverAdditionalRandomDelay(SettingType.Integer(), ESettingGroup.SipSettings),
	SipFailoverMinDelay(SettingType.Integer(), ESettingGroup.SipSettings),
	SipT1Timeout(SettingType.Integer(), ESettingGroup.SipSettings),
	SipT2Timeout(SettingType.Integer(), ESettingGroup.SipSettings),
	SipT4Timeout(SettingType.Integer(), ESettingGroup.SipSettings),
	SipTCPConnectTimeout(SettingType.Integer(), ESettingGroup.SipSettings),
	SipTDTimeout(SettingType.Integer(), ESettingGroup.SipSettings),
	SipTransactionTimeout(SettingType.Integer(), ESettingGroup.SipSettings),
	SipUserAgent(SettingType.String(), ESettingGroup.SipSettings),
	SipUserAgentPrefix(SettingType.String(), ESettingGroup.SipSettings),
	/**
	 * The second dependent of FeatureImps. It comes after ImPresence in ordinal order, so the
	 * sweep visits it later.
	 */
	Sms(SettingType.Boolean(), ESettingGroup.MessagingSettings),
	SmsSyncUrl(SettingType.String(), ESettingGroup.OtherSettings),
	SpeakerGain(SettingType.Float(), ESettingGroup.MediaSettings),
	StrictSdpPort(SettingType.Boolean(), ESettingGroup.SipSettings),
	StunSrv(SettingType.String(), ESettingGroup.SipSettings),
	/**
	 * The only setting of type Long; every other whole-number setting is Integer.
	 */
	TimeStamp(SettingType.Long(), ESettingGroup.OtherSettings),
	/**
	 * TravStrategyApp, Server, Tsm and User share one type: an array of pairs from an
	 * ETravStrategyElem constant to a boolean.
	 */
	TravStrategyApp(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ETravStrategyElem.class), SettingType.Boolean())), ESettingGroup.TravStrategySettings),
	TravStrategyServer(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ETravStrategyElem.class), SettingType.Boolean())), ESettingGroup.TravStrategySettings),
	TravStrategyTsm(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ETravStrategyElem.class), SettingType.Boolean())), ESettingGroup.TravStrategySettings),
	TravStrategyUser(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ETravStrategyElem.class), SettingType.Boolean())), ESettingGroup.TravStrategySettings),
	TrialDays(SettingType.String(), ESettingGroup.OtherSettings),
	TscfMediaRedundancyFactor(SettingType.Integer(), ESettingGroup.SipSettings),
	TscfMediaTransport(SettingType.Integer(), ESettingGroup.SipSettings),
	TscfMediaUseBalancing(SettingType.Boolean(), ESettingGroup.SipSettings),
	TscfUseNagle(SettingType.Boolean(), ESettingGroup.SipSettings),
	TsmSrv(SettingType.String(), ESettingGroup.SipSettings),
	TsmTransport(SettingType.Integer(), ESettingGroup.SipSettings),
	UseBluetooth(SettingType.Boolean(), ESettingGroup.MediaSettings),
	UseDestinationIpAffinity(SettingType.Boolean(), ESettingGroup.SipSettings),
	UseHashInUri(SettingType.Boolean(), ESettingGroup.SipSettings),
	UseLEDNotifications(SettingType.Boolean(), ESettingGroup.OtherSettings),
	UsePhoneticSorting(SettingType.Boolean(), ESettingGroup.OtherSettings),
	UsePrack(SettingType.Boolean(), ESettingGroup.SipSettings),
	UseRport(SettingType.Boolean(), ESettingGroup.SipSettings),
	UseStun(SettingType.Boolean(), ESettingGroup.TravStrategySettings),
	UseStun3G(SettingType.Boolean(), ESettingGroup.TravStrategySettings),
	/**
	 * Gated by FeatureTsmTunnel, and it is the eighth of the nine dependent keys in ordinal order.
	 */
	UseTsm(SettingType.Boolean(), ESettingGroup.SipSettings),
	UseVpn(SettingType.Boolean(), ESettingGroup.SipSettings),
	Vad(SettingType.Boolean(), ESettingGroup.MediaSettings),
	VariableBitrate(SettingType.Boolean(), ESettingGroup.MediaSettings),
	VerifyHttpsCert(SettingType.Boolean(), ESettingGroup.OtherSettings),
	VerifyTlsCert(SettingType.Boolean(), ESettingGroup.SipSettings),
	VideoCodecPrioritiesCell(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ECodecType.class), SettingType.Integer())), ESettingGroup.VideoSettings),
	VideoCodecPrioritiesWifi(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ECodecType.class), SettingType.Integer())), ESettingGroup.VideoSettings),
	/**
	 * The last dependent key the EnumMap sweep reaches; it is gated by FeatureVideo.
	 */
	VideoEnabled(SettingType.Boolean(), ESettingGroup.VideoSettings),
	VideoQualityLevel(SettingType.Enum(EVideoQualityLevel.class), ESettingGroup.VideoSettings),
	VP8Cell(SettingType.Boolean(), ESettingGroup.VideoSettings),
	/**
	 * The final constant. Because ordinals follow declaration order, inserting a constant earlier
	 * shifts every later ordinal and the EnumMap visiting order, while appending here shifts none.
	 */
	VP8Wifi(SettingType.Boolean(), ESettingGroup.VideoSettings);

	static {
		// Accounts are held in containers, which look their value type up by id when they are
		// read back: register the account type before any setting is read.
		SettingType.Account();
	}

	/**
	 * Set once per constant and final, so a setting's value type cannot change after the enum is
	 * loaded.
	 */
	private final SettingType mType;
	/**
	 * Every constant names a group; there is no default group and no constant without one.
	 */
	private final ESettingGroup mGroup;

	private ESetting(SettingType type, ESettingGroup group) {
		mType = type;
		mGroup = group;
	}

	/**
	 * Returns the same string as getPersistName, since both use name().
	 */
	public String getName() {
		return name();
	}

	public SettingType getType() {
		return mType;
	}

	/**
	 * Observers that subscribe by group are notified through this value, so moving a constant to
	 * another group changes who sees its changes.
	 */
	public ESettingGroup getGroup() {
		return mGroup;
	}

	/**
	 * name() serves as the storage key, so renaming a constant changes the key its value is stored
	 * under.
	 */
	public String getPersistName() {
		return name();
	}

	/**
	 * No constant overrides this method, so every global setting goes through the same persister
	 * instance.
	 */
	public ISettingsPersister getPersister() {
		return SettingsPersister.DefaultPersister;
	}

	/**
	 * No global setting is immutable: every one may be changed and is persisted.
	 */
	public boolean isImmutable() {
		return false;
	}

	/**
	 * Global settings take their defaults from branding only.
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
