/*
 * Row holder for the contact list: it finds the image and first and last name views of one list
 * item on demand and keeps them. The adapter stores it as the row's tag, so a recycled row reuses
 * the views it already found.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetro.gd.R;

class ContactTabScreenItemWrapper {
    
    private View mBaseView;
    private ImageView mContactImage;
    private TextView mContactFirstName;
    private TextView mContactLastName;
    
    /**
     * No lookup happens here; each getter calls findViewById the first time it is asked.
     */
    public ContactTabScreenItemWrapper( View inBaseView ) {
        mBaseView = inBaseView;
    }
    
    // Lazily resolved getters
    public ImageView getContactImage() {
        if (mContactImage == null) {
            mContactImage = (ImageView)mBaseView.findViewById(R.id.contact_image);
        }
        return mContactImage;
    }

    public TextView getContactFirstName() {
        if (mContactFirstName == null) {
            mContactFirstName = (TextView)mBaseView.findViewById(R.id.cl_contact_first_name);
        }
        return mContactFirstName;
    }
    
    public TextView getContactLastName() {
        if (mContactLastName == null) {
            mContactLastName = (TextView)mBaseView.findViewById(R.id.cl_contact_last_name);
        }
        return mContactLastName;
    
    }
}
