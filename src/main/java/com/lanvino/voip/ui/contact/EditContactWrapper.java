/*
 * Gives access to the views of the edit-contact screen, each found by id on first request and
 * cached for later calls. The text fields also call MdmUtils.blockCopyPasteOnEditText on every
 * fetch when Utils.isGoodDynamicsBuild and the data leakage policy both hold; the image, container
 * and button getters skip that step. A getter returns null when its id is not in the base view,
 * and it looks the id up again on the next call.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Utils;
import com.solmetro.gd.R;

class EditContactWrapper
{
    private View mBaseView;
    private ImageView mContactImage;
    private ImageView mTransparentCircle;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mCompany;
    private EditText mEmail;
    private RelativeLayout mSipAddressContainer;
    private EditText mSipAddress;
    private ImageButton mAddPhoneButton;
    private Button mExtensionButton;
    private Button mSaveContactButton;
    private Button mCancelButton;

    /**
     * The view must be the inflated layout holding the ids used below; no lookup happens until a
     * getter is called.
     */
    public EditContactWrapper(View view)
    {
        mBaseView = view;
    }

    public ImageView getContactImage()
    {
        if (mContactImage == null)
            mContactImage = (ImageView) mBaseView.findViewById(R.id.contacts_edit_ivContactImage);
        return mContactImage;
    }

    public ImageView getTransparentCircle()
    {
        if (mTransparentCircle == null)
            mTransparentCircle = (ImageView) mBaseView
                    .findViewById(R.id.contacts_edit_ivTransparentCircle);
        return mTransparentCircle;
    }

    public EditText getFirstName()
    {
        if (mFirstName == null)
            mFirstName = (EditText) mBaseView.findViewById(R.id.contacts_edit_etFirstName);
        // Checked on each call, so a policy that is on when the field is fetched is applied even
        // if it was off at first lookup.
        if(Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced())
            MdmUtils.blockCopyPasteOnEditText(mFirstName);
        return mFirstName;
    }

    public EditText getLastName()
    {
        if (mLastName == null)
            mLastName = (EditText) mBaseView.findViewById(R.id.contacts_edit_etLastName);
        if(Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced())
            MdmUtils.blockCopyPasteOnEditText(mLastName);
        return mLastName;
    }

    public EditText getCompany()
    {
        if (mCompany == null)
            mCompany = (EditText) mBaseView.findViewById(R.id.contacts_edit_etCompany);
        if(Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced())
            MdmUtils.blockCopyPasteOnEditText(mCompany);
        return mCompany;
    }
    
    public EditText getEmail()
    {
        if (mEmail == null)
            mEmail = (EditText) mBaseView.findViewById(R.id.contacts_edit_etEmail);
        if(Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced())
            MdmUtils.blockCopyPasteOnEditText(mEmail);
        return mEmail;
    }

    public EditText getSipAddress()
    {
        if (mSipAddress == null)
            mSipAddress = (EditText) mBaseView.findViewById(R.id.contacts_edit_etSipAddress);
        if(Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced())
            MdmUtils.blockCopyPasteOnEditText(mSipAddress);
        return mSipAddress;
    }
    
    public RelativeLayout getSipAddressContainer()
    {
        if (mSipAddressContainer == null)
            mSipAddressContainer = (RelativeLayout) mBaseView.findViewById(R.id.contacts_rlSipAddressContainer);
        return mSipAddressContainer;
    }
    
    public ImageButton getAddPhoneButton()
    {
        if (mAddPhoneButton == null)
            mAddPhoneButton = (ImageButton) mBaseView.findViewById(R.id.contacts_edit_ibAddNumber);
        return mAddPhoneButton;
    }

    public Button getExtensionButton()
    {
        if (mExtensionButton == null)
            mExtensionButton = (Button) mBaseView.findViewById(R.id.contacts_edit_ibSelectExtension);
        return mExtensionButton;
    }

    public Button getSaveContactButton()
    {
        if (mSaveContactButton == null)
            mSaveContactButton = (Button) mBaseView.findViewById(R.id.contacts_edit_ibSaveContact);
        return mSaveContactButton;
    }

    public Button getCancelButton()
    {
        if (mCancelButton == null)
            mCancelButton = (Button) mBaseView.findViewById(R.id.contacts_edit_ibCancel);
        return mCancelButton;
    }
}
