package com.lanvino.common.mdm;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ClipboardManager.OnPrimaryClipChangedListener;
import android.content.Context;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.mdm.gd.GDFileUtils;
import com.lanvino.common.mdm.gd.GDHttpUtils;
import com.lanvino.common.mdm.gd.GDSocketUtils;
import com.lanvino.common.mdm.nomdm.NoMdmFileUtils;
import com.lanvino.common.mdm.nomdm.NoMdmHttpUtils;
import com.lanvino.common.mdm.nomdm.NoMdmSocketUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.solmetro.gd.GDAndroid;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Utility class abstracting all MDM specific features like data wiping, copy/paste restrictions. 
 */
public class MdmUtils
{
	private static boolean mLocked = true; // Keep locked by default. App starts as locked. Once GD Authorized event comes it will be unlocked.
	private static ClipboardManager mClipman;
	private static OnPrimaryClipChangedListener mClipChangedListener;
	private static ClipData mClipData;
	private static boolean mClipboardRestricted;
	private static boolean mWiped;
	
	/**
	 * Provides the proper MdmFileUtils implementation for non-MDM and MDM configurations for the 
	 * specific build flavor.
	 */
	public static MdmFileUtils getAppropriateFileUtils()
	{
		// A new instance is created on every call.
		if (Utils.isGoodDynamicsBuild()) 
		{
			return new GDFileUtils();
		} 
		else
		{
			return new NoMdmFileUtils();
		}
	}
	
	/**
	 * Provides the proper MdmHttpUtils implementation for non-MDM and MDM configurations for the 
	 * specific build flavor.
	 */
	public static MdmHttpUtils getAppropriateHttpUtils()
	{
		if (Utils.isGoodDynamicsBuild()) 
		{
			return new GDHttpUtils();
		} 
		else
		{
			return new NoMdmHttpUtils();
		}
	}
	
	/**
	 * Provides the proper MdmSocketUtils implementation for non-MDM and MDM configurations for the 
	 * specific build flavor.
	 */
	public static MdmSocketUtils getAppropriateSocketUtils()
	{
		if (Utils.isGoodDynamicsBuild()) 
		{
			return new GDSocketUtils();
		} 
		else
		{
			return new NoMdmSocketUtils();
		}
	}

