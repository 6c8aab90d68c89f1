package com.lanvino.common.controller.settings.itsp;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.BrandingManager;
import com.lanvino.common.controller.settings.branding.BrandingXmlHandler;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.util.Log;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/**
 * Fetches the account templates of internet telephony service providers from the server that
 * ESetting.ItspServerUrl names. The server answers with templates in the branding format; they
 * replace the earlier ITSP templates. The result goes to the observer.
 */
public class ItspManager {
	private final ISettingsCtrlActions mSettingsCtrl;
	private final IGuiKeyMap mGuiKeyMap;
	private final IItspObserver mObserver;
	private final BrandingManager mBrandingManager;
	private volatile boolean mRefreshed = false;

	public ItspManager(ISettingsCtrlActions settingsCtrl, IGuiKeyMap guiKeyMap, IItspObserver observer, BrandingManager brandingManager) {
		mSettingsCtrl = settingsCtrl;
		mGuiKeyMap = guiKeyMap;
		mObserver = observer;
		mBrandingManager = brandingManager;
	}

	/**
	 * Whether a refresh has ended, successfully or not.
	 */
	public boolean isRefreshed() {
		return mRefreshed;
	}

	/**
	 * Refreshes on a background thread, where the brand has the ITSP feature.
	 */
	public void scheduleRefresh() {
		if (!mSettingsCtrl.getBool(ESetting.FeatureItsp))
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		}, "ItspRefresh").start();
	}

	public void refresh() {
		EItspResult result = EItspResult.Failure;
		try {
			Branding itsp = fetch(mSettingsCtrl.getStr(ESetting.ItspServerUrl));
			for (AccTemplate old : new ArrayList<AccTemplate>(mBrandingManager.getAccountTemplates(EAccTemplateType.Itsp)))
				mBrandingManager.removeAccountTemplates(old);
			for (AccTemplate template : itsp.getAccountTemplates()) {
				template.setTemplateType(EAccTemplateType.Itsp);
				mBrandingManager.addAccountTemplate(template);
			}
			result = EItspResult.Success;
		} catch (Exception e) {
			Log.e("ItspManager", "refresh() - could not load ITSP templates", e);
		}
		// The server has answered, or failed to: the template list stops waiting for it.
		mRefreshed = true;
		mObserver.onItspResult(result);
	}

	private Branding fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("ITSP server answered " + connection.getResponseCode());
			Branding branding = new Branding();
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			reader.setContentHandler(new BrandingXmlHandler(branding, false, true, mGuiKeyMap));
			InputStream is = connection.getInputStream();
			reader.parse(new InputSource(is));
			return branding;
		} finally {
			connection.disconnect();
		}
	}
}
