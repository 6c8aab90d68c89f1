/*
 * Finds and caches the three views of one phone-number row on first request. The number field also
 * consumes long clicks. When Utils.isGoodDynamicsBuild and the data leakage policy both hold, it
 * has copy and paste blocked.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Utils;
import com.solmetro.gd.R;

class EditContactNumberItemWrapper implements View.OnLongClickListener {
	private View mBaseView;
	private Button mPhoneType;
	private EditText mNumber;
	private ImageButton mDelete;

	public EditContactNumberItemWrapper(View view) {
		mBaseView = view;
	}

	public Button getPhoneType() {
		if (mPhoneType == null)
			mPhoneType = (Button)mBaseView.findViewById(R.id.contacts_edit_item_bPhoneType);
		return mPhoneType;
	}

	public EditText getNumber() {
		if (mNumber == null)
		{
			mNumber = (EditText)mBaseView.findViewById(R.id.contacts_edit_item_etNumber);
			mNumber.setOnLongClickListener(this);
		}
		// The policy check runs on every call, not only on the first lookup.
		if(Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced())
	        MdmUtils.blockCopyPasteOnEditText(mNumber);
		return mNumber;
	}

	public ImageButton getDeleteButton() {
		if (mDelete == null)
			mDelete = (ImageButton)mBaseView.findViewById(R.id.contacts_edit_item_ibDelete);
		return mDelete;
	}

	// Consumes long clicks on the number field
	@Override
	public boolean onLongClick(View view) {
		return true;
	}
}
