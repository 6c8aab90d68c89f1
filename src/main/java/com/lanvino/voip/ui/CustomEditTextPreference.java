/*
 * Provides an edit-text preference that is never written to shared preferences by the framework.
 * It checks each confirmed entry against a rule chosen per instance. When the dialog opens,
 * showDialog records the stored text. onDialogClosed trims the entry, checks it with
 * validateString and stores it. On failure it shows a toast, restores the recorded text and
 * reopens the dialog holding the rejected entry. setText derives the summary from the preference
 * key, hiding secret values. onBindView colors the title and summary with colors read from styled
 * attributes, which the two attribute-taking constructors load.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.solmetro.gd.R;

public class CustomEditTextPreference extends EditTextPreference {

	
	/**
	 * Selects which check validateString applies on a positive close; eNotDefined accepts any
	 * input and logs an error.
	 */
	public enum EPreferenceValidationMethod {
		eNotDefined,
		
		eNickname,
		eDisplayName,
		eUserName,
		ePassword,
		eDomain,
		eOutboundProxy,
		eAuthName,
		eVoiceMail,
		eStrRegInterval,
		eStunServer,
		eRtpPortInterval,
		eTailLenInterval,
		eKeepAliveInterval,
		eXmppPriority,
		ePublishSubscribeRefresh,
		eQosSipDscpValue,
		eQosRtpDscpValue,
		eDnsServer,
		eChairPIN
	}

	
	/**
	 * Stays eNotDefined until setPreferenceValidatonMethod is called, so an unconfigured instance
	 * accepts every entry.
	 */
	private EPreferenceValidationMethod 			mPreferenceValidatonMethod = EPreferenceValidationMethod.eNotDefined;
	/**
	 * Trimmed entry from the last positive close, kept so a rejected value can be put back into a
	 * reopened dialog.
	 */
	private String									mEnteredText;
	/**
	 * Stored text at the moment the dialog opened, restored when the new entry fails validation.
	 */
	private String									mLastGoodValue;
	/**
	 * -1 means no color was given; onBindView then leaves the view's own color in place, and the
	 * disabled variants apply when isEnabled() is false.
	 */
	private int 									mTitleTextColor = -1;
	private int 									mTitleTextColorDisabled = -1;
	private int 									mSummaryTextColor = -1;
	private int 									mSummaryTextColorDisabled = -1;

	
	
	public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initializeTextColorValues(context, attrs);
		// The copy/paste block applies only when both the build check and the data-leakage policy
		// check return true.
		if(Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()){
            //block copy/paste from the EditText
            MdmUtils.blockCopyPasteOnEditText(getEditText());
        }
	}

	public CustomEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        
        initializeTextColorValues(context, attrs);
        if(Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()){
            //block copy/paste from the EditText
            MdmUtils.blockCopyPasteOnEditText(getEditText());
        }
	}
	
	/**
	 * Without attributes the four colors stay -1, so rows bound from this constructor keep their
	 * default text colors.
	 */
	public CustomEditTextPreference(Context context) {
		super(context);
        if(Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()){
            //block copy/paste from the EditText
            MdmUtils.blockCopyPasteOnEditText(getEditText());
        }
	}
	
	@Override
	protected boolean shouldPersist() {
		// With false, the framework does not write the text to shared preferences, but setText
		// still updates the in-memory text and the summary.
		return false;
	}
	
	@Override
	public void setText(String text) {
		super.setText(text);
		
		String key = getKey();
		
		// mask the summary for secret preferences (passwords, PIN)
		if (
				TextUtils.equals(key, LocalString.getStr(R.string.Password_PrefKey)) ||
				TextUtils.equals(key, LocalString.getStr(R.string.LdapPassword_PrefKey)) ||
				TextUtils.equals(key, LocalString.getStr(R.string.ChairmanPin_PrefKey)) ||
				TextUtils.equals(key, LocalString.getStr(R.string.IMAPSyncPassword_PrefKey))){
			
			// The mask is a fixed eight asterisks whatever the length, so "abc" and "abcdefgh"
			// show the same summary; only an empty value shows the placeholder.
			setSummary(TextUtils.isEmpty(text) ? LocalString.getStr(R.string.tEmptyPreference) : "********");
		
		} else if (TextUtils.equals(key, LocalString.getStr(R.string.DisplayName_PrefKey))){
			setSummary(TextUtils.isEmpty(text) ? LocalString.getStr(R.string.tEmptyDisplayNamePreference) : text);
			
		} else if (TextUtils.equals(key, LocalString.getStr(R.string.UserName_PrefKey))){
			setSummary(TextUtils.isEmpty(text) ? LocalString.getStr(R.string.tEmptyUsernamePreference) : text);
			
		} else {
			setSummary(TextUtils.isEmpty(text) ? getContext().getString(R.string.tEmptyPreference) : text);
		}
	}
	
	private void initializeTextColorValues(Context context, AttributeSet attrs) {
		// Indices 0 to 3 are read as title, disabled title, summary and disabled summary colors,
		// in the styleable's attribute order.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, com.maxis.voip.R.styleable.CustomEditTextPreference);
		mTitleTextColor = typedArray.getColor(0, -1);
		mTitleTextColorDisabled = typedArray.getColor(1, -1);
		mSummaryTextColor = typedArray.getColor(2, -1);
		mSummaryTextColorDisabled = typedArray.getColor(3, -1);
		
		// optional input type given by the name of an android.text.InputType constant
		String editTextInputType = typedArray.getString(4);
		if (editTextInputType != null && !("".equals(editTextInputType))) {
			try {
				// Resolves a static field by name, so "TYPE_CLASS_NUMBER" yields that constant; an
				// unknown name or any reflection failure is ignored and the default input type
				// stays.
				int type = Class.forName("android.text.InputType").getField(editTextInputType).getInt(null);
				getEditText().setInputType(type);
			} catch (Exception e) {
				//Nothing to do
			}
		}
		
		// Must come after the last read, because the TypedArray cannot be used once recycled.
		typedArray.recycle();
	}

	/************************************************
	 * Shows the dialog with the given value already in the EditText.
	 * @param newText value to show in the EditText
	 ********************************************************************/
	
	public void openDialog(final String newText) {
		// Order matters: showDialog records mLastGoodValue and binds the stored text into the
		// EditText, so the given text is written afterwards to be what the user sees.
		showDialog(null);
		getEditText().setText(newText);
	}
	
	
	@Override
	protected void showDialog(Bundle state) {
		// Taken before the dialog shows; when reopened after a rejection, onDialogClosed has
		// already restored the good value, so this keeps the last accepted text.
		mLastGoodValue = getText();
		super.showDialog(state);
		
		//Workaround for HTC Wildfire on API level 8: shrink paddings around the EditText
		if (Utils.isHTCWildfire() && 8 == Utils.getApiLevel()) {
			_makeMoreRoomForEditText();
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// For a positive result the superclass has already stored the raw entry when its change
		// listener accepts it; the trimmed copy below replaces it.
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			// Trimming means an entry such as "  42 " is validated and stored as "42".
			mEnteredText = getText().toString().trim();

			// A null result means the entry is accepted. Otherwise the steps below revert the text
			// and reopen the dialog, repeating until a valid entry is confirmed or the dialog is
			// cancelled.
			String errorMsg = validateString(mEnteredText);
			Log.d("CustEditTxtPref", "OnDialogClosed()");
			
			// set text
			setText(mEnteredText);
			
			// show error message if needed
			if (errorMsg != null) {
				
				// show error message 
				CustomToast.makeCustText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
				
				// use last valid value
				setText(mLastGoodValue); 
				
				// show value in new EditText instead
				openDialog(mEnteredText);
			}
		}
	}
	
	
	/************************************************
	 * Validates input string and returns error message string if something is not valid or null if everything seems to be ok. 
	 * Returned error message can be shown
	 * @param text validated string
	 * @return String error message string to be shown  
	 ********************************************************************/
	private String validateString(final String text) {

		// Stays null when the entry passes. Empty input is accepted by most cases here;
		// eRtpPortInterval and eTailLenInterval reject it outright.
		String errorMsg = null;
		
		switch(mPreferenceValidatonMethod) {
		case eStrRegInterval:
			if (!Validator.isValidRegistrationInterval(text)) {
				errorMsg = LocalString.getStr(R.string.tRegIntervalIncorrect);
			}
			break;
		case eAuthName:
			if(!Validator.isValidAuthName(text) && !TextUtils.isEmpty(text)){
				errorMsg = LocalString.getStr(R.string.tEnteredUserNameIsNotCorrect1);
			}
			break;
		case eDisplayName:
			if(!Validator.isValidDisplayName(text) && !TextUtils.isEmpty(text)){
				errorMsg = LocalString.getStr(R.string.tEnteredDisplayNameIsNotCorrect);
			}
			break;
		case eUserName:
			if(!Validator.isValidUserName(text) && !TextUtils.isEmpty(text)){
				errorMsg = LocalString.getStr(R.string.tEnteredUserNameIsNotCorrect1);
			}
			break;
		case eStunServer: 
		case eDomain:
			// Accepts an IP address or host name, alone or with a port; an empty entry is allowed
			// and clears the value.
			if (!Validator.isValidIpAddress(text) && !Validator.isValidHostName(text) && 
					!Validator.isValidIPAddressPortCombination(text) && 
					!Validator.isValidHostPortCombination(text) && !TextUtils.isEmpty(text)){
				errorMsg = LocalString.getStr(R.string.tEnteredServerAddressIsNotCorrect1);
			}
			break;
		case eNickname:
			if (!Validator.isValidNickname(text)) {
				errorMsg = LocalString.getStr(R.string.tEnteredNicknameIsNotCorrect);
			}
			break;
		case eNotDefined:
			Log.e("CustEditTxtPref", "Undefined EPreferenceValidationMethod, not initialized");
			break;
		case eOutboundProxy:
			if (!Validator.isValidIpAddress(text) && !Validator.isValidHostName(text)
					&& !Validator.isValidIPAddressPortCombination(text)
					&& !Validator.isValidHostPortCombination(text)
					&& !TextUtils.isEmpty(text)) {
				errorMsg = LocalString
						.getStr(R.string.tEnteredServerAddressIsNotCorrect1);
			}

			break;
		case ePublishSubscribeRefresh:
			// The lower bound is 30, so "29" is rejected and 30 is formatted into the message.
			if(!Validator.isValidInteger(text, 30,Integer.MAX_VALUE)){
				errorMsg = String.format(LocalString.getStr(R.string.tPublishSunscribeRefreshNumberIncorrect), 30);
			}
			break;
		case ePassword:
			break;		// no validation, simply show password
		case eRtpPortInterval:
			// The numbers 1024 and 65535 only fill the message; the range check itself is done by
			// isValidRtpPort.
			if(TextUtils.isEmpty(text) || !Validator.isValidRtpPort(text)){
				errorMsg = String.format(LocalString.getStr(R.string.tRTPPortStartNumberIncorrect), 1024, 65535);				
			}
			break;
		case eTailLenInterval:
			if(TextUtils.isEmpty(text) || !Validator.isValidInteger(text, 0, 1000)){
				errorMsg = String.format(LocalString.getStr(R.string.tECTailStartNumberIncorrect), 0, 1000);				
			}
			break;
		case eVoiceMail:
			if(!Validator.isValidPhoneNumber(text) && !TextUtils.isEmpty(text)){
				errorMsg = LocalString.getStr(R.string.tPhoneNumberIncorrect);
			}
			break;
		case eKeepAliveInterval:
			if(!Validator.isValidInteger(text, 0,Integer.MAX_VALUE)){
				errorMsg = LocalString.getStr(R.string.tKeepAliveIntervalIncorrect);
			}
			break;
		case eXmppPriority:
			if(!Validator.isValidInteger(text, 0, Integer.MAX_VALUE)){
				errorMsg = LocalString.getStr(R.string.tNumberIncorrect);
			}
			break;
		case eQosSipDscpValue:
			if(!Validator.isValidInteger(text, 0, 56)){
				errorMsg = String.format(LocalString.getStr(R.string.tValueIncorrect), 0, 56);
			}
			break;
		case eQosRtpDscpValue:
			if(!Validator.isValidInteger(text, 0, 56)){
				errorMsg = String.format(LocalString.getStr(R.string.tValueIncorrect), 0, 56);
			}
			break;
		case eDnsServer:
			if (!TextUtils.isEmpty(text) && !Validator.isValidIpAddress(text)){
				errorMsg = LocalString.getStr(R.string.tDnsServerValueIncorect);
			}
			break;
		case eChairPIN:
			// Only the length is checked: "123" fails, "1234" and "1234567890" pass, and an empty
			// entry is accepted.
			if(!TextUtils.isEmpty(text) && (text.length() < 4 || text.length() > 10)){
				errorMsg = LocalString.getStr(R.string.tChairmanPinValueIncorect);
			}
			break;
			
		default:
			Log.e("CustEditTxtPref","Not expected EPreferenceValidationMethod, mPreferenceValidatonMethod = " + mPreferenceValidatonMethod);
		}

		return errorMsg;
	}

	/**
	 * Must be called before the user can confirm the dialog; otherwise validateString falls into
	 * the eNotDefined case.
	 */
	public void setPreferenceValidatonMethod(final EPreferenceValidationMethod method) {
		mPreferenceValidatonMethod = method;
	}

	@Override
	public boolean shouldDisableDependents() {
		// Unlike the default EditTextPreference rule, the text plays no part: dependents are
		// disabled only while this preference is disabled, even when the text is empty.
		return !isEnabled();
	}
	
	@Override
	public View getView(View convertView, ViewGroup parent) {
		// convertView is ignored; a new row is inflated on every call, so onBindView always works
		// on a fresh view.
		View view = onCreateView(parent);
		onBindView(view);
		
		return view;
	}
	
	/**
	 * Uses reflection to find the internal title and summary view ids and applies the custom text colors to them.
	 */
	@Override
	protected void onBindView(View view) {
		String baseClass = "com.android.internal.R$id";
		
		int titleStyle = -1;
		int summaryStyle = -1;
		try {
			// These ids come from the platform's internal R class. If the lookup fails, both stay
			// -1, findViewById(-1) returns null, and the title and summary blocks are skipped.
			titleStyle = (Integer) Class.forName(baseClass).getField("title").get(null);
			summaryStyle = (Integer) Class.forName(baseClass).getField("summary").get(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		TextView titleView = (TextView) view.findViewById(titleStyle);
		if (titleView != null) {
			titleView.setText(getTitle());
			if (isEnabled()) {
				if (mTitleTextColor != -1) {
					titleView.setTextColor(mTitleTextColor);
				}
			} else {
				if (mTitleTextColorDisabled != -1) {
					titleView.setTextColor(mTitleTextColorDisabled);
				}
			}
		}
		
		TextView summaryView = (TextView) view.findViewById(summaryStyle);
		if (summaryView != null) {
			// An empty summary hides the view instead of leaving a blank line under the title.
			if (!TextUtils.isEmpty(getSummary())) {
				if (summaryView.getVisibility() != View.VISIBLE) {
					summaryView.setVisibility(View.VISIBLE);
				}
				summaryView.setText(getSummary());
			} else {
				if (summaryView.getVisibility() != View.GONE) {
					summaryView.setVisibility(View.GONE);
				}
			}
			if (isEnabled()) {
				if (mSummaryTextColor != -1) {
					summaryView.setTextColor(mSummaryTextColor);
				}
			} else {
				if (mSummaryTextColorDisabled != -1) {
					summaryView.setTextColor(mSummaryTextColorDisabled);
				}
			}
		}
		
		//dim the views only when the preference asks for it
		if (getShouldDisableView()) {
			setEnabledStateOnViews(view, isEnabled());
		}
	}

	/**
	 * Applies the state to v and, recursively, to every descendant, so nested widgets dim together
	 * with the row.
	 */
	private void setEnabledStateOnViews(View v, boolean enabled) {
		v.setEnabled(enabled);

		if (v instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) v;

			for (int i = parent.getChildCount() - 1; i >= 0; i--) {
				setEnabledStateOnViews(parent.getChildAt(i), enabled);
			}
		}
	}
	
	/**
	 * Removes vertical paddings around the dialog's EditText to give it more room.
	 */
	private void _makeMoreRoomForEditText() {
		// Assumes a fixed dialog hierarchy: the EditText's parent, its third ancestor and its
		// fifth ancestor. outermost must be a ViewGroup, or the casts fail.
		EditText text = getEditText();
		View parent = (View) text.getParent();
		View outer = (View) ((View) parent.getParent()).getParent();
		View outermost = (View) ((View) outer.getParent()).getParent();

		text.setPadding(text.getPaddingLeft(), 0, text.getPaddingRight(), 0);

		parent.setPadding(parent.getPaddingLeft(), 0, parent.getPaddingRight(), 0);
		outer.setPadding(outer.getPaddingLeft(), 0, outer.getPaddingRight(), 0);
		outermost.setPadding(outermost.getPaddingLeft(), 0, outermost.getPaddingRight(), 0);

		View firstChild = ((ViewGroup) outermost).getChildAt(0);
		// The first child of outermost keeps 3 px of top and bottom padding instead of zero.
		firstChild.setPadding(firstChild.getPaddingLeft(), 3, firstChild.getPaddingRight(), 3);
	}
}
