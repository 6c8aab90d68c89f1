/*
 * Builds a single-choice dialog listing a "none" entry followed by one entry per given
 * PhoneNumber, each showing its number. Selecting an item dismisses the dialog and passes the
 * chosen text to the callback, with an empty string for "none". The dialog is created in the
 * constructor and shown through the UI controller's dialog service.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;

import java.util.ArrayList;

class ExtensionDialogChoose
	implements DialogInterface.OnClickListener
{
	private MainActivity mMainAct;
	private IIMPresenceExtensionChooseCallback mCallback;
    private PhoneSimpleAdapter mAdapter;
    private AlertDialog.Builder mAlertDialogBuilder;
    private AlertDialog mAlertDialog;
    /**
     * Marker code for the "none" entry, distinct from the -999 code given to every real entry.
     */
    private final int EmptyExtension = -100;
    
	public ExtensionDialogChoose(MainActivity act, ArrayList<PhoneNumber> extensions,
								 IIMPresenceExtensionChooseCallback callback)
	{
		mMainAct = act;
		mCallback = callback;
		createExtensionListAdapter(extensions);
		mAlertDialogBuilder = new AlertDialog.Builder(mMainAct);
		mAlertDialogBuilder.setTitle(LocalString.getStr(R.string.ce_contact_chose_extension));
		mAlertDialogBuilder.setIcon(R.drawable.icon);
		// Item 0, the "none" entry, starts checked.
		mAlertDialogBuilder.setSingleChoiceItems(mAdapter, 0 , this);
		mAlertDialogBuilder.setCancelable(true);
		mAlertDialog = mAlertDialogBuilder.create();
	}
	
    public void show()
    {
    	if (mAlertDialog != null)
    		mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
		// which indexes the adapter list: 0 is "none" and item i is extension i-1.
		PhoneSubType pst = mAdapter.getItem(which);
		String sip = pst.Name;
		if (pst.Code == EmptyExtension) sip = "";
		mCallback.onIMPresenceChoosen(sip);
	}
	
	private void createExtensionListAdapter(ArrayList<PhoneNumber> extensions)
	{
		ArrayList<PhoneSubType> sipAddr = new ArrayList<PhoneSubType>();
		PhoneSubType none = new PhoneSubType();
		none.Code = EmptyExtension;
		none.Name = mMainAct.getResources().getString(R.string.ce_contact_extension_none);
		sipAddr.add(none);
		for(PhoneNumber pn : extensions)
		{
			PhoneSubType pst = new PhoneSubType();
			pst.Code = -999;
			pst.Name = pn.getNumber();
			sipAddr.add(pst);
		}
		mAdapter = new PhoneSimpleAdapter(mMainAct, android.R.layout.simple_list_item_1, sipAddr);
	}

}
