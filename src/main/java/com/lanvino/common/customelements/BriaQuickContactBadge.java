/*
 * Quick contact badge that, when tapped, notifies an optional listener and switches the
 * CallIntercept setting to Always before the platform's own click handling runs. The setting value
 * in force before the first switch is kept in a static field shared by all badges.
 * setSettingsController must be called before a click for the switch to happen; otherwise only a
 * warning is logged.
 */
package com.lanvino.common.customelements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.QuickContactBadge;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.common.util.Log;

public class BriaQuickContactBadge extends QuickContactBadge {

    private final String LOG = BriaQuickContactBadge.class.getSimpleName();

    private ISettingsCtrlActions mSettings;
    private BadgeClickListener mBadgeClickListener;

    public static EInterceptType mInitialValue = null;
	
	public BriaQuickContactBadge(Context context) {
		this(context, null);
	}
	
	public BriaQuickContactBadge(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BriaQuickContactBadge(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setSettingsController(ISettingsCtrlActions settings) {
	    mSettings = settings;
	}
	
	public void setBadgeClickListener(BadgeClickListener l) {
	    mBadgeClickListener = l;
	}

    public void turnIntercepting(boolean isOnStart) {
        if (mSettings == null) {
            Log.w(LOG, "Settings is unavailable.");
        } else {
            // Captured only while the static is null, so the first intercepting click in the
            // process records the original value, and later clicks from any badge never overwrite
            // it with Always.
            if (BriaQuickContactBadge.mInitialValue == null) {
                BriaQuickContactBadge.mInitialValue = (EInterceptType) mSettings.getEnum(ESetting.CallIntercept, EInterceptType.class);
            }
            mSettings.set(ESetting.CallIntercept,EInterceptType.Always);
        }
    }
	
    @Override
    public void onClick(View v) {
        if (mBadgeClickListener != null) { 
            mBadgeClickListener.onBadgeClick(v);
        }
        
        // Runs before super.onClick, so the setting already reads Always when the platform handles
        // the click.
        turnIntercepting(true);
        
        super.onClick(v);
    }
	
	public interface BadgeClickListener {
	    void onBadgeClick(View badge);
	}
}
