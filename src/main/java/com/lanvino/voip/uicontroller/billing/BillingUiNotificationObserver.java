/*
 * Shows pending billing notifications in one reusable, non-cancelable dialog built once in the
 * constructor from an activity context. A pending signal posts a runnable to the main thread, and
 * if the dialog is not already up, showNotification pulls the notification from the controller,
 * picks a title by severity and fills or hides the default and custom message views. Pressing
 * close optionally suppresses that notification type, dismisses, and queries again. destroy drops
 * a queued runnable and dismisses the dialog.
 */
package com.lanvino.voip.uicontroller.billing;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.solmetro.gd.R;

public class BillingUiNotificationObserver implements IBillingUiCtrlObserver
{
    private IBillingUiCtrlActions mBillingController;
    private Context mActivityContext;
    
    private Dialog mNotificationDialog;
    private BillingNotification mNotification;
    
    public BillingUiNotificationObserver(IBillingUiCtrlActions billingController, Context activityContext)
    {
        mBillingController = billingController;
        mActivityContext = activityContext;
        
        mNotificationDialog = new Dialog(mActivityContext);
        mNotificationDialog.setContentView(R.layout.billing_ui_notification);
        // Non-cancelable, so only the close button below dismisses it and reaches the suppression
        // and re-query logic.
        mNotificationDialog.setCancelable(false);
        
        ((Button)mNotificationDialog.findViewById(R.id.btnInAppBillingNotificationClose)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // mNotification is assigned only in showNotification; without it or the controller
                // there is nothing to suppress, so the else branch just logs and dismisses.
                if (mBillingController != null && mNotification != null)
                {
                    CheckBox cbSuppressNotifications = (CheckBox)mNotificationDialog.findViewById(R.id.cbBillingNotificationSuppressWarnings);
                    
                    if (cbSuppressNotifications.isChecked())
                        mBillingController.supressNotifications(mNotification.getNotificationType(), true);
    
                    mNotificationDialog.dismiss();
                    // Re-queries the controller right away: if another notification is pending it
                    // reappears in the same dialog, otherwise showNotification does nothing and
                    // the dialog stays closed.
                    showNotification();
                }
                else
                {
                    Log.e("BillingUiNotificationObserver", "onClick - invalid state!");
                    mNotificationDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onItemPurchasedStateChange(EBillingItem item, boolean purchased)
    {
        // not in use 
    }
    
    private Runnable mShowNotificationRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Skips refilling while the dialog is showing; the close handler's re-query is what
            // picks up anything that arrived meanwhile.
            if (!mNotificationDialog.isShowing())
                showNotification();
        }
    };
    
    @Override
    public void onBillingNotificationPending()
    {
        // Dialog calls belong on the Android main thread, so the work is posted there rather than
        // done on the caller's thread.
        Threading.executeOnMainThread(mShowNotificationRunnable);
    }

    public void showNotification()
    {
        // Overwrites the field the close handler reads; a null result leaves the dialog untouched.
        mNotification = mBillingController.getPendingNotification();
        
        if (mNotification != null)
        {
            mNotificationDialog.setTitle(getTitleResId(mNotification));
            
            TextView tvDefaultMessage = (TextView)mNotificationDialog.findViewById(R.id.tvBillingNotificationDefaultMessage);
            String defaultMessage = getDefaultMessage(mNotification);
            // An empty default, which getDefaultMessage returns for unlisted types, hides the view
            // instead of showing a blank line.
            if (TextUtils.isEmpty(defaultMessage))
            {
                tvDefaultMessage.setVisibility(View.GONE);
            }
            else
            {
                tvDefaultMessage.setVisibility(View.VISIBLE);
                tvDefaultMessage.setText(defaultMessage);
            }
            
            TextView tvCustomMessage = (TextView)mNotificationDialog.findViewById(R.id.tvBillingNotificationCustomMessage);
            String customMessage = mNotification.getMessage();
            if (TextUtils.isEmpty(customMessage))
            {
                tvCustomMessage.setVisibility(View.GONE);
            }
            else
            {
                tvCustomMessage.setVisibility(View.VISIBLE);
                tvCustomMessage.setText(customMessage);
            }
            
            mNotificationDialog.show();
        }
    }
    
    public void destroy()
    {
        // Removes any queued run of the runnable from the main-thread handler, so the dialog is
        // not shown after teardown.
        Threading.getMainThreadHandler().removeCallbacks(mShowNotificationRunnable);
        
        if (mNotificationDialog.isShowing())
            mNotificationDialog.dismiss();
    }
    
    private int getTitleResId(BillingNotification billingNotification)
    {
        // Stays -1 when the severity matches none of Info, Warning and Error, and setTitle then
        // receives -1 as the resource id.
        int titleResId = -1;
        
        switch (billingNotification.getNotificationType().getSeverity())
        {
            case Info:
                titleResId = R.string.tBillingInfoTitle;
                break;
                
            case Warning:
                titleResId = R.string.tBillingWarningTitle;
                break;
                
            case Error:
                titleResId = R.string.tBillingErrorTitle;
                break;
        }
        
        return titleResId;
    }
    
    private String getDefaultMessage(BillingNotification billingNotification)
    {
        // Only GoogleBillingNotSupported and GoogleCouldNotRestoreTransactions have a built-in
        // text; every other type yields the empty string, leaving just the notification's own
        // message.
        String defaultMsg = "";
        
        switch (billingNotification.getNotificationType())
        {
            case GoogleBillingNotSupported:
                defaultMsg = mActivityContext.getResources().getString(R.string.tGoogleBillingNotificationBillingNotSupportedMessage);
                break;
                
            case GoogleCouldNotRestoreTransactions:
                defaultMsg = mActivityContext.getResources().getString(R.string.tGoogleBillingNotificationCouldNotRestoreTransactionsMessage);
                break;
        }
        
        return defaultMsg;
    }
}
