/*
 * Full-screen dialog that lets the user pick an existing contact to receive a number. Text typed
 * in the search field is trimmed and passed to the list adapter's filter, and the empty-list
 * message switches between no contacts and no matches. Tapping a row loads the contact's full
 * info, hands it with the stored number to the callback when it is found, and then dismisses the
 * dialog. The dialog observes the contacts controller from construction until onStop, and list
 * changes or loads re-apply the current filter.
 */
package com.lanvino.voip.ui.contact;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsAddToExisting extends Dialog implements AdapterView.OnItemClickListener, IContactsUICtrlObserver
{
    private EditText                        mSearch;
    private ListView                        mContactList;
    private TextView                        mEmptyList;
    private ContactTabScreenListAdapter     mAdapter;
    private MainActivity                    mMainActivity;

    private IContactsAddToExistingCallback  mCallback;
    private IContactsUICtrlEvents           mContactUIEvents;
    private String                          mNumber;
    /**
     * Last filter text, reused when the contact list changes. It is null until filter is first
     * called.
     */
    private String                          mFilter;
    
    public ContactsAddToExisting( MainActivity inMainActivity, final IContactsAddToExistingCallback inCallback,
        final String inNumber, int inTheme )
    {
        super( inMainActivity, inTheme );
        mCallback = inCallback;
        mContactUIEvents = inMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
        mNumber = inNumber;
        mAdapter = new ContactTabScreenListAdapter( inMainActivity );
        setTitle( R.string.updateExistingLogContactDetails );
        // The content view must be set before the findViewById calls that follow. The text watcher
        // field is initialised before this constructor body runs, so it is not null at the
        // addTextChangedListener call.
        setContentView( R.layout.contacts_list );
        getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) ;
        mSearch = (EditText)findViewById( R.id.et_cl_search );
        mSearch.addTextChangedListener( mFilterTextWatcher );
        // Copy and paste on the search field is blocked only when this is a Good Dynamics build
        // and the data leakage policy is enforced.
        if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()){
            MdmUtils.blockCopyPasteOnEditText(mSearch);
        }
        mContactList = (ListView)findViewById( R.id.contact_list );
        mContactList.setOnItemClickListener( this );
        mContactList.setAdapter( mAdapter );
        
        mEmptyList = (TextView)findViewById( R.id.tv_cl_empty );
        // The list shows this view whenever the adapter has no rows; filter sets its text.
        mContactList.setEmptyView( mEmptyList );
        ViewGroup rootView = (ViewGroup)findViewById( android.R.id.content );
        List<ColoringData> coloredViews = new ArrayList<ColoringData>();
        // Only the contact list is colored, using the selection color setting.
        coloredViews.add(new ColoringData(R.id.contact_list, null,  ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        ColoringHelper.colorViews(rootView, coloredViews);
        Utils.applyFontsToAllChildViews( rootView, true );
        mMainActivity = inMainActivity;
        // The observer is attached last, after the adapter and views exist, because callbacks call
        // filter, which uses mAdapter, mSearch and mEmptyList.
        mMainActivity.getUIController().getContactsUICBase().getObservable().attachObserver( this );
    }
    
    @Override
    public void onStop(){
        // Detaches the observer attached in the constructor, so list updates stop reaching a
        // stopped dialog.
        mMainActivity.getUIController().getContactsUICBase().getObservable().detachObserver( this );
    }
    
    /** Handles contact selection */
    @Override
    public void onItemClick( AdapterView<?> inParent, View inView, int inPosition, long inId )
    {
        // The row is read through the adapter, so the position refers to the current filtered
        // list.
        ContactData contactData = (ContactData)inParent.getAdapter().getItem( inPosition );
        int id = contactData.getId();
        ContactFullInfo contactInfo = mContactUIEvents.getFullContactData( id );
        if (contactInfo != null)
            mCallback.onExistingContactSelected( contactInfo, mNumber );
        dismiss();
    }

    /** Filters contact list on name search */
    TextWatcher mFilterTextWatcher = new TextWatcher()
    {
        public void afterTextChanged( Editable s )
        {
        }
        
        public void beforeTextChanged( CharSequence s, int start, int count, int after )
        {
        }
        
        public void onTextChanged( CharSequence s, int start, int before, int count )
        {
            // The text is trimmed here, so leading and trailing spaces never reach the adapter.
            filter( s.toString().trim() );
        }
    };
    
    protected void filter(String aFilter){
        mFilter = aFilter;
        mAdapter.filterContactsForAddToExisting( mFilter );
        // The message depends on the raw field length, not on the trimmed filter: an empty field
        // means the list has no contacts, any text means nothing matched.
        if(mSearch.length()==0)
            mEmptyList.setText( R.string.cl_warning_no_contacts );
        else
            mEmptyList.setText( R.string.cl_warning_no_matches );
    }
    
    @Override
    public void show(){
        // Filtering with an empty string before showing loads the full contact list into the
        // adapter.
        filter("");
        super.show();
    }
    
    @Override
    public void onContactListChanged()
    {
        // If this runs before show, mFilter is null, and the adapter treats null as showing all
        // contacts.
        filter( mFilter );
    }

    @Override
    public void onContactsLoaded()
    {
        filter( mFilter );
    }

    @Override
    public void onContactDeleted()
    {}
}