	/**
	 * Runs the clear application data procedure and removes all settings, history and other associated data.
	 */
	public static void wipeAllData()
	{
		Log.v("MdmUtils", "Wiping data begun.");
		// The toast message can be shown only if threading has been initialized; otherwise
		// the data is removed directly.
		if (Threading.isInitialized()) 
		{
			// Returns before any data is removed; the "finished" log below only means the wipe is
			// scheduled. The message is shown before "pm clear", because that command ends the app
			// process.
			Threading.executeOnMainThreadDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					showWipeMessage();
					
					String cmdClear = "pm clear "+ Utils.getPackageName();
					try 
					{
						Runtime.getRuntime().exec(cmdClear);
					}
					catch (IOException ex) 
					{
						Log.e("MdmUtils", "The clear command failed.", ex);
						// The fallback deletes in-process instead and shows the wipe message a
						// second time.
						wipeDataFallback();
					}
				}
			}, 3000);
		}
		else
		{
			wipeDataFallback();
		}
		
		Log.v("MdmUtils", "Wiping data finished.");
	}
	
	private static void wipeDataFallback()
	{
		RecordingUtils.deleteAllRecordings();
		RecordingUtils.deleteTempFiles();
		showWipeMessage();
	
		// The parent of the files dir is the app's data directory. Everything directly under it
		// except "lib" is deleted.
		String removePath = Utils.getContext().getFilesDir().getParentFile().getPath();
		
		File baseDir = new File(removePath);
        NoMdmFileUtils fileUtils = new NoMdmFileUtils();
        for(File baseFile : baseDir.listFiles()) 
        {
        	if(!baseFile.getName().equals("lib")) 
        	{
        		Log.v("MdmUtils", "Deleting dir/file: " + baseFile);
        		fileUtils.deleteFile(baseFile);
        	}
        }
	}
	

	private static void showWipeMessage()
	{
		Toast.makeText(Utils.getContext(), Utils.getResourceString("tWipedMessage"), Toast.LENGTH_LONG).show();

	}
	/**
	 * Clears clipboard. Sets empty string as the primary clip.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void clearClipboard()
	{
		// An empty clipboard, or one already holding the empty clip, is left untouched. Below Honeycomb this does nothing.
		if (Utils.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB && getClipManager().hasPrimaryClip()
				&& !isEmptyClip(getClipManager().getPrimaryClip())) 
		{
			ClipData nclip = ClipData.newPlainText("", "");
			getClipManager().setPrimaryClip(nclip);
		}
   }

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static boolean isEmptyClip(ClipData clip)
	{
		return clip != null && clip.getItemCount() == 1 && clip.getItemAt(0).getText() != null
				&& clip.getItemAt(0).getText().length() == 0;
	}

	/**
	 * Sets the listener that restricts the clipboard. It clears the clipboard everytime user copies
	 * the new content to the clipboard by overriding the leaked data.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void restrictClipboard()
	{
		// The flag makes repeated calls no-ops, so the listener is registered once and the saved
		// clip is not replaced by the cleared one.
		if (!mClipboardRestricted && Utils.isGoodDynamicsBuild() && isDataLeakagePolicyEnforced())
		{
			Log.d("MdmUtils", "Data leakage enforced. Restricting clipboard.");
			mClipboardRestricted = true;
			mClipChangedListener = new OnPrimaryClipChangedListener()
			{
				@Override
				public void onPrimaryClipChanged()
				{
					clearClipboard();
				}
			};
			
			// Must be saved before clearClipboard below, or the content is lost.
			if(getClipManager().hasPrimaryClip())
			{
				  // Keep the current clipboard content so that it can be restored
				  // when the restriction is removed.
				  mClipData = getClipManager().getPrimaryClip();
			}
			
			clearClipboard();
			// Added after the initial clear, so that clear does not go through the listener.
			getClipManager().addPrimaryClipChangedListener(mClipChangedListener);
		}
	}

	/**
	 * Removes the clipboard restriction by removing the listener that was set previously 
	 * by calling {@link #restrictClipboard} method.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void unrestrictClipboard()
	{
		if (Utils.isGoodDynamicsBuild() && mClipboardRestricted)
		{
			Log.d("MdmUtils", "Unrestricting clipboard");
			getClipManager().removePrimaryClipChangedListener(mClipChangedListener);
			
			// mClipData is not reset after restoring, so a later unrestrict puts back this same
			// clip unless a new one was saved.
			if(mClipData != null) 
			{
				getClipManager().setPrimaryClip(mClipData); // Restore leaked data if any.
			}
			
			mClipboardRestricted = false;
		}
    }

	private static ClipboardManager getClipManager()
	{ 
		// Fetched once and cached for the life of the process.
		if (mClipman == null)
		{
			mClipman = (ClipboardManager)Utils.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		}
		return mClipman;
	}
	
	/**
	 * Checks whether the policy enabled (i.e. copy&paste is denied). 
	 */
	public static boolean isDataLeakagePolicyEnforced()
	{
		Map<String, Object> config = GDAndroid.getInstance().getApplicationConfig();
		if(config != null)
		{
			if (config.containsKey("copyPasteOn"))
			{
				// The value must be a Boolean. A missing key or a null config counts as not
				// enforced.
				return (Boolean)config.get("copyPasteOn");
			}
		}
		else
		{
			Log.w("MdmUtils", "getDataLeakagePolicyEnabled(): The policy returned is null.");
		}
		
		return false;
	}
		
	/**
	 * Sets the callback that blocks copy, cut, paste actions on the given edittext.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void blockCopyPasteOnEditText(EditText editText)
	{
		// A null field is ignored.
		if(editText != null)
		{
			// Returning false from onCreateActionMode stops the selection action mode from
			// starting, so no copy, cut or paste menu appears.
			editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() 
			{
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {return false;}
				@Override
				public void onDestroyActionMode(ActionMode mode) {}
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {return false;}
				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {return false;}
			});
			
			editText.setLongClickable(false);
			editText.setTextIsSelectable(false);
		}
	}
	
	/**
	 * @return true if the app is marked as locked.
	 */
	public static boolean isAppLocked()
	{
		// Non-GD builds never report locked, whatever mLocked holds.
		return Utils.isGoodDynamicsBuild() && mLocked;
	}
	
	/**
	* @param  locked true to mark the app as locked, false to unlock it.
	*/
	public static void setLocked(boolean locked)
	{
		mLocked = locked;
	}
	
	/**
	* @return True, if the app is wiped by GD.
	*/
	private static boolean isWiped()
	{
		return mWiped;
	}
	
	/**
	* Sets the flag mWiped.
	* @param wiped true, when the app is wiped by GD.
	*/
	private static void setWiped(boolean wiped)
	{
		mWiped = wiped;
	}
	
	/**
	* @return true if this is a GD build and the app data has been marked as wiped.
	*/
	public static boolean isAppWiped()
	{
		return Utils.isGoodDynamicsBuild() && isWiped();
	}
	
	/**
	* An authorized event occurred therefore application should be unlocked.
	* @param methodOrClass Caller class name or callable.
	*/
	public static void onAuthorized(String methodOrClass)
	{
		Log.d("MdmUtils", String.format("GD: %s.onAuthorized() called.", methodOrClass));
	
		// Authorization clears both flags, so a later wipe command is handled again.
		setLocked(false);
		
		setWiped(false);
	}
	
	/** 
	* An application wipe command received from the MDM console.
	* @param methodOrClass Caller class name or callable.
	* @param pushCtrl push controller whose timer is cancelled, may be null.
	*/
	public synchronized static void onWiped(String methodOrClass, IPushCtrlActions pushCtrl)
	{
		// Together with synchronized, this runs a repeated wipe command only once until
		// onAuthorized resets the flag.
		if(!isWiped())
		{
			Log.d("MdmUtils", String.format("GD: %s.onWiped() called.", methodOrClass));
			
			if(pushCtrl != null)
			{
				pushCtrl.cancelPushTimer();
			}
			MdmUtils.wipeAllData();
			// Set after wipeAllData returns; when threading is initialized, the deletion is still
			// pending at this point.
			setWiped(true);
			Log.d("MdmUtils", String.format("GD: %s.onWiped() finished. The wipe method has been executed.", methodOrClass));
		}
	}

}
