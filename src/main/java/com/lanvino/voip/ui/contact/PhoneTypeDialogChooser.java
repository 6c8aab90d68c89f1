/*
 * Builds the list of type choices once, at construction, and then shows it in a dialog through the
 * dialog UI controller each time showPhoneType is called. A pick is reported to the callback as
 * the chosen code with its label.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;

import java.util.ArrayList;

/**
 * Asks for the type of a phone number (home, mobile, work, ...) among the provider's types, or the
 * softphone type, labelled with the brand's name.
 */
class PhoneTypeDialogChooser implements DialogInterface.OnClickListener {

	private MainActivity		mMainAct;
	private ITypeChooseCallback	mCallback;
	private PhoneSimpleAdapter	mAdapter;

	public PhoneTypeDialogChooser(MainActivity act, ITypeChooseCallback callback) {
		mMainAct = act;
		mCallback = callback;
		ArrayList<PhoneSubType> types = new ArrayList<PhoneSubType>();
		// Every provider code from TYPE_HOME through TYPE_MMS, in code order, named by the
		// platform's localized label for that code.
		for (int type = Phone.TYPE_HOME; type <= Phone.TYPE_MMS; type++) {
			PhoneSubType subType = new PhoneSubType();
			subType.Code = type;
			subType.Name = Phone.getTypeLabel(act.getResources(), type, "").toString();
			types.add(subType);
		}
		PhoneSubType softphone = new PhoneSubType();
		// -999 marks the brand entry: onClick passes the brand name as the label only for this
		// code, and an empty label for every provider type.
		softphone.Code = -999;
		softphone.Name = Utils.getBrandName();
		types.add(softphone);
		mAdapter = new PhoneSimpleAdapter(act, android.R.layout.simple_list_item_1, types);
	}

	public void showPhoneType() {
		AlertDialog dialog = new AlertDialog.Builder(mMainAct)
			.setTitle(LocalString.getStr(R.string.tChoosePhoneType))
			.setAdapter(mAdapter, this)
			.create();
		mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().show(dialog);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the row index, which matches the order of the types list built in the
		// constructor.
		PhoneSubType type = mAdapter.getItem(which);
		mCallback.onSubTypeChoosen(type.Code, type.Code == -999 ? type.Name : "");
	}
}
