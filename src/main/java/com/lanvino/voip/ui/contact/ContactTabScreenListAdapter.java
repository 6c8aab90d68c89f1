/*
 * Feeds a ListView with contacts taken from the contacts UI controller and builds each row from an
 * inflated or recycled item layout. The constructor copies the controller's current contacts into
 * the list the rows are read from. filterContactsForAddToExisting narrows the contacts by a
 * case-insensitive substring of the display name and then swaps the filtered list in and notifies
 * observers. getView picks a display name, splits it at the first space across two text views and
 * shows the photo or a default avatar. getResourceID maps ERscIDs constants to layout, drawable
 * and view ids.
 */
package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class ContactTabScreenListAdapter extends BaseAdapter
{
    /**
     * The list the rows are read from. After a refresh it is the same object as the last filtered
     * list, so a later doFiltering that clears and refills mContacts acts on that list.
     */
    private List<ContactData>           mContacts;
    private LayoutInflater              mInflater;
    private Drawable                    mDefaultPhoto;
    private IContactsUICtrlEvents       mContactsUiCtrl;
    private ISettingsUiCtrlActions      mSettingsUICtrl;
    private MainActivity                mMainActivity;
    private ArrayList<ContactData>      mFilteredList;
    /**
     * Last query that was applied. A new query that extends it is matched only against the current
     * mContacts.
     */
    private String                      mFilterString = "";
    
    public ContactTabScreenListAdapter( MainActivity inMainActivity )
    {
        // Both controllers are read from the activity once; the settings controller is stored but
        // not used by the code shown.
        mMainActivity = inMainActivity;
        mContactsUiCtrl = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
        mSettingsUICtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mInflater = (LayoutInflater)inMainActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // The default avatar is loaded once and shared by every row whose contact has no photo.
        mDefaultPhoto = mMainActivity.getResources().getDrawable( getResourceID( ContactScreen.ERscIDs.EDefaultPhoto ) );
        mContacts = new ArrayList<ContactData>();
        Collection<ContactData> tmpContacts = mContactsUiCtrl.getContacts();
        // A null collection from the controller leaves the list empty instead of throwing.
        if(tmpContacts != null)
        	mContacts.addAll( tmpContacts );
    }
    
    /**
     * Returns a layout, drawable or view id depending on the constant, or -1 for any constant not
     * listed. Callers must use the result where that kind of id is expected.
     */
    protected static int getResourceID( ContactScreen.ERscIDs inRscID )
    {
        int id = -1;
        
        switch( inRscID )
        {
        case EDefaultPhoto:
            id = R.drawable.default_avatar;
            break;
            
        case EListLayout:
            id = R.layout.contacts_list_item_in_dialog;
            break;
        case EContactImage:
            id = R.id.contact_image;
            break;
        case EContactFirstName:
            id = R.id.cl_contact_first_name;
            break;
        case EContactLastName:
            id = R.id.cl_contact_last_name;
            break;

        case EListView:
            id = R.layout.contacts_screen;
            break;
        case EListViewEmpty:
            id = R.id.tv_cl_empty;
            break;
        case EContactsList:
            id = R.id.contact_list;
            break;
        case EProgressBar_ID:
            id = R.id.pb_contact_screen;
            break;
            
        case EContactPresenceImage:
            id = R.id.cl_presence_status_iv;
            break;
        case EBuddyNote:
            id = R.id.cl_buddy_note;
            break;
            
        default:
            id = -1;
            break;
        }

        return id;
    }

    public void filterContactsForAddToExisting( String aQuery ) {
        // The order matters: doFiltering rebuilds mFilteredList, which is then installed as the
        // row source.
        doFiltering( aQuery );
        refreshDataForAddToExisting( mFilteredList );
    }
    
    /**
     * Example: after "a", the query "an" starts with "a", so only the names that matched "a" are
     * searched, because any name containing "an" also contains "a". Then "b" does not start with
     * "an", so the full contact list is reloaded first.
     */
    private void doFiltering( String aQuery ) {
        mFilteredList = new ArrayList<ContactData>();
        //filtration optimisation
        if(aQuery == null || aQuery.trim().isEmpty() || !aQuery.startsWith(mFilterString)){
            mContacts.clear();
            // A null, blank or non-extending query reloads the full contact list from the
            // controller before matching.
            mContacts.addAll( mContactsUiCtrl.getContacts() );
        }
        if( aQuery != null && !aQuery.trim().isEmpty() ) {
            for (ContactData cdata : mContacts) {
                if(cdata.getDisplayName()!=null){
                    // Both strings are lowercased with the default locale, so the match ignores
                    // case. Contacts with a null display name never match.
                    String cname = cdata.getDisplayName().toLowerCase(Locale.getDefault());
                    if(cname.contains(aQuery.toLowerCase(Locale.getDefault()))){
                        mFilteredList.add( cdata );
                    }
                }
            }
        }else{
            // A null or blank query yields every contact, taken fresh from the controller.
            mFilteredList.addAll( mContactsUiCtrl.getContacts() );
        }
        // A null query is stored as an empty string, so the next startsWith check never sees null.
        if(aQuery==null)
            mFilterString = "";
        else
            mFilterString = aQuery;
    }
    
    @Override
    public int getCount()
    {
        return mContacts != null ? mContacts.size() : 0;
    }
    
    @Override
    public Object getItem( int position )
    {
        return mContacts !=  null ? mContacts.get( position ) : null;
    }
    
    @Override
    public long getItemId( int position )
    {
        // The position is used as the id, so ids change whenever filtering reorders or removes
        // rows.
        return position;
    }
    
    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View view;
        ContactTabScreenItemWrapper listItem;
        String displayName = null;
        
        // A new row is inflated with no parent and gets a holder as its tag; a recycled row reuses
        // the holder already stored on it.
        if( null == convertView )
        {
            view = mInflater.inflate( getResourceID( ContactScreen.ERscIDs.EListLayout ), null );
            listItem = new ContactTabScreenItemWrapper( view );
            view.setTag( listItem );
        }
        else
        {
            view = convertView;
            listItem = (ContactTabScreenItemWrapper)view.getTag();
        }
        
        ContactData contact = mContacts.get( position );
        // When Utils.isCompatible(11) is false, the name is built from its parts: mDisplayOrder 2
        // gives "Last, First", otherwise "First Last". Blank parts are skipped, and the display
        // name is used if both parts are blank. Example: first " Ann ", last "Lee", order 2 gives
        // "Lee, Ann".
        if(!Utils.isCompatible(11)){
            if( Utils.mDisplayOrder == 2 )
            {
                if( contact.getLastName() != null && !contact.getLastName().trim().equals( "" ) )
                    displayName = contact.getLastName().trim();
                if( contact.getFirstName() != null && !contact.getFirstName().trim().equals( "" ) )
                {
                    if( displayName != null )
                        displayName += ", " + contact.getFirstName().trim();
                    else
                        displayName = contact.getFirstName().trim();
                }
            }
            else
            {
                if( contact.getFirstName() != null && !contact.getFirstName().trim().equals( "" ) )
                    displayName = contact.getFirstName().trim();
                if( contact.getLastName() != null && !contact.getLastName().trim().equals( "" ) )
                {
                    if( displayName != null )
                        displayName += " " + contact.getLastName().trim();
                    else
                        displayName = contact.getLastName().trim();
                }
            }
            if( displayName==null ) {
                String cDisplayName = contact.getDisplayName();
                displayName = cDisplayName;
            }
        }else {
            displayName = contact.getDisplayName(); 
        }
        // Set values and tags on the first/last name views; the tags are always set.
        changeGuiForFirstLastName(listItem.getContactFirstName(),
                listItem.getContactLastName(), displayName,
                contact.getId()) ;
        
        // Every bind sets either the photo or the default image, so a recycled row never keeps a
        // previous contact's picture.
        Bitmap contactPhoto = contact.getPhoto();
        
        if (contactPhoto!=null)
            listItem.getContactImage().setImageBitmap( contactPhoto );
        else
            listItem.getContactImage().setImageDrawable( mDefaultPhoto );

        // Fonts are applied again on every bind, including to recycled rows.
        Utils.applyFontsToAllChildViews( (ViewGroup)view , true);
        
        return view;
    }

    /**
     * Splits the name at spaces: the first token goes to the first view and the remaining tokens,
     * joined by spaces, go to the last view. Example: "Mary Ann Lee" gives "Mary" and "Ann Lee".
     * An empty part hides its view. Tags carry the contact id and are set before the null-name
     * return, so if the name is null the views keep their earlier text and visibility.
     */
    private void changeGuiForFirstLastName(TextView contactFirstNameView,
			TextView contactLastNameView, String displayName, int id) {
    	
    	if (contactFirstNameView == null || contactLastNameView == null)
    		return;
    	
    	contactFirstNameView.setTag(id);
    	contactLastNameView.setTag(id);
    	
    	if (displayName == null)
    		return;
    	
		if (displayName.contains(" ")) {

			String[] displayNameTokens = displayName.trim().split(" ");

			String firstName = displayNameTokens[0].trim();
			String lastName = "";

			for (int i = 1; i < displayNameTokens.length; i++)
				lastName += " " + displayNameTokens[i].trim();
			
			if (firstName.trim().isEmpty())
				contactFirstNameView.setVisibility(View.GONE);
			else {
				contactFirstNameView.setText(firstName.trim());
				contactFirstNameView.setVisibility(View.VISIBLE);
			}

			if (lastName.trim().isEmpty())
				contactLastNameView.setVisibility(View.GONE);
			else {
				contactLastNameView.setText(lastName.trim());
				contactLastNameView.setVisibility(View.VISIBLE);
			}
		} else {

			// A name without spaces goes entirely into the first view, and the last-name view is
			// hidden.
			contactLastNameView.setVisibility(View.GONE);

			if (displayName.trim().isEmpty())
				contactFirstNameView.setVisibility(View.GONE);
			else {
				contactFirstNameView.setText(displayName.trim());
				contactFirstNameView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A null list is ignored. Otherwise the given list becomes the row source by reference, not as
	 * a copy.
	 */
	public void refreshDataForAddToExisting(ArrayList<ContactData> contacts) {
		if (contacts!=null) {
			mContacts = contacts;
			notifyDataSetChanged();
		}
	}

    
}
