/*
 * Read-only contact details screen built on ContactDetailsScreen and identified as
 * EScreen.ViewContacts. It observes presence changes from onCreate to onDestroy, and it hides the
 * navigation screen while started and shows it again on stop. An edit click takes one of two
 * paths. A Genband friend with a negative id is reloaded from the Genband contact controller and
 * opened in the friend editor. Any other contact's full local record is reloaded and opened in the
 * edit screen, in Regular or Genband mode to match this screen's view type. The screen has no list
 * adapter and no search.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.solmetro.gd.R;

public class ContactsViewScreen extends ContactDetailsScreen implements IPresenceUIObserver {
     public ContactsViewScreen(MainActivity aActivity) {
        super(aActivity);
    }

    @Override
    public EScreen getScreen() {
        return EScreen.ViewContacts;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // The attachment here is paired with the detach in onDestroy, so presence updates arrive
        // only while the screen exists.
        getMainActivity().getUIController().getPresenceUICBase().getObservable().attachObserver(this);
    }

    @Override
    protected void onStart() {
        // The navigation screen is hidden after the base start and shown again in onStop before
        // the base stop, so the two calls are balanced.
        super.onStart();
        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
    }
    
    @Override
    protected void onStop() {
        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        getMainActivity().getUIController().getPresenceUICBase().getObservable().detachObserver(this);
        super.onDestroy();
    }

    @Override
    public void onEditContactClicked(View v, ContactFullInfo contact) {
        // Editing button clicked
        if (contact.getType() == ContactFullInfo.ContactFullInfoType.eGenbandFriends && contact.getId() < 0) {
            try {
                // The fetch can throw GenbandException; its message is shown as a toast and no
                // screen changes.
                GenbandContactDataObject contactData = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents().getContact(contact.getRawKey(), contact.getAccountId());
                if (contactData!=null) {
                    contact = GenbandContactDataConversion.getFriendsContactFullInfo(contactData);
                    // The contact is stored for the screens before showScreen, so the opened
                    // editor reads the fresh record.
                    getContactUICtrl().setContactForScreens(contact);
                    getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
                } else {
                    // A null result means the friend was not found, so the friends list is opened
                    // and a toast reports the server synchronization.
                    getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eGBFriendsContactListScreen);
                    CustomToast.makeCustText(getMainActivity(), R.string.tSynchronizationWithTheServerHasHappened, Toast.LENGTH_LONG).show();
                }
            } catch (GenbandException exception) {
                CustomToast.makeCustText(getMainActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            // The full record is reloaded by local id before it is stored, so the editor receives
            // complete data.
            contact = getContactUICtrl().getFullContactData(contact.getId());
            getContactUICtrl().setContactForScreens(contact);
            // The ordinals are compared: Regular maps to Regular, and every other view type maps
            // to Genband.
            final ContactsEditScreen.ContactEditScreenType screenViewType = ( getContactViewScreenType().ordinal() == ContactDetailsScreen.ContactViewScreenType.Regular.ordinal() ) ? 
                    ContactsEditScreen.ContactEditScreenType.Regular : ContactsEditScreen.ContactEditScreenType.Genband;
            // The key pairs the edit screen id with the chosen type, so the screen manager can
            // tell the two edit modes apart.
            final ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.eEditContacts.getScreenID(), screenViewType);
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey);
        } 
    }
    
    @Override
    public void onPresenceStatusChanged( Account account, String aOurUuid, Presence.EPresenceStatus aNewStatus, String aNote )
    {
        // The change is passed straight to the base class, which handles it.
        super.onPresenceStatusChanged( account, aOurUuid, aNewStatus, aNote );
    }

    @Override
    protected BaseAdapter getCurrentAdapter() {
        // Returns null because this screen has no contact list; searchContacts below does nothing
        // for the same reason.
        return null;
    }

    @Override
    protected void searchContacts(CharSequence query) {
    }
}
