/*
 * Tests the settings controller directly. Each test starts from fresh app state and builds
 * controllers with Hub.start over one context, so defaults come from branding and persisted values
 * live in the "settings" shared preferences. Values are read through typed getters for booleans,
 * numbers, strings, enums, lists and maps. The tests also check that traversal strategies and
 * their element settings stay consistent both ways and that observers hear only the groups they
 * watch. The startup rules that force branded values, raise the settings revision and clamp a
 * threshold are checked by seeding the store before a controller starts.
 */
package com.lanvino.common.controller.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.testsupport.AppState;
import com.lanvino.testsupport.Hub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsCtrlTest {
	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		// Clears stored state, so every test sees a first start of the app.
		AppState.fresh(mContext);
	}

	private ISettingsCtrlActions newSettings() {
		// Each call starts a new controller over the same context, so a later call reads what an
		// earlier one stored.
		return Hub.start(mContext).getSettingsCtrl().getEvents();
	}

	private SharedPreferences stored() {
		// Values are kept as strings under the setting's name, as both the getString checks and
		// the seeded values show.
		return mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	@Test
	public void loadsEverySettingFromBranding() {
		ISettingsCtrlActions settings = newSettings();

		assertTrue(settings.getBool(ESetting.FeatureVideo));
		assertFalse(settings.getBool(ESetting.ImPresence));
		assertEquals(10, settings.getInt(ESetting.MaxSipAccounts));
		assertEquals(1.0f, settings.getFloat(ESetting.MicrophoneGain), 0f);
		assertEquals("FF1565C0", settings.getStr(ESetting.ColorBrandDefault));
		assertEquals(ETravStrategy.Server, settings.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class));
		assertEquals(Arrays.asList("911", "112"), settings.getList(ESetting.EmergencyNumbers, String.class));
		Map<ECodecType, Integer> codecs = settings.getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class);
		assertEquals(Integer.valueOf(1), codecs.get(ECodecType.G711u));
		// The cellular codec map holds eleven entries, with G711u at priority 1.
		assertEquals(11, codecs.size());
		// every default is written to the store at the first start
		assertEquals("10", stored().getString("MaxSipAccounts", null));
	}

	@Test
	public void typedValuesAreSetAndReadBack() {
		ISettingsCtrlActions settings = newSettings();

		settings.set(ESetting.ProvisioningUsername, "alice");
		settings.set(ESetting.ContactSortOrder, 2);
		settings.set(ESetting.TimeStamp, 1234567890123L);
		settings.set(ESetting.UseLEDNotifications, false);
		settings.set(ESetting.NetworkTravStrategy, ETravStrategy.Application);
		Map<ECodecType, Integer> wifi = new EnumMap<ECodecType, Integer>(ECodecType.class);
		wifi.put(ECodecType.OPUSFB, 1);
		settings.set(ESetting.CodecPrioritiesWifi, wifi);
		settings.set(ESetting.EmergencyNumbers, Arrays.asList("999"));

		assertEquals("alice", settings.getStr(ESetting.ProvisioningUsername));
		assertEquals(2, settings.getInt(ESetting.ContactSortOrder));
		assertEquals(1234567890123L, settings.getLong(ESetting.TimeStamp));
		assertFalse(settings.getBool(ESetting.UseLEDNotifications));
		// Map equality compares entries, so the single OPUSFB → 1 entry must come back as the
		// whole map.
		assertEquals(wifi, settings.getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class));
		assertEquals(Arrays.asList("999"), settings.getList(ESetting.EmergencyNumbers, String.class));
		// choosing a traversal strategy applies its elements
		assertEquals(ETravStrategy.Application, settings.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class));
		assertTrue(settings.getBool(ETravStrategyElem.Stun.getSetting()));
		assertFalse(settings.getBool(ETravStrategyElem.Dns.getSetting()));
	}

	@Test
	public void anElementMatchingNoStrategyIsKeptAsTheCustomOne() {
		ISettingsCtrlActions settings = newSettings();

		// Only the Stun3G element is switched on, and the strategy setting is left alone.
		settings.set(ETravStrategyElem.Stun3G.getSetting(), true);

		// No preset matches the resulting element combination, so the strategy becomes Custom and
		// the combination is kept in TravStrategyUser.
		assertEquals(ETravStrategy.Custom, settings.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class));
		assertEquals(Boolean.TRUE, settings.getMap(ESetting.TravStrategyUser, ETravStrategyElem.class, Boolean.class).get(ETravStrategyElem.Stun3G));
	}

	@Test
	public void changedValueSurvivesANewController() {
		ISettingsCtrlActions first = newSettings();
		first.set(ESetting.ProvisioningUsername, "bob");
		// A three-element list whose order must survive the restart.
		first.set(ESetting.EmergencyNumbers, Arrays.asList("110", "112", "911"));

		ISettingsCtrlActions second = newSettings();

		assertEquals("bob", second.getStr(ESetting.ProvisioningUsername));
		assertEquals(Arrays.asList("110", "112", "911"), second.getList(ESetting.EmergencyNumbers, String.class));
		// The value is stored under the enum constant's name as its key.
		assertEquals("bob", stored().getString("ProvisioningUsername", null));
	}

	/**
	 * Collects each change set in the order it arrives and ignores the shutdown callback.
	 */
	private static class Recorder implements ISettingsObserver {
		final List<Set<ESetting>> changes = new ArrayList<Set<ESetting>>();

		@Override
		public void onSettingsChanged(Set<ESetting> changedSettings) {
			changes.add(changedSettings);
		}

		@Override
		public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
		}
	}

	@Test
	public void observersHearOnlyTheGroupsTheyWatch() {
		ISettingsCtrlActions settings = newSettings();
		Recorder video = new Recorder();
		Recorder colors = new Recorder();
		Recorder all = new Recorder();
		// video watches only VideoSettings, colors only ColorSettings, and all, attached without a
		// group, hears every group.
		settings.attachObserver(video, ESettingGroup.VideoSettings);
		settings.attachObserver(colors, ESettingGroup.ColorSettings);
		settings.attachObserver(all);

		settings.set(ESetting.SendLandscape, true);
		// The same value is set twice, but each watcher is told once, so setting an unchanged
		// value notifies no one.
		settings.set(ESetting.SendLandscape, true);

		assertEquals(1, video.changes.size());
		assertTrue(video.changes.get(0).contains(ESetting.SendLandscape));
		assertEquals(0, colors.changes.size());
		assertEquals(1, all.changes.size());

		settings.detachObserver(video);
		// After the detach, video stays at one change even though the value really changes.
		settings.set(ESetting.SendLandscape, false);
		assertEquals(1, video.changes.size());
	}

	@Test
	public void accountTemplatesComeFromBranding() {
		// the settings screen's UI controller loaded the templates at the start
		ISettingsCtrlActions settings = newSettings();

		AccTemplate sip = settings.getGenericTemplate(EAccountType.Sip);
		assertNotNull(sip);
		assertEquals(EAccTemplateType.Generic, sip.getTemplateType());
		// Two templates in total, one of them the generic XMPP template.
		assertEquals(2, settings.getAccountTemplates().size());
		assertEquals(1, settings.getAccountTemplates(EAccountType.Xmpp, EAccTemplateType.Generic).size());
		// templates are kept in the settings, and a new account takes its defaults from its template
		assertEquals(2, settings.getList(ESetting.AccountTemplates, AccTemplate.class).size());
		// An account built from the SIP template takes RegInterval 3600 and Enabled true from it.
		Account account = new Account(sip);
		assertEquals(EAccountType.Sip, account.getType());
		assertEquals(3600, account.getInt(EAccSetting.RegInterval));
		assertTrue(account.getBool(EAccSetting.Enabled));
	}

	@Test
	public void brandingForcesValuesAndUpgradesStoredSettings() {
		// Seeds the store before any controller starts, as an earlier build would have left it.
		stored().edit()
				.putString("FeatureProvisioning", "true")
				.putString("VerifyTlsCert", "false")
				.putString("SettingsRevision", "0")
				.putString("MarketLicenseFailuresTreshold", "50")
				.commit();

		ISettingsCtrlActions settings = newSettings();

		// forced always, forced on the first start of a new build, revision brought up to date,
		// licence re-check threshold clamped
		assertFalse(settings.getBool(ESetting.FeatureProvisioning));
		assertTrue(settings.getBool(ESetting.VerifyTlsCert));
		assertEquals(1, settings.getInt(ESetting.SettingsRevision));
		assertEquals(12, settings.getInt(ESetting.MarketLicenseFailuresTreshold));

		// once this build has started, an upgrade-forced value is the user's again
		settings.set(ESetting.VerifyTlsCert, false);
		// The next start is not the first start of this build, so the stored false is kept.
		assertFalse(newSettings().getBool(ESetting.VerifyTlsCert));
	}
}
