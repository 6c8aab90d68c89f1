/*
 * Builds a Branding from raw XML resources and keeps the live account template list, telling an
 * observer about templates that are added, removed or changed. The constructor parses only the
 * settings part. initGuiKeys must follow: it supplies the GUI key map, the settings controller and
 * the upgrade manager, parses the GUI part, and loads templates from the stored AccountTemplates
 * setting, or from branding on first use or after a new build revision. Templates report their own
 * changes here; changed templates are saved and forwarded. Missing icons are queued and fetched by
 * one background AsyncTask at a time, which posts each result back for the UI thread.
 */
package com.lanvino.common.controller.settings.branding;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.KeyValuePair;
import com.lanvino.common.controller.settings.types.SettingsStringEncoder;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class BrandingManager implements IObjectChangedObserver {

	private IAccountTemplatesObserver mAccTemplatesObserver;
	
	private Branding mBranding;

	private IGuiKeyMap mGuiKeyMap;

	private ISettingsCtrlActions mSettingsCtrl;

	private SettingsUpgradeManager mUpgradeManager;

	/**
	 * Separate from the generic map inside Branding; it is filled only through this class's
	 * addAccountTemplate.
	 */
	private HashMap<EAccountType, AccTemplate> mGenericTemplates=new HashMap<EAccountType, AccTemplate>();
	private ArrayList<AccTemplate> mAccountTemplates=new ArrayList<AccTemplate>();
	private LoadIconsAsyncTask mLoadIconsAsyncTask = null;
	/**
	 * Queue of templates waiting for an icon, guarded by synchronized(this) because the background
	 * task drains it.
	 */
	private ArrayList<AccTemplate> mScheduledTemplates = new ArrayList<AccTemplate>();
	
	public BrandingManager(IAccountTemplatesObserver accTemplatesObserver) {
		mAccTemplatesObserver = accTemplatesObserver;
		mBranding = new Branding();
		// mGuiKeyMap is still null here, so the handler gets a null map for this pass.
		parseBranding(true,false);		// parse static part of branding
	}

	public void initGuiKeys(IGuiKeyMap guiKeyMap, ISettingsCtrlActions settingsCtrl, SettingsUpgradeManager upgradeManager) {
		mGuiKeyMap = guiKeyMap;
		mSettingsCtrl = settingsCtrl;
		mUpgradeManager = upgradeManager;
		
		mBranding.setGuiKeyMap(mGuiKeyMap);
		parseBranding(false,true);
		
		validateBranding();
		List<AccTemplate> bAccTemplates = mSettingsCtrl.getList(ESetting.AccountTemplates, AccTemplate.class);
		// On a new build revision the stored list is replaced by branding's templates, so
		// templates kept only in the stored setting are dropped.
		if (bAccTemplates == null || mUpgradeManager.isNewBuildRevision())	// load from branding first time or if new build
		{
			bAccTemplates = mBranding.getAccountTemplates();
			mSettingsCtrl.set(ESetting.AccountTemplates, bAccTemplates);
		}
		
		// Generic templates must come before their dependents in this list; otherwise the
		// dependents get a null generic link.
		for (AccTemplate accTemplate : bAccTemplates) {
			addAccountTemplate(accTemplate);
		} 
	}
	
	public Branding getBranding() {
		return mBranding;
	}
	
	/**
	 * Parses generic, then branding, then subbranding through one reader into the same Branding,
	 * so later resources are applied on top of earlier ones. For each resource the "_secure"
	 * variant is decrypted first; if that throws, the plain resource is used. Any other failure is
	 * logged and rethrown as a RuntimeException without its cause.
	 */
	private void parseBranding(boolean parseSettings, boolean parseGuiKeys) {
		try {
			SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(new BrandingXmlHandler(mBranding, parseSettings, parseGuiKeys,mGuiKeyMap));
			
			InputStream is;
			try {
				is = decryptInputStream(Utils.getResourceRaw("generic" + "_secure"));
			}catch(Exception e) {
				is = Utils.getResourceRaw("generic");
			}
			parseStream(xmlReader, is);
			
			try {
				is = decryptInputStream(Utils.getResourceRaw("branding" + "_secure"));
			}catch(Exception e) {
				is = Utils.getResourceRaw("branding");
			}
			parseStream(xmlReader, is);
			
			try {
				is = decryptInputStream(Utils.getResourceRaw("subbranding" + "_secure"));
			}catch(Exception e) {
				is = Utils.getResourceRaw("subbranding");
			}
			parseStream(xmlReader, is);
			
		} catch (Exception e) {
			Log.e("BrandingManager", "parseBranding() - exception while parsing XML", e);
			throw new RuntimeException("parseBranding() - exception while parsing XML");
		}
	}

	/**
	 * Reads the whole stream into memory in 32 KiB chunks, decrypts the bytes and returns them as
	 * a new stream. The original stream is closed in finally. A failure becomes a
	 * RuntimeException, which parseBranding catches to fall back to the plain resource.
	 */
	private InputStream decryptInputStream(InputStream is) {
		InputStream raw = is;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buf = new byte[32 * 1024];
			int bytesRead;
			while ((bytesRead = is.read(buf, 0, buf.length)) != -1) {
				os.write(buf, 0, bytesRead);
			}
			os.flush();
			byte[] encryptedData = os.toByteArray();
			byte[] data = SettingsStringEncoder.decrypt(encryptedData);
			is = new ByteArrayInputStream(data);			
		}catch(Exception e) {
			Log.e("BrandingManager", "Error while decrypting input stream.", e);
			throw new RuntimeException("Error while decrypting input stream.");
		} finally {
			try {
				if (raw != null) raw.close();
			} catch (Exception e) {
			}
		}
		return is;
	}
	
	/**
	 * Closes the stream even when parsing fails.
	 */
	private void parseStream(XMLReader xmlReader, InputStream is) throws Exception {
		try {
			xmlReader.parse(new InputSource(is));
		} finally {
			if (is != null) is.close();
		}
	}

	private void validateBranding() {
		
	}	

	public AccTemplate getGenericTemplate(EAccountType accountType) {
		return mGenericTemplates.get(accountType);
	}

	public ArrayList<AccTemplate> getAccountTemplates() {
		return mAccountTemplates;
	}

	public ArrayList<AccTemplate> getAccountTemplates(EAccTemplateType templateType) {
		ArrayList<AccTemplate> templates = new ArrayList<AccTemplate>();
		for (AccTemplate template: mAccountTemplates) {
			if (template.getTemplateType() == templateType) {
				templates.add(template);
			}
		}
		return templates;
	}

	/**
	 * Needs an exact match on both types, unlike Branding's rule that Provisioned returns every
	 * template of the account type.
	 */
	public ArrayList<AccTemplate> getAccountTemplates(EAccountType accountType, EAccTemplateType templateType) {
		ArrayList<AccTemplate> templates = new ArrayList<AccTemplate>();
		for (AccTemplate template: mAccountTemplates) {
			if (template.getAccountType() == accountType && template.getTemplateType() == templateType) {
				templates.add(template);
			}
		}
		return templates;
	}

	private void setGenericTemplate(AccTemplate template) {
		mGenericTemplates.put(template.getAccountType(), template);
	}	
	
	/**
	 * Links the template to its generic template, gives it the GUI key map, registers this object
	 * as its change observer, then fires the added event, which also queues its icon load.
	 */
	public void addAccountTemplate(AccTemplate template) {
		if (template.getTemplateType() == EAccTemplateType.Generic) {
			setGenericTemplate(template);
			template.setGenericTemplate(null);
		} else {
			AccTemplate genTemplate = getGenericTemplate(template.getAccountType());
			if (genTemplate == null) {
				Log.e("BrandingManager", "addAccountTemplates - generic template not defined for account type: " + template.getAccountType().toString());
			}
			template.setGenericTemplate(genTemplate);
		}		
		template.initGuiKeyMap(mGuiKeyMap);
		mAccountTemplates.add(template);
		template.setObjectChangedObserver(this);
		fireOnAccTemplateAdded(template);
	}

	public void removeAccountTemplates(AccTemplate template) {
		// remove relies on equals; the observer hears of the removal only when the template was
		// present.
		boolean removed = mAccountTemplates.remove(template);
		if (removed) fireOnAccTemplateRemoved(template);
	}	
	
	public void fireOnAccTemplateAdded(AccTemplate template) {
		loadAccTemplateIcon(template);
		mAccTemplatesObserver.onAccTemplateAdded(template);
	}	
	
	public void fireOnAccTemplateRemoved(AccTemplate template) {
		mAccTemplatesObserver.onAccTemplateRemoved(template);
	}
	
	public void fireOnAccTemplateChanged(AccTemplate template) {
		mAccTemplatesObserver.onAccTemplateChanged(template);
	}
	
	@Override
	public void onObjectChanged(Object object) {
		// Itsp templates are not saved; saveTemplates leaves them out of the stored list anyway.
		if (((AccTemplate)object).getTemplateType() != EAccTemplateType.Itsp) {
			saveTemplates();
		}
		fireOnAccTemplateChanged((AccTemplate)object);
	}

	private void saveTemplates() {
		List<AccTemplate> templates = new ArrayList<AccTemplate>();
		for (AccTemplate template: mAccountTemplates) {
			if (template.getTemplateType() != EAccTemplateType.Itsp) {
				templates.add(template);
			}
		}
		// Rewrites the whole AccountTemplates setting with every non-Itsp template.
		mSettingsCtrl.set(ESetting.AccountTemplates, templates);
	}
	
	private void loadAccTemplateIcon(AccTemplate accTemplate) {
		// The lock is held only for queueing, because the background task removes from the same
		// list.
		synchronized (this) {
			if (accTemplate.getIcon() == null) {
				mScheduledTemplates.add(accTemplate);
			}
		}
		startLoadIconsAssyncTask();
	}	
	
	private void startLoadIconsAssyncTask() {
		synchronized (this) {
			// Starts a task only when work is queued and no task exists or the last one has
			// finished, so at most one loader runs at a time.
			if (mScheduledTemplates.size() > 0 && (mLoadIconsAsyncTask == null || mLoadIconsAsyncTask.getStatus()==AsyncTask.Status.FINISHED)) {
				mLoadIconsAsyncTask = new LoadIconsAsyncTask();
				mLoadIconsAsyncTask.execute();
			}			
		}
	}

	private class LoadIconsAsyncTask extends AsyncTask<Void, KeyValuePair<AccTemplate, BitmapDrawable>, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			AccTemplate accTemplate;
			accTemplate = getScheduledAccTemplate();
			while (accTemplate != null) {
				BitmapDrawable bitmap = fetchAccTemplateIcon(accTemplate.getIconUrl());
				publishProgress(new KeyValuePair<AccTemplate, BitmapDrawable>(accTemplate, bitmap));
				accTemplate = getScheduledAccTemplate();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(KeyValuePair<AccTemplate, BitmapDrawable>... pairs) {
			for (KeyValuePair<AccTemplate, BitmapDrawable> pair: pairs) {
				pair.getKey().setIcon(pair.getValue());
				fireOnAccTemplateChanged(pair.getKey());				
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Clearing the task and retrying picks up templates queued after the loop's last empty
			// check.
			mLoadIconsAsyncTask = null;
			startLoadIconsAssyncTask();
		}
	}
	
	private AccTemplate getScheduledAccTemplate() {
		synchronized (this) {
			// First in, first out; returns null once the queue is empty, which ends the background
			// loop.
			return (mScheduledTemplates.size() > 0)?mScheduledTemplates.remove(0):null;
		}
	}	
	
	/**
	 * http and https URLs are fetched with a 3000 ms connect timeout and a 5000 ms read timeout;
	 * any other string is looked up as a resource name. Returns null on any failure or on a status
	 * other than 200.
	 */
	public BitmapDrawable fetchAccTemplateIcon(String url) {
		BitmapDrawable bitmap = null;
		Log.d("BrandingManager","fetchAccTemplateIcon - Icon load start.");
		if (url.startsWith("http://") || url.startsWith("https://"))  {
			BasicHttpParams params = new BasicHttpParams();
	        HttpConnectionParams.setConnectionTimeout(params, 3000);
	        HttpConnectionParams.setSoTimeout(params, 5000);
			HttpClient httpClient = MdmUtils.getAppropriateHttpUtils().getHttpClient(params);
			if (Utils.isGoodDynamicsBuild()) {
				// For this build kind, the same timeouts are also set directly on the client's
				// params.
				httpClient.getParams().setIntParameter("http.connection.timeout", 3000);
				httpClient.getParams().setIntParameter("http.socket.timeout", 5000);
			}			
			int statusCode;
			InputStream is;
			try {
				HttpGet request = new HttpGet(url);

				HttpResponse response = httpClient.execute(request);
				is = response.getEntity().getContent();
				statusCode = response.getStatusLine().getStatusCode();
			}
			catch (Exception e)
			{
				Log.e("BrandingManager", "fetchAccTemplateIcon - Error performing HTTP post request", e);
				return bitmap;
			} 

			if (statusCode == 200)  {
				// decodeStream returns null for data it cannot decode, which leaves the result
				// null.
				Bitmap loaded = BitmapFactory.decodeStream(is);
				if (loaded != null) bitmap = new BitmapDrawable(loaded);
			} else  {
				Log.e("BrandingManager", "fetchAccTemplateIcon - Unable to retrieve account template icon, server status code = " + statusCode);
			}
			try {
				if (is != null) is.close();
			} catch (Exception e) {
			}
		} else {
			try {
				bitmap = Utils.getResourceBitmapDrawable(url);
			}catch(Exception e) {
				Log.e("BrandingManager", "fetchAccTemplateIcon - Icon resource not found.");
			}
		}
		return bitmap;
	}	

}
