package com.lanvino.voip.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.solmetro.gd.R;

/**
 * This class is a simple dialog, which notifies user of some event. It has
 * simple one-button UI and is created with the AlertDialog builder.
 */
public class NotificationDialog
	implements  DialogInterface.OnCancelListener, 
				DialogInterface.OnClickListener, 
				DialogInterface.OnDismissListener
{
	private AlertDialog						mAlertDialog;
	private AlertDialog.Builder				mAlertDialogBuilder;
	private INotificationDialogButtonClick	mAlertDialogButtonClickListener;
	private String mTitle;
	private String mMessage;
	private String mMessage0;
	private boolean mIsCobrand;
	
	private boolean mbIsShown = false;

	public enum ETextType {
		eNormalText,
		eSimpleHtml
	}
	
	private ETextType meTextType;	
	/**
	 *
	 * @param aContext context of parental Activity, can't be NULL
	 * @param aTitle Title of this dialog
	 * @param aMessage0 Message, which describes what happened.
	 * @param aMessage Message, which describes what happened.
	 * @param eTextType Text type of message argument. eNormalText - standard for everything, eSimpleHtml --> HTML Text message specific
	 * @param isCobrand pass true here to show "Powered by" part in AboutDialog.
	 * @param aBtnClickListener Listener, which will receive OK button click.
	 */
	public NotificationDialog(	Activity aContext,
								String aTitle,
								String aMessage0,
								String aMessage,
								ETextType eTextType,
								Boolean isCobrand,
								INotificationDialogButtonClick aBtnClickListener
							 ) {
		mTitle = aTitle;
		mMessage0 = aMessage0;
		mMessage = aMessage;
		meTextType = eTextType;
		mAlertDialogButtonClickListener = aBtnClickListener;
		mIsCobrand = isCobrand;
		
		if (aContext==null) {
			Log.e("NotifDialog", "specified context==null, application will crash!");
		}
		else {
			mAlertDialogBuilder = new AlertDialog.Builder(aContext);
			mAlertDialogBuilder.setTitle(mTitle);
			if (meTextType == ETextType.eNormalText) {
				mAlertDialogBuilder.setMessage(aMessage);
				mAlertDialogBuilder.setCancelable(false);
			}
			else {
				View alertDialogView = LayoutInflater.from(aContext).inflate(R.layout.about, null);
			
				FrameLayout fl = new FrameLayout(aContext);
				fl.addView(alertDialogView);
				
				TextView tvAboutText = (TextView)fl.findViewById(R.id.tvAboutText);
				tvAboutText.setTextColor(tvAboutText.getTextColors().getDefaultColor());
				tvAboutText.setText(Html.fromHtml(mMessage0));

				TextView tvAboutText1 = (TextView)fl.findViewById(R.id.tvAboutText1);
				tvAboutText1.setTextColor(tvAboutText1.getTextColors().getDefaultColor());
				tvAboutText1.setText(Html.fromHtml(mMessage));
				ImageView ivLogo = (ImageView)fl.findViewById(R.id.ivAboutLogo);
				ivLogo.setImageResource(R.drawable.company_logo);
				if ( mIsCobrand) {
					ImageView ivPowredBy = (ImageView)fl.findViewById(R.id.ivPoweredBy);
					ivPowredBy.setImageResource(R.drawable.cobrand_logo2);
				}
				
				fl.removeView(alertDialogView);
				
				mAlertDialogBuilder.setView(alertDialogView);
			}

			mAlertDialogBuilder.setNeutralButton( LocalString.getStr(R.string.tOk),this);
			mAlertDialogBuilder.setIcon(R.drawable.icon);

			mAlertDialog = mAlertDialogBuilder.create();
			mAlertDialog.setOnCancelListener(this);
			mAlertDialog.setOnDismissListener(this);
		}
	}

	public void show(MainActivity mainActivity) {
		if (mAlertDialog!=null) {
			mainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
			mbIsShown = true;
		}
	}
	
	public void dismiss(MainActivity mainActivity) {
		if (mAlertDialog!=null) {
			mainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss( mAlertDialog);
		}
	}
	
	public String getTitle() {
		return mTitle;
	}

	public boolean isShown() {
		return mbIsShown;
	}
	
	
	public String getMessage() {
		return mMessage;
	}

	public void onClick(DialogInterface dialog, int which) {
		if 		( mAlertDialogButtonClickListener!=null) mAlertDialogButtonClickListener.onNotificationDialogButtonClick(dialog, which);
	}
	
	public void onCancel(DialogInterface dialog) {
		mbIsShown = false;
	}

	
	public void onDismiss(DialogInterface dialog) {
		mbIsShown = false;
	}

}
