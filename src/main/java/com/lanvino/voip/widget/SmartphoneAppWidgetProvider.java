/*
 * Builds and refreshes a home-screen widget whose five buttons each open MainActivity with their
 * own action string. The widget framework's update broadcast and the app's own broadcasts both end
 * in updateAll, which redraws every instance of this provider. Only the IM button depends on
 * state: before the service has started, it is worked out by parsing the branding XML resources
 * into mBranding. After that, it comes from the broadcast intent's extra or the value cached in
 * the "SmartphoneWidgetPrefs" preferences. The "serviceStarted" flag set in onReceive decides
 * which of these two paths is taken.
 */
package com.lanvino.voip.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.BrandingXmlHandler;
import com.lanvino.common.controller.settings.types.SettingsStringEncoder;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SmartphoneAppWidgetProvider extends AppWidgetProvider
{
	
	/**
	 * Created fresh in isIMPSTurnedOn just before parseBranding fills it, so parseBranding must
	 * not be called before that assignment.
	 */
	private Branding		mBranding;
	
	
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onUpdate");

		Log.d("SmartphoneAppWidgetProvider", "smartphone:onUpdate appWidgetIds size: "+appWidgetIds.length);
		for(int j=0; j<appWidgetIds.length; j++)
			Log.d("SmartphoneAppWidgetProvider", "smartphone:onUpdate j: "+appWidgetIds[j]);
			
		// Queries every widget id of this provider rather than using only the ids passed in, so
		// all instances are redrawn on each update.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SmartphoneAppWidgetProvider.class));
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onUpdate allWidgetIds size: "+allWidgetIds.length);
		for(int k=0; k<allWidgetIds.length; k++)
			Log.d("SmartphoneAppWidgetProvider", "smartphone:onUpdate k: "+allWidgetIds[k]);
		
		// A null intent makes isIMPSTurnedOn use the cached preference or the branding files
		// instead of a broadcast extra.
		updateAll(allWidgetIds, context, appWidgetManager, null);
	}
	
	public void onEnabled(Context context)
	{
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onEnabled");
		super.onEnabled(context);
	}
	
	public void onReceive(Context context, Intent intent)
	{
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onReceive");

		Log.d("SmartphoneAppWidgetProvider", "smartphone:onReceive intent: "+intent.getAction());
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SmartphoneAppWidgetProvider.class));
				
		// Custom action strings are checked before super.onReceive, which still dispatches the
		// standard widget broadcasts to onUpdate, onDeleted and the other callbacks.
		if("ACTION_WIDGET_SMP_PROBA".equals(intent.getAction()))
		{
			
			Log.d("SmartphoneAppWidgetProvider", "");
			
		}
		else if("ACTION_WIDGET_SMP_SETTINGS_CHANGED".equals(intent.getAction()))
		{
			
			updateAll(appWidgetIds, context, appWidgetManager, intent);

		}
		else if("ACTION_WIDGET_SMP_UPDATE_AT_START".equals(intent.getAction()))
		{ 
			
			// The flag is committed before updateAll so isIMPSTurnedOn takes its started-service
			// branch and reads the IM flag from this intent rather than reparsing branding.
			SharedPreferences sharedPrefs =  context.getSharedPreferences("SmartphoneWidgetPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("serviceStarted", true);
			editor.commit();
			
			updateAll(appWidgetIds, context, appWidgetManager, intent);

		}

		super.onReceive(context, intent);
	}
	
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onDeleted");
		super.onDeleted(context, appWidgetIds);
	}
	
	public void onDisabled(Context context)
	{
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onDisabled");
		super.onDisabled(context);
	}
	
	/**
	 * intent may be null; when present, it carries the IM flag as the "IMPSFeature" extra.
	 */
	private void updateAll(int[] appWidgetIds, Context context, AppWidgetManager appWidgetManager, Intent intent)
	{
		
		// Computed once outside the loop, because it can parse XML resources and every widget
		// instance shares the result.
		boolean IMPSTurnedOn = isIMPSTurnedOn(context, intent);
		
		//a single widget may contain more appWidgetIds (more of the same kind), that is why we have a for loop
		for(int appWidgetId : appWidgetIds)
		{
						
			RemoteViews smPremoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
						
			// Phone btn
			
			Intent smpIntentPhone= new Intent(context, MainActivity.class);
			smpIntentPhone.setAction("ACTION_WIDGET_SMP_PHONE");
			
			// All pending intents use request code 0, but their actions differ, so the system
			// keeps them as separate PendingIntents instead of reusing one.
			smPremoteViews.setOnClickPendingIntent(R.id.widget_tab_phone, PendingIntent.getActivity(context, 0, smpIntentPhone, 0));
			
			appWidgetManager.updateAppWidget(appWidgetId, smPremoteViews);
						
			
			// Contacts btn
			Intent smpIntentContacts= new Intent(context, MainActivity.class);
			smpIntentContacts.setAction("ACTION_WIDGET_SMP_CONTACTS");
			
			smPremoteViews.setOnClickPendingIntent(R.id.widget_tab_contacts, PendingIntent.getActivity(context, 0, smpIntentContacts, 0));
			
			appWidgetManager.updateAppWidget(appWidgetId, smPremoteViews);
			
			
			// Recents btn
			Intent smpIntentCallLog= new Intent(context, MainActivity.class);
			smpIntentCallLog.setAction("ACTION_WIDGET_SMP_CALL_LOG");
			
			smPremoteViews.setOnClickPendingIntent(R.id.widget_tab_call_log, PendingIntent.getActivity(context, 0, smpIntentCallLog, 0));
			
			appWidgetManager.updateAppWidget(appWidgetId, smPremoteViews);
					

			// IM btn

			Intent smpIntentImChat = new Intent(context, MainActivity.class);
			
			// GONE rather than INVISIBLE, so the hidden IM button takes no space in the row.
			if(IMPSTurnedOn)
			{
				smPremoteViews.setViewVisibility(R.id.widget_tab_im, View.VISIBLE);
			}
			else
			{
				smPremoteViews.setViewVisibility(R.id.widget_tab_im, View.GONE);
			}
			smpIntentImChat.setAction("ACTION_WIDGET_SMP_IM");
			
			smPremoteViews.setOnClickPendingIntent(R.id.widget_tab_im, PendingIntent.getActivity(context, 0, smpIntentImChat, 0));
			
			appWidgetManager.updateAppWidget(appWidgetId, smPremoteViews);

			
			// Settings btn
			
			Intent smpIntentSettings = new Intent(context, MainActivity.class);
			smpIntentSettings.setAction("ACTION_WIDGET_SMP_SETTINGS");
			
			smPremoteViews.setOnClickPendingIntent(R.id.widget_tab_settings, PendingIntent.getActivity(context, 0, smpIntentSettings, 0));
			
			appWidgetManager.updateAppWidget(appWidgetId, smPremoteViews);
			
		}
		
	}
	
	
	/**
	 * Parses three layers of XML in a fixed order (generic, branding, subbranding) through one
	 * handler that writes into mBranding. For each layer, the decrypted "_secure" resource is
	 * tried first. Any failure there falls back to the plain resource of the same name.
	 */
	private void parseBranding(boolean PARSE_BRANDING, boolean EDITOR_MODE)
	{
		try
		{
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// do not resolve external entities
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        xr.setContentHandler(new BrandingXmlHandler(mBranding, PARSE_BRANDING, false, null));
	        
	        InputStream generic;
			try
			{
				// decryptInputStream throws RuntimeException on any read or decrypt error, and
				// this catch turns that into the signal to use the unencrypted resource.
				generic = decryptInputStream(Utils.getResourceRaw("generic" + "_secure"));
			}
			catch (Exception e)
			{
				generic = Utils.getResourceRaw("generic");
			}
	    	xr.parse(new InputSource(generic));
	    	generic.close();
	        InputStream branding;
			try
			{
				branding = decryptInputStream(Utils.getResourceRaw("branding" + "_secure"));
			}
			catch (Exception e)
			{
				branding = Utils.getResourceRaw("branding");
			}
	        xr.parse(new InputSource(branding));
	        branding.close();
	        InputStream subbranding;
			try
			{
				subbranding = decryptInputStream(Utils.getResourceRaw("subbranding" + "_secure"));
			}
			catch (Exception e)
			{
				subbranding = Utils.getResourceRaw("subbranding");
			}
	    	xr.parse(new InputSource(subbranding));
	    	subbranding.close();
        }
        catch (Exception e)
        {
        	// Every parse or I/O failure, including one in a fallback resource, becomes an
        	// unchecked exception that propagates to onUpdate or onReceive.
        	Log.e("SmartphoneAppWidgetProvider", "parseBranding() - exception while parsing XML", e);
        	throw new RuntimeException("parseBranding() - exception while parsing XML");
        }
	}
	
	/**
	 * Reads the whole stream into memory, decrypts the bytes in a single call and returns them as
	 * a new in-memory stream.
	 */
	private InputStream decryptInputStream(InputStream secureInput)
	{
		InputStream result;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int n;
			// Reads in 32768-byte chunks; the total size is bounded only by available memory.
			byte [] buffer = new byte [0x8000];
			while (-1 != (n = secureInput.read(buffer, 0, buffer.length)))
			{
				bos.write(buffer, 0, n);
			}
			bos.flush();
			
			// Decryption needs the full byte array, which is why the stream is buffered completely
			// first.
			byte [] decodedData = SettingsStringEncoder.decrypt(bos.toByteArray());
			result = new ByteArrayInputStream(decodedData);
		}
		catch (Exception e)
		{
			Log.e("SmartphoneAppWidgetProvider", "Error while decrypting input stream.", e);
			throw new RuntimeException("Error while decrypting input stream.");
		}
		finally
		{
			// The caller's stream is closed on success and on failure, and an error from close is
			// ignored so it cannot hide the result or the original error.
			try
			{
				secureInput.close();
			}
			catch (Exception e)
			{
			}
		}
		
		return result;
	}
	
	
	/**
	 * Returns whether the IM button should show. Before the service has started, the value is
	 * derived from branding. Afterwards, it comes from the broadcast extra, or from the cached
	 * preference when there is no intent; both of those default to false.
	 */
	private boolean isIMPSTurnedOn(Context context, Intent intent)
	{
		boolean isIMPSTurnedOn = true;
		
		SharedPreferences sharedPrefs =  context.getSharedPreferences("SmartphoneWidgetPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		
		// IF IM PRESENCE AND SMS DOES NOT EXIST, IMPS DOES NOT EXIST
		
		if(!sharedPrefs.getBoolean("serviceStarted", false))
		{
			
			// Initialised before parsing because the raw resources used by parseBranding are
			// loaded through Utils.
			UtilsController.init(context, false);
			mBranding = new Branding();
			parseBranding(true, false);
			
			boolean FeatureImps = mBranding.getBool(ESetting.FeatureImps);
			boolean ImPresence = mBranding.getBool(ESetting.ImPresence);
			boolean Sms = mBranding.getBool(ESetting.Sms);
			
			// Example: FeatureImps true, ImPresence false and Sms true gives true. If FeatureImps
			// is false, the result is false whatever the other two are.
			isIMPSTurnedOn = FeatureImps && (ImPresence || Sms);
									
			editor.putBoolean("isIMPSFeature", isIMPSTurnedOn);			
		}
		else
		{
			// A broadcast value replaces the cached one and is committed, so later updates with a
			// null intent reuse it.
			if(intent!=null)
			{
				isIMPSTurnedOn = intent.getBooleanExtra("IMPSFeature", false);
				
				editor.putBoolean("isIMPSFeature", isIMPSTurnedOn);
				editor.commit();
			}
			else
			{
				isIMPSTurnedOn = sharedPrefs.getBoolean("isIMPSFeature", false);
			}
		}
		
		return isIMPSTurnedOn;
	}

}
