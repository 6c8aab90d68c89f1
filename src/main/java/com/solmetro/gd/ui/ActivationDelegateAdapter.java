/*
 * Builds one list row per activation application. Each row shows a localized "Setup using"
 * caption, the application's name and the icon of the installed package derived from the
 * application's first address. The count and the items read straight from the list passed to the
 * constructor, and positions double as item ids. When AppConfig enables theming, both texts take
 * the theme colour.
 */
package com.solmetro.gd.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetro.gd.R;
import com.solmetro.gd.config.AppConfig;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.enterprise.GDEActivationManager.Application;
import com.solmetro.gd.utils.Localization;

import java.util.List;

public final class ActivationDelegateAdapter extends BaseAdapter {
	
	private Context context;
    private List<Application> applications;
    private LayoutInflater inflater;
    
    /**
     * Stores the caller's list reference itself, so getCount and getItem always reflect its
     * current contents.
     */
    public ActivationDelegateAdapter(List<Application> apps, Context context) {
            applications = apps;
            this.context = context;
    }

	@Override
	public final int getCount() {
	        return applications.size();
	}
	
	@Override
	public final Object getItem(final int id) {
	        return applications.get(id);
	}

	@Override
	public final long getItemId(final int position) {
	        return position;
	}
	
	@Override
	public final View getView(final int position, final View view, final ViewGroup parent) {
        // The inflater is looked up again on every call and kept in the field.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated for every position; the view argument offered for reuse is not
        // used.
        final View rowView = inflater.inflate(R.layout.gd_activation_delegate_list, parent, false);
        final TextView titleView = (TextView)rowView.findViewById(R.id.app_title);
        final TextView nameView = (TextView)rowView.findViewById(R.id.app_name);
        final ImageView logo = (ImageView)rowView.findViewById(R.id.appLogo);

        titleView.setText(Localization.localize("Setup using"));
        nameView.setText(applications.get(position).getName());

        final PackageManager packageManager = context.getPackageManager();
        try {
	        // Only the first address is used, and it must be a String.
	        final String address = (String)applications.get(position).getAddress()[0];
	        final String bundle_id;         //extract the bundle ID part of the address
	        // An address such as "com.example.auth.IccReceivingActivity" becomes the package name
	        // "com.example.auth"; any other address is used as the package name unchanged.
	        if (address.endsWith(".IccReceivingActivity")) {
	            final int index = address.lastIndexOf(".IccReceivingActivity");
	            bundle_id = address.substring(0, index);
	        } else {
	            bundle_id = address;
	        }

	        // If no installed package has that name, NameNotFoundException is logged below and the
	        // row keeps the layout's default image.
	        final Drawable icon = packageManager.getApplicationIcon(bundle_id);
	        logo.setImageDrawable(icon);
	        
	    } catch (NameNotFoundException e) {
	            GDLog.logException(12, "GDCustomListAdapter.getView exception", e);
	    }

        final AppConfig appConfig = AppConfig.getInstance();
        // The caption and the name take the same theme colour.
        if (appConfig.isThemeEnabled()) {
            titleView.setTextColor(appConfig.getThemeColor());
            nameView.setTextColor(appConfig.getThemeColor());
        }

        return rowView;
	}
	
}
