/*
 * Caches the child views of a contact details layout so callers can reach each widget without
 * repeating lookups. Each getter searches the base view by resource id on its first call, stores
 * the result in its field and returns that stored reference on later calls. Getters can be called
 * in any order, and nothing is looked up until a getter asks for it. If an id is not in the
 * inflated layout, findViewById returns null, so the getter returns null and searches again on the
 * next call.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmetro.gd.R;

class ContactScreenWrapper {
    
    /**
     * Root of the inflated layout that every getter searches. It is set once in the constructor
     * and never replaced, so cached children always belong to this one view tree.
     */
    private View mBaseView;
    private ImageView mContactImage;
    private TextView mContactNameInfo;
    private TextView mContactNameTitle;
    private TextView mCompany;
    private ImageView mPresenceImage;
    private TextView mPresenceNote;
    private TextView mSendEMail;
    private TextView mSendIM;
    
    private Button mSendIMButton;
    private Button mSendEmailButton;
    private ImageButton mEditContactButton;
    
    private View mPhoneDivider;
    private LinearLayout mPhoneContainer;
    
    private Button mAddAsFriendButton;
    private Button mAddToNativeButton;
    
    /**
     * Only stores the root. No child lookup happens here, so building the wrapper costs nothing
     * until a getter is used.
     */
    public ContactScreenWrapper( View inBaseView ) {
        mBaseView = inBaseView;
    }
    
    // Lazily resolved getters
    public ImageView getContactImage() {
        // A null field means the view has not been found yet. A view that is found is never looked
        // up again.
        if (mContactImage == null) {
            mContactImage = (ImageView)mBaseView.findViewById(R.id.contacts_view_ivContactImage);
        }
        return mContactImage;
    }

    public TextView getContactNameInfo() {
        if (mContactNameInfo == null) {
            mContactNameInfo = (TextView)mBaseView.findViewById(R.id.contacts_view_tvContactNameInfo);
        }
        return mContactNameInfo;
    }
    
    public TextView getContactNameTitle() {
        if (mContactNameTitle == null) {
            mContactNameTitle = (TextView)mBaseView.findViewById(R.id.contacts_view_tvContactNameTitle);
        }
        return mContactNameTitle;
    }

    public TextView getCompany() {
        if (mCompany == null) {
            mCompany = (TextView)mBaseView.findViewById(R.id.contacts_view_tvContactCompany);
        }
        return mCompany;
    }

    public ImageView getPresenceImage() {
        if (mPresenceImage == null) {
            mPresenceImage = (ImageView)mBaseView.findViewById(R.id.contacts_view_ivPresenceImage);
        }
        return mPresenceImage;
    }

    public TextView getPresenceNote() {
        if (mPresenceNote == null) {
            mPresenceNote = (TextView)mBaseView.findViewById(R.id.contacts_view_tvPresenceNote);
        }
        return mPresenceNote;
    }

    public TextView getSendEMail() {
        if (mSendEMail == null) {
            mSendEMail = (TextView)mBaseView.findViewById(R.id.contacts_view_tvSendMail);
        }
        return mSendEMail;
    }

    public TextView getSendIM() {
        if (mSendIM == null) {
            mSendIM = (TextView)mBaseView.findViewById(R.id.contacts_view_tvSendIM);
        }
        return mSendIM;
    }

    /**
     * The result is cast to Button, so the layout element with this id must be a Button or a
     * subclass, or the first call throws ClassCastException.
     */
    public Button getSendIMButton() {
        if (mSendIMButton == null) {
            mSendIMButton = (Button)mBaseView.findViewById(R.id.contacts_view_ibSendIM);
        }
        return mSendIMButton;
    }
    
    public Button getSendEmailButton() {
        if (mSendEmailButton == null) {
            mSendEmailButton = (Button)mBaseView.findViewById(R.id.contacts_view_ibSendMail);
        }
        return mSendEmailButton;
    }
    
    public ImageButton getEditContactButton() {
        if (mEditContactButton == null) {
            // This element must be an ImageButton, unlike the send and add buttons, which are cast
            // to Button.
            mEditContactButton = (ImageButton)mBaseView.findViewById(R.id.contacts_view_ibEditContacts);
            
        }
        return mEditContactButton;
    }
    
    public View getPhoneDivider() {
        if (mPhoneDivider == null) {
            // No cast here, so the divider can be any View type in the layout.
            mPhoneDivider = mBaseView.findViewById(R.id.contacts_view_phoneDivider);
        }
        return mPhoneDivider;
    }

    public LinearLayout getPhoneContainer() {
        if (mPhoneContainer == null) {
            // Resolves the parent container id; phone rows are expected to be added into or read
            // from this LinearLayout.
            mPhoneContainer = (LinearLayout)mBaseView.findViewById(R.id.contacts_view_llPhoneContainer_parent);
        }
        return mPhoneContainer;
    }

    public Button getAddAsFriendButton() {
        if (mAddAsFriendButton == null) {
            mAddAsFriendButton = (Button)mBaseView.findViewById(R.id.contacts_view_ibAddAsFriend);
        }
        return mAddAsFriendButton;
    }

    public Button getAddToNativeButton() {
        if (mAddToNativeButton == null) {
            mAddToNativeButton = (Button)mBaseView.findViewById(R.id.contacts_view_ibAddToNative);
        }
        return mAddToNativeButton;
    }
}
