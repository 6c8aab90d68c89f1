package com.lanvino.voip.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.solmetro.gd.R;

public class CustomNotificDlg extends Dialog
{
    public CustomNotificDlg(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.custom_notific_dlg);
        
        findViewById(R.id.btnOk_customNotifDlg).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) { CustomNotificDlg.this.dismiss();  }
        });
    }

    /**
     * Set the dialog's content area to the specified layout resource.
     * Note that the dialog's title bar is not present.
     *
     * @param layoutResID the layout resource ID specifying the dialog's new content
     */
    @Override
    public void setContentView(int layoutResID) {
    	ViewGroup viewGroup = (ViewGroup) findViewById(R.id.flDlgContent_customNotifDlg);
    	viewGroup.removeAllViews();
    	View.inflate( getContext(), layoutResID, viewGroup);
    	_updateDlgSize();
    }

    /**
     * Set the dialog's content area to the specified View. Note that the dialog's title bar
     * is not present.
     *
     * @param view the desired View to display in the dialog
     */
    @Override
    public void setContentView(View view) {
    	ViewGroup viewGroup = (ViewGroup) findViewById(R.id.flDlgContent_customNotifDlg);
    	viewGroup.removeAllViews();
    	viewGroup.addView(view);
    	_updateDlgSize();
    }

    /**
     * Set the dialog's content area to the specified View and LayoutParams. Note that
     * the dialog's title bar is not present.
     *
     * @param view the desired View to display in the dialog
     * @param params Layout parameters for the view
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.flDlgContent_customNotifDlg);
        viewGroup.removeAllViews();
        viewGroup.addView(view, params);
        _updateDlgSize();
    }

    /**
     * This method will set the title to be a standard text string.
     * 
     * @param title the string the title should be set to
     */
    @Override
    public void setTitle(CharSequence title) {
        TextView title2 = (TextView) findViewById(R.id.tvTitleText_customNotifDlg);
        title2.setText(title);
    }

    /**
     * This method will set the title text to be the string provided.
     *
     * @param title The desired title, supplied as a string resource id.
     */
    @Override
    public void setTitle(int title) {
        TextView title2 = (TextView) findViewById(R.id.tvTitleText_customNotifDlg);
        title2.setText(title);
    }
    
    
    private void _updateDlgSize() {
    }    
}
