/*
 * Abstract base for a contacts list screen. It builds the list with a header spacer, an empty-text
 * view, a progress bar and a tappable letter index, and registers itself with the settings,
 * contacts, accounts and buddy controllers, plus the sync controller when that feature flag is on;
 * onDestroy detaches them all again. Contact rows flow from the contacts UI controller into the
 * nested BriaContactsListAdapter, which either copies the controller's whole collection or narrows
 * it through its ContactsFilter; publishing a filter result replaces the rows, rebuilds the
 * section index and calls back into the screen to redraw the letters and empty view. Clicks and
 * context-menu choices turn a list position into a full contact through getContactFB, hand it to
 * the controller with setContactForScreens, and open a details, edit, SMS or IM screen. Subclasses
 * supply the tab visibility, per-row presence views, the delete dialog and the log tag.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.ObservableListView;
import com.lanvino.common.customelements.RefreshBarHandler;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The screen itself is the listener for option and context menus, item clicks and button clicks,
 * and the observer for accounts, buddy, contacts, sync and settings events, so every callback
 * below lands on this one object.
 */
public abstract class ContactScreen extends ContactBaseScreen implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, IAccountsUiCtrlObserver, IBuddyUICtrlObserver, IContactsUICtrlObserver, INabSyncUICtrlObserver, ISettingsUiObserver {

    public static final int RESET_EDIT_CONTACT_DETAIL_ID = -100;
    
    private static final String LOG_TAG = "ContactScreen";

    protected String[] mColumns;
    protected int[] mNames;

    // ---------------------------------------------------------------------
    protected int mItemIndexSelected = -1; // for repositioning of contact
                                           // list after the detail row
    protected int mContactIdSelected = -1; // for sms
    /**
     * Set only by handleContactSyncRequest when a sync is started from this screen. onSyncComplete
     * shows its failure dialog only while this is true and then clears it, so a sync started
     * elsewhere that fails raises no dialog here.
     */
    private boolean mContactSyncStarted;
    
    protected ISettingsUiCtrlActions mSettingsUICtrl;
    
    /**
     * Static, so every instance shares the last filter text and its length, and they outlive a
     * recreated screen. ContactsFilter reads both to decide whether a new search can narrow the
     * previous results, and onStart resynchronises the size from the search box.
     */
    protected static int mFilterSize = 0;
    protected static CharSequence mFilter = "";
    protected ObservableListView mContactList;
    // ---------------------------------------------------------------------
    public BriaContactsListAdapter mCurAdapter;
    // ---------------------------------------------------------------------
    protected SearchControlHandler mSearchHandler;
    // ---------------------------------------------------------------------
    private RefreshBarHandler mRefreshBarHandler;
    protected Button mSwitchToAllContacts;
    /**
     * Hidden by _showHideBuddyList when its feature is enabled but the ImPresence setting is off;
     * a null result from findViewById is tolerated there.
     */
    protected Button mSwitchToGBFriendsContacts;
    
    // ---------------------------------------------------------------------
    protected ViewGroup mContactListIndex;
    
    /**
     * refreshEmptyView toggles these: the empty text replaces the list once contacts are loaded
     * and no rows remain, and the progress bar shows while the contacts cursor is still loading
     * and no rows exist yet.
     */
    protected TextView mEmptyView;
    protected ProgressBar mProgress;
    
    /**
     * Posts the delayed setupIndexLetters runs; onStop removes every pending post so letters are
     * not rebuilt after the screen stops.
     */
    protected Handler mUiThread;
    
    // ---------------------
    protected enum ERscIDs {
        /**
         * Symbolic keys that getResourceID maps to layouts, views and drawables; ENone gives -1.
         */
        ENone, EDefaultPhoto, EListLayout, // layout of one list item
        EContactImage, EContactListIndex, EContactFirstName, EContactLastName,
        EListView, // layout for whole list
        EListViewEmpty, EContactsList, EContactPresenceImage, EBuddyNote, EProgressBar_ID,
    }

    // ---------------------
    protected enum EStringIDs {
        /**
         * Keys for getStringId. ENone, EMENU_SEARCH, EMENU_GROUP_CALL, EMENU_CLEAR_CALL_GROUP,
         * EMENU_AUTO_PRESENCE, EMENU_CTX_CALL and EMENU_CTX_ADD_BUDDY have no case there, so they
         * log an error and yield -1.
         */
        ENone, EMENU_FILTER, ESUBMENU_BUTTON_CANCEL, ESUBMENU_FILTER_BRIA, ESUBMENU_FILTER_ALL, EMENU_NEW, EMENU_SEARCH, EMENU_GROUP_CALL, EMENU_CLEAR_CALL_GROUP, EMENU_AUTO_PRESENCE, EMENU_CTX_EDIT, EMENU_CTX_VIEW, EMENU_CTX_CALL, EMENU_CTX_HEADER, EMENU_CTX_DEL, EMENU_CTX_SEND_SMS, EMENU_CTX_SEND_IM, EMENU_CTX_ADD_BUDDY, EMENU_YES, EMENU_NO, E_ARE_YOU_SURE, EPHONE_TYPE_MOBILE, EPHONE_TYPE_HOME, EPHONE_TYPE_WORK, EPHONE_TYPE_MAIN, EPHONE_TYPE_OTHER, EPHONE_TYPE_CALL, EPHONE_TYPE_TRANSFER, EMPTY,

    }

    // ---------------------
    protected enum EMenuOptionIDs {
        /**
         * getMenu maps only the search menu id back to ESearchContact. getMenuId maps
         * ESearchContact and ENewContact; every other value gives -1.
         */
        ENone, ENewContact, ESearchContact, // search against genband directory
        EGroupCall, EClearCallGroup, EAutoPresence,
    }

    // ---------------------
    protected static final int CONTEXT_VIEW_ID = 1;
    /**
     * Item ids passed to ContextMenu.add and matched in onMenuItemClick. This class's
     * onCreateContextMenu adds only VIEW, EDIT, DELETE, SEND_SMS and SEND_IM.
     */
    protected static final int CONTEXT_CALL_ID = 2;
    protected static final int CONTEXT_EDIT_ID = 3;
    protected static final int CONTEXT_DELETE_ID = 4;
    protected static final int CONTEXT_TRANSFER_ID = 5;
    protected static final int CONTEXT_SEND_SMS_ID = 6;
    protected static final int CONTEXT_ADD_BUDDY_ID = 7;
    protected static final int CONTEXT_SEND_IM_ID = 8;

    /**
     * Base holder type that subclasses return from createItemViews and receive in managePresence.
     */
    protected class ContactsListItemViews {
        public ImageView presence;
        public TextView buddyNote;
    }

    // -------------------------------------
    public ContactScreen(MainActivity aMainAct) {
        // Must run first: getScreenLayout(), mSyncContactsBtn and mAddContactBtn are not declared
        // here and are used only after the base constructor returns.
        super(aMainAct);
        
        // Fetched before the feature check below, which needs it.
        mSettingsUICtrl = aMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();

        aMainAct.getUIController().getSettingsUICBase().getObservable().attachObserver(this);
        // With the sync feature on, the screen observes sync events and shows the sync button. If
        // a sync is already running, onSyncStarted puts the button straight into its disabled,
        // spinning state so it matches the controller.
        if (mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync)) {
            aMainAct.getUIController().getNabSyncUICBase().getObservable().attachObserver(this);
            mSyncContactsBtn.setVisibility(View.VISIBLE);
            mSyncContactsBtn.setOnClickListener(this);
            if (aMainAct.getUIController().getNabSyncUICBase().getUICtrlEvents().isSyncInProgress()) {
                onSyncStarted();
            }
        }
        
        // Views are looked up through getResourceID keys, and these fields must be set before
        // initLayoutComponenents and createAdapter run.
        mContactListIndex = (ViewGroup) getScreenLayout().findViewById(getResourceID(ERscIDs.EContactListIndex));
        mContactList = (ObservableListView) getScreenLayout().findViewById(getResourceID(ERscIDs.EContactsList));
        mEmptyView = (TextView) getScreenLayout().findViewById(getResourceID(ERscIDs.EListViewEmpty));
        mProgress = (ProgressBar)getScreenLayout().findViewById(getResourceID(ERscIDs.EProgressBar_ID));
        mSwitchToAllContacts = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_contacts);
        mSwitchToGBFriendsContacts = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_genband_friends);

        // Subclass hook that runs after the views are found but before the adapter exists; the
        // default does nothing.
        initLayoutComponenents();

        mContactList.setFocusable(true);
        // The adapter is created here but attached to the list only in onCreate, after the header
        // view is added.
        mCurAdapter = createAdapter();

        if (mAddContactBtn != null) {
            mAddContactBtn.setOnClickListener(this);
        }
        _showHideBuddyList();

        // Command for controllers to update UI
        aMainAct.getUIController().getContactsUICBase().getObservable().attachObserver(this);
        // Controllers are attached last, once the views and adapter exist, so an early callback
        // finds them in place.
        aMainAct.getUIController().getAccountsUICBase().getObservable().attachObserver(this);
        aMainAct.getUIController().getBuddyUICBase().getObservable().attachObserver(this);

        // A no-argument Handler binds to the Looper of the constructing thread, so the posted
        // index runnables run on the thread that built the screen, which must be the UI thread.
        mUiThread = new Handler();
    }

    @Override
    protected int getLayoutResourceId() { 
        return getResourceID(ERscIDs.EListView); 
    }
    
    // -------------------------------------
    @Override
    protected void onCreate() { 
        super.onCreate(); 
        
        Log.d(LOG_TAG, "showScreen()");
        
        // Runs before the adapter is attached; while the cursor is not loaded this hides the empty
        // text and search bar and shows the spinner.
        refreshEmptyView();
        
        try {
            // A non-selectable spacer row of detailedListItemHeight is added before setAdapter, as
            // older Android versions require. From then on, ListView positions include this row:
            // the first contact is position 1, and mContactList.getAdapter() returns the
            // header-wrapping adapter rather than mCurAdapter.
            View v = new View(getMainActivity());
            int h = getMainActivity().getResources().getDimensionPixelSize(R.dimen.detailedListItemHeight);
            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, h));
            mContactList.addHeaderView(v, null, false);
        } catch (Exception lEx12) {
            Log.e(LOG_TAG, "caught exception #12");
        }
        
        try {
            mContactList.setAdapter(mCurAdapter);
            // An initial load is requested only when there are no rows and none is running, so a
            // rebuilt screen does not start a second concurrent load.
            if (mCurAdapter.getCount() == 0 && !getContactUICtrl().isUpdateInProgress()) {
                getContactUICtrl().updateContactsInBackground(); 
            }
        } catch (Exception lEx12m) {
            Log.e(LOG_TAG, "caught exception #m12");
            throw new RuntimeException(lEx12m);
        }
        mContactList.setOnItemClickListener(this);
        // reposition the list to the selected contact card
        repositionList(mItemIndexSelected);
        // repositionList above used the position that onItemClick or onMenuItemClick stored before
        // a details screen opened. Resetting it to -1, which repositionList ignores, stops a later
        // creation from jumping back to the same row.
        mItemIndexSelected = -1;

        // register context menu for this list
        mContactList.setOnCreateContextMenuListener(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Tab visibility is re-evaluated on every start because settings may have changed while
        // the screen was stopped.
        _showHideBuddyList();
        
        Utils.applyFontsToAllChildViews(getScreenLayout(), true);
        Utils.applyFontsToAllChildViews(mContactListIndex, false);
        // Set on each start rather than once, so the list shows mEmptyView whenever the adapter
        // reports no rows.
        mContactList.setEmptyView(mEmptyView);
        if (getSearchEdit() != null && getSearchEdit().getText() != null){
            // Resynchronises the shared filter length with the search box text, so the next
            // incremental filter compares against what is actually typed.
            mFilterSize = getSearchEdit().getText().length();
        }
    }
    
    @Override
    protected void onStop() {
        // A null token removes every callback and message, including delayed setupIndexLetters
        // runnables, before the base class stops.
        mUiThread.removeCallbacksAndMessages(null);
        super.onStop();
    }
    
    // -------------------------------------
    @Override protected void onDestroy() {
        // Marks the cursor as not loaded so the next instance's refreshEmptyView shows the spinner
        // until contacts reload. The sync observer is detached under the same flag that guarded
        // its attach in the constructor.
        if (getMainActivity() != null) {
            getContactUICtrl().setCursorLoaded(false);
            getMainActivity().getUIController().getSettingsUICBase().getObservable().detachObserver(this);
            getMainActivity().getUIController().getContactsUICBase().getObservable().detachObserver(this);
            getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
            getMainActivity().getUIController().getBuddyUICBase().getObservable().detachObserver(this);
            if (mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync)) {
                getMainActivity().getUIController().getNabSyncUICBase().getObservable().detachObserver(this);
            }
        }
        try {
            if (mCurAdapter != null) {
                // emptyList catches its own failures; this outer catch rethrows anything else as
                // unchecked.
                mCurAdapter.emptyList();
            }
        } catch (Exception lEx11) {
            Log.e(LOG_TAG, "caught exception #11");
            throw new RuntimeException(lEx11);
        }

        super.onDestroy();
    }

    // -------------------------------------
    @Override
    protected boolean onOptionsItemSelected(MenuItem aItem) {
        boolean output = false;

        // getMenu turns the id into an enum; every id except the search item becomes ENone and
        // goes to the base class.
        switch (getMenu(aItem.getItemId())) {
        case ESearchContact:
            if (mSettingsUICtrl.genbandEnabled()) {
                getContactUICtrl().searchContactActivity(getMainActivity());
            }
            // The search item is reported as handled even when its feature is off, so nothing else
            // acts on it.
            output = true;
            break;
        default:
            output = super.onOptionsItemSelected(aItem);
            break;
        }

        return output;
    }

    // -------------------------------
    @Override    
    public void onCreateContextMenu(ContextMenu aContextMenu, View aView, ContextMenu.ContextMenuInfo aMenuInfo) {
        Log.d(LOG_TAG, "onCreateContextMenu!");
        AdapterView.AdapterContextMenuInfo lMenuInfoIn;
        try {
            // A menu info that is not an AdapterContextMenuInfo leaves the menu empty.
            lMenuInfoIn = (AdapterView.AdapterContextMenuInfo) aMenuInfo;
        } catch (ClassCastException lE) {
            Log.e(LOG_TAG, "bad menuInfoIn", lE);
            return;
        }

        ContactFullInfo lContact;
        // The position counts the header row; getContactFB resolves it through the header-wrapping
        // adapter. A null full contact still gets View and Edit but never Delete, SMS or IM.
        lContact = getContactFB(lMenuInfoIn.position);
        aContextMenu.setHeaderTitle(getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_HEADER)));
        MenuItem viewItem = aContextMenu.add(Menu.NONE, CONTEXT_VIEW_ID, Menu.NONE, getMainActivity().getString(
                getStringId(EStringIDs.EMENU_CTX_VIEW)));
        viewItem.setOnMenuItemClickListener(this);

        MenuItem editItem = aContextMenu.add(Menu.NONE, CONTEXT_EDIT_ID, Menu.NONE, getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_EDIT)));
        editItem.setOnMenuItemClickListener(this);
        if (lContact != null) {
            MenuItem deleteItem = aContextMenu.add(Menu.NONE, CONTEXT_DELETE_ID, Menu.NONE, getMainActivity().getString(
                    getStringId(EStringIDs.EMENU_CTX_DEL)));
            deleteItem.setOnMenuItemClickListener(this);
        }

        // The SMS item needs the IMPS feature, the Sms setting, a resolved contact, and at least
        // one active SIP account with SMS enabled.
        if (mSettingsUICtrl.checkAppFeature(ESetting.FeatureImps)) {
            if (mSettingsUICtrl.getBool(ESetting.Sms) && 
                lContact != null &&
                !getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getActiveAccountsWithEnabledSMS(EAccountType.Sip).isEmpty()) {
                MenuItem sms = aContextMenu.add(Menu.NONE, CONTEXT_SEND_SMS_ID, Menu.NONE, getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_SEND_SMS)));
                sms.setOnMenuItemClickListener(this);
            }

            // The IM item needs the ImPresence setting and a contact with a non-empty extension;
            // the target account is chosen only when the item is clicked.
            if (mSettingsUICtrl.getBool(ESetting.ImPresence) && 
                lContact != null && 
                lContact != null && 
                !TextUtils.isEmpty(lContact.getExtension())) {

                MenuItem im = aContextMenu.add(Menu.NONE, CONTEXT_SEND_IM_ID, Menu.NONE, getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_SEND_IM)));
                im.setOnMenuItemClickListener(this);
            }
        }
    }

    // ---------------------------------------------------------------------
    @Override
    public boolean onMenuItemClick(MenuItem aItem) {
        // The position is a ListView position, header included. It is stored so that onCreate can
        // scroll back to this row when the screen returns.
        AdapterView.AdapterContextMenuInfo lMenuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        boolean output = false;
        // Stays -1 when no full contact is found for the position; the delete and SMS paths then
        // receive -1.
        int lContactId = -1;
        ContactFullInfo lContact;
        try {
            lContact = getContactFB(lMenuInfo.position);
            mItemIndexSelected = lMenuInfo.position;
            if(lContact != null){
                lContactId = lContact.getId();
            }
        } catch (Exception e4) {
            Log.e(LOG_TAG, "caught exception #19");
            // Any failure while resolving the contact is rethrown unchecked and ends the click
            // handling.
            throw new RuntimeException(e4);
        }
        switch (aItem.getItemId()) {
        case CONTEXT_EDIT_ID: {

            // The contact is given to the controller before showScreen, so the edit screen reads
            // this contact when it opens.
            getContactUICtrl().setContactForScreens(lContact);

            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
            mItemIndexSelected = lMenuInfo.position;
            output = true;
            break;
        }
        case CONTEXT_VIEW_ID: {
            getContactUICtrl().setContactForScreens(lContact);

            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
            mItemIndexSelected = lMenuInfo.position;
            output = true;
            break;
        }
        case CONTEXT_DELETE_ID: {
            // The position minus 1 turns the ListView position into an adapter index by removing
            // the single header row. For example, the first contact is ListView position 1 and
            // adapter index 0.
            AlertDialog areYouSureDialog = createDeleteContactDialog(lContactId, lMenuInfo.position - 1);
            areYouSureDialog.show();
            output = true;
            break;
        }

        // -----------------------------------------
        case CONTEXT_SEND_SMS_ID: {
            // SMS always goes through the primary account, and only when it is registered;
            // otherwise a toast is shown and no session starts.
            mContactIdSelected = lContactId;
            Account lPrimAcc = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
            if (lPrimAcc != null && lPrimAcc.isRegistered()) {
                String accNickName = lPrimAcc.getNickname(); // Always using primary account for
                                                             // sending
                ImSession session = getMainActivity().getUIController().getImUICBase().getUICtrlEvents()
                        .startImSession(accNickName, "#SMS_SESSION#", ImSession.ESessionType.eSMS);
                // If startImSession returns null, nothing opens and no toast is shown.
                if (session != null) {
                    String contactAlias = getContactUICtrl().getDisplayName(mContactIdSelected);
                    session.setContactId(mContactIdSelected);
                    session.setNickname(contactAlias);
                    getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(session);
                    getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
                }
            } else {
                CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS),
                        Toast.LENGTH_SHORT).show();
            }
            output = true;
            break;
        }

        case CONTEXT_SEND_IM_ID: {
            if (lContact != null) {
                // The contact's own account is tried first. If it is missing, unregistered or
                // lacks IM presence and the contact has a domain, the first active IM account for
                // that domain replaces it. For example, a contact on an unregistered account with
                // domain d uses getActiveImAccountsForDomain(d).get(0).
                Account acc = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(lContact.getAccountId());
                // If pointed account doesn't have IM enabled let's select other account with same
                // domain
                if ((acc == null || !acc.isRegistered() || !acc.getIsIMPresence()) && lContact.getDomain() != null) {
                    List<Account> accounts = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getActiveImAccountsForDomain(lContact
                            .getDomain());
                    if (accounts.size() != 0) {
                        acc = accounts.get(0);
                    }
                }

                // The account is re-checked because the domain fallback may have found nothing.
                // Only then is a conversation started with the extension-with-domain as the
                // address and the display name as the nickname.
                if ((acc != null) && acc.isRegistered() && acc.getIsIMPresence()) {
                    String extensionWithDomain = lContact.getExtensionWithDomain();
                    String nickname = lContact.getDisplayNameForUI();
                    if (!TextUtils.isEmpty(extensionWithDomain)) {
                        ImSession session = getMainActivity().getUIController().getImUICBase().getUICtrlEvents()
                                .startImSession(acc.getNickname(), extensionWithDomain, ImSession.ESessionType.eIM);

                        session.setNickname(nickname);
                        session.setContactId(lContact.getId()); 
                        getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(session);

                        getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);

                    } else {
                        CustomToast.makeCustText(getMainActivity(), R.string.tNoExtensionSelected, Toast.LENGTH_LONG).show();
                    }
                } else {
                    CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
                }
            }

            output = true;
            break;
        }
        default:
            break;
        }
        return output;
    }

    // -------------------------------------
    private void _showHideBuddyList() {
        // The default is GONE. The subclass's makeTabsVisible is consulted only when billing
        // controller events exist, and any exception on the way keeps GONE.
        int visibility = View.GONE;

        try {
            if (getMainActivity().getUIController().getBillingUICBase().getUICtrlEvents() != null) {
                visibility = makeTabsVisible();
            }
        } catch (Exception lE) {
            Log.w(LOG_TAG, "Something is null here. Bad controller!");
        }
        if (getScreenLayout() != null) {
            LinearLayout buttonsLayout = (LinearLayout) getScreenLayout().findViewById(R.id.contact_screen_linear_layout_buttons);
            // With both the IMPS and LDAP features off, the tabs row is hidden whatever
            // makeTabsVisible returned.
            if (!mSettingsUICtrl.getBool(ESetting.FeatureImps) && 
                !mSettingsUICtrl.getBool(ESetting.FeatureLdap)) {
                    buttonsLayout.setVisibility(View.GONE);
            } else {
                buttonsLayout.setVisibility(visibility);
            }
        }

        // The friends tab is only ever hidden here, never re-shown, so after ImPresence is turned
        // back on the button stays GONE until something else changes it.
        if(mSettingsUICtrl.genbandEnabled() && mSwitchToGBFriendsContacts != null) {
            if(!mSettingsUICtrl.getBool(ESetting.ImPresence)) {
                mSwitchToGBFriendsContacts.setVisibility(View.GONE); 
            }
        }
    }
        // ---------------------
    public ListView getList() {
        return mContactList;
    }

    // ---------------------
    protected BriaContactsListAdapter createAdapter() {
        // A construction failure is rethrown unchecked, which aborts building the screen.
        BriaContactsListAdapter output = null;
        try {
            output = new BriaContactsListAdapter(getMainActivity(), this);
        } catch (Exception lE9) {
            Log.e(LOG_TAG, "caught exception #09");
            throw new RuntimeException(lE9);
        }
        return output;
    }

    // ---------------------
    protected EMenuOptionIDs getMenu(int aMenuOptionId) {
        // Only the search menu id is recognised; all others map to ENone, which
        // onOptionsItemSelected passes to the base class.
        EMenuOptionIDs output = EMenuOptionIDs.ENone;

        if (aMenuOptionId == R.id.miSearchContact) {
            output = EMenuOptionIDs.ESearchContact;
        }
        return output;
    }

    // ---------------------
    protected int getMenuId(EMenuOptionIDs aEnum) {
        int output = -1;

        switch (aEnum) {
        case ESearchContact:
            output = R.id.miSearchContact;
            break;
        case ENewContact:
            output = R.id.miNewContact;
            break;
        default:
            output = -1;
            break;
        }

        return output;
    }

    // ---------------------
    protected int getStringId(EStringIDs aEnum) {
        // Unmapped keys log through the subclass's getLogTag and return -1, which is not a valid
        // resource id.
        int output = -1;
        switch (aEnum) {
        case EMENU_FILTER:
            output = R.string.cl_menu_filter;
            break;
        case ESUBMENU_FILTER_BRIA:
            output = R.string.cl_submenu_filter_bria;
            break;
        case ESUBMENU_FILTER_ALL:
            output = R.string.cl_submenu_filter_all;
            break;
        case ESUBMENU_BUTTON_CANCEL:
            output = R.string.cl_submenu_button_cancel;
            break;
        case EMENU_NEW:
            output = R.string.cl_menu_new;
            break;

        case EMENU_CTX_EDIT:
            output = R.string.cl_context_edit;
            break;
        case EMENU_CTX_VIEW:
            output = R.string.cl_context_view;
            break;
        case EMENU_CTX_HEADER:
            output = R.string.cl_context_header;
            break;
        case EMENU_CTX_DEL:
            output = R.string.cl_context_delete;
            break;
        case EMENU_CTX_SEND_SMS:
            output = R.string.cl_context_send_sms;
            break;
        case EMENU_CTX_SEND_IM:
            output = R.string.tBuddySendIM;
            break;
        case EMENU_YES:
            output = R.string.tYes;
            break;
        case EMENU_NO:
            output = R.string.tNo;
            break;
        case E_ARE_YOU_SURE:
            output = R.string.tAreYouSureDialog;
            break;
        case EPHONE_TYPE_CALL:
            output = R.string.tPhoneTypeCall;
            break;
        case EPHONE_TYPE_TRANSFER:
            output = R.string.tPhoneTypeTransfer;
            break;
        case EPHONE_TYPE_HOME:
            output = R.string.tPhoneTypeHome;
            break;
        case EPHONE_TYPE_MAIN:
            output = R.string.tPhoneTypeMain;
            break;
        case EPHONE_TYPE_MOBILE:
            output = R.string.tPhoneTypeMobile;
            break;
        case EPHONE_TYPE_WORK:
            output = R.string.tPhoneTypeWork;
            break;
        case EPHONE_TYPE_OTHER:
            output = R.string.tPhoneTypeOther;
            break;
            // ---------------
        case EMPTY:
            output = R.string.tEmptyDisplayName;
            break;
        default:
            Log.e(getLogTag(), "getStringId() - unknown ID");
            output = -1;
            break;
        }
        return output;
    }

    // ---------------------
    protected static int getResourceID(ERscIDs aEnum) {
        // Static so the static nested adapter can use it without a screen instance; an unmapped
        // key returns -1.
        int output = -1;
        switch (aEnum) {
        case EDefaultPhoto:
            output = R.drawable.default_avatar;
            break;
        case EListLayout:
            output = R.layout.contacts_list_item;
            break;
        case EContactFirstName:
            output = R.id.cl_contact_first_name;
            break;
        case EContactLastName:
            output = R.id.cl_contact_last_name;
            break;
        case EContactImage:
            output = R.id.contact_image;
            break;
        case EListView:
            output = R.layout.contacts_screen;
            break;
        case EListViewEmpty:
            output = R.id.tv_cl_empty;
            break;
        case EContactsList:
            output = R.id.contact_list;
            break;
        case EContactListIndex:
            output = R.id.contact_list_index;
            break;
        case EContactPresenceImage:
            output = R.id.cl_presence_status_iv;
            break;
        case EBuddyNote:
            output = R.id.cl_buddy_note;
            break;
        case EProgressBar_ID:
            output = R.id.pb_contact_screen;
            break;
        default:
            output = -1;
            break;
        }
        return output;
    }

    @Override
    protected void mapColoringViews() {
        // Registers views for branded coloring on top of the base class mappings; the sync and add
        // buttons use the inverse coloring mode of the nav-bar color.
        super.mapColoringViews();
        addColorViewMapping(R.id.contact_screen_search_box_layout, null, ESetting.ColorSearchBar);
        addColorViewMapping(R.id.contact_list, null, ESetting.ColorSelection);

        // Under this branding check the tabs row takes the filter-bar color; otherwise it takes
        // the nav-bar color.
        if (Utils.isRogersAny()) {
            addColorViewMapping(R.id.contact_screen_linear_layout_buttons, null, ESetting.ColorFilterBar);
        } else {
            addColorViewMapping(R.id.contact_screen_linear_layout_buttons, null, ESetting.ColorNavBar);
        }

        addColorViewMapping(R.id.search_cancel, null, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.sync_contacts, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
        addColorViewMapping(R.id.add_contact, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
    }
    
    @Override
    protected void recolorTabs() {
        super.recolorTabs();
        
        ViewGroup tabsContainer = (ViewGroup) getScreenLayout().findViewById(R.id.contact_screen_linear_layout_buttons);
        // All six tab buttons are passed even though a layout may hide some; colorTabsRow receives
        // their container along with them.
        int [] btnIds = new int []{
                R.id.b_contacts_screen_switch_to_contacts,
                R.id.b_contacts_screen_switch_to_buddies,
                R.id.b_contacts_screen_switch_to_broadworks,
                R.id.b_contacts_screen_switch_to_genband_friends,
                R.id.b_contacts_screen_switch_to_genband_directory, 
                R.id.b_contacts_screen_switch_to_ldap };
        
        ColoringHelper.colorTabsRow(btnIds, tabsContainer);
    }
    
    // ---------------------
    @Override
    public void searchContacts(CharSequence aFilterVal) {
    }

    // ---------------------
    public void searchContactsGlobal(CharSequence aFilterVal) {
        // Setting the text in the search box is the only effect here; the caret is placed at the
        // end so typing continues the search.
        if (mSearchEdit != null) {
            mSearchEdit.setText(aFilterVal);
            mSearchEdit.setSelection(aFilterVal.length());
        }
    }

    // ---------------------
    @Override
    protected BaseAdapter getCurrentAdapter() {
        return mCurAdapter;
    }

    // ---------------------
    public void repositionList(int itemIndex) {
        Log.d(LOG_TAG, "rePosition() - " + itemIndex);
        
        // The bound is the count of the header-wrapping adapter, so the header row is included; -1
        // and out-of-range indexes are ignored.
        if(mContactList != null
           && mContactList.getAdapter() != null
           && itemIndex > -1 
           && itemIndex < mContactList.getAdapter().getCount()){
            mContactList.setSelection(itemIndex);
        }
    }

    // ---------------------
    public void refreshList() {
        try {
            // A null cursor asks the controller for a fresh update and clears the
            // all-contacts-sent flag first; the rows change later, when the controller reports
            // back.
            mCurAdapter.requestContactsUpdate(null);
            refreshEmptyView();
        } catch (Exception e13) {
            Log.e(LOG_TAG, "caught exception #13");
            throw new RuntimeException(e13);
        }

        // Focus moves to the list, and the search box is emptied so the reloaded list is not shown
        // through an old filter.
        mContactList.requestFocus();
        if (mSearchEdit != null) {
            mSearchEdit.setText("");
        }
    }

    protected void refreshEmptyView() {
        Log.d(LOG_TAG, "refreshEmptyView() called");
        
        // Before the cursor loads, the empty text and search bar are hidden and the spinner shows
        // only if there are no rows yet, so stale rows stay visible without a spinner.
        if (!getContactUICtrl().isCursorLoaded()) {
            mEmptyView.setVisibility(View.GONE);
            mEmptyView.setText("");
            mSearchView.setVisibility(View.GONE);
            if (mCurAdapter.getCount() < 1) {
                mProgress.setVisibility(View.VISIBLE);
            }
            
        } else {
            //otherwise cursor is loaded and we know how many 
            //items we have
            String filter;
            
            if (mSearchEdit == null) {
                filter = "";
                
            } else {
                // The trimmed search text picks the message. With 0 rows, "an" shows the
                // no-matches text and keeps the search bar visible so it can be edited; an empty
                // filter shows the no-contacts text and hides the search bar.
                filter = mSearchEdit.getText().toString().trim();
            }

            if (!filter.isEmpty()){
                 mEmptyView.setText(R.string.cl_warning_no_matches);
                
            } else {
                mEmptyView.setText(R.string.cl_warning_no_contacts);
            }
            
            mProgress.setVisibility(View.GONE);
            // Once loaded, the spinner is always hidden, and any row at all hides the empty text
            // and shows the search bar.
            if (mCurAdapter.getCount() > 0) {
                mEmptyView.setVisibility(View.GONE);
                mSearchView.setVisibility(View.VISIBLE);
                
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
                mSearchView.setVisibility(filter.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
    }

    // ---------------------
    protected abstract String getLogTag();

    // ---------------------
    protected boolean isTransferAvailable() {
        boolean output = false;
        Log.i(getLogTag(), "Check is transfer available");
        IPhoneUIEvents call = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
        int count = call.getCallCount();
        // Transfer is offered only with exactly one call; zero calls or two or more calls return
        // false.
        if (count == 1) {
            output = true;
        }
        return output;
    }

    // ---------------------
    protected boolean makeCall(String aNumOrUri) {
        Log.i(getLogTag(), "makeCall " + aNumOrUri);
        IPhoneUIEvents call = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
        // Dialling is handed to the phone controller with an empty second argument, and this
        // method always returns true.
        call.call(aNumOrUri, "");
        return true;
    }

    // ---------------------
    protected boolean makeTransfer(String aNumber) {
        Log.i(getLogTag(), "makeTransfer " + aNumber);
        IPhoneUIEvents call = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
        // Precondition: at least one call exists, as isTransferAvailable checks. The first entry
        // of the copied call list is the call that is transferred.
        List callsList = call.getCallListCopy();
        CallData callData = (CallData) callsList.get(0);
        // When the call cannot be transferred, a phone-category status message is posted instead,
        // and the method still returns true.
        if (callData.isTransferPossible()) {
            int callId = callData.getCallId();
            call.transfer(callId, aNumber, "");
        } else {
            getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(
                    new StatusMessage(LocalString.getStr(R.string.tPhoneTabTransferNotPossible, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY)));
        }
        return true;
    }

    // --------------------------------
    @Override
    public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
        // With this feature on, each click logs a debug dump of the friend list, one line per
        // entry with names, primary contact, type and presence status or "null". A controller
        // exception only logs its message and does not stop the click.
        if (mSettingsUICtrl.genbandEnabled()) {
            IGenbandContactUICtrlEvents gbCtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
            GenbandContactDataObject gbCO;
            String dbg = ">>>>>>> Friend list state:";
            try {
                for (int i = 0; i < gbCtrl.getListSize(true); ++i) {
                    gbCO = gbCtrl.getContactItem(i, true);
                    dbg += "\n" + gbCO.getFirstName() + ":" + gbCO.getLastName() + ":" + gbCO.getName()
                            + ":" + gbCO.getPrimaryContact()
                            + ":" + gbCO.getType()
                            + (gbCO.getPresence() != null && gbCO.getPresence().getStatus() != null ?
                            ":" + gbCO.getPresence().getStatus().getString() : ":null");
                }
                Log.d(LOG_TAG, dbg);
            } catch (GenbandException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        // The position counts the header row; getContactFB resolves it through the header-wrapping
        // adapter.
        ContactFullInfo c = getContactFB(aPosition);

        getContactUICtrl().setContactForScreens(c);

        // The screen identity chooses the details view type: the all-contacts screen of that
        // feature opens the Genband variant, and every other screen opens the Regular one.
        if (getScreen() == EScreen.GBAllContacts) {
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                    new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Genband));
        } else {
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                    new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Regular));
        }

        // The search box is cleared and the keyboard hidden before leaving, and the ListView
        // position is stored for repositionList when the screen is rebuilt.
        if (mSearchEdit != null) {
            mSearchEdit.setText("");
        }
        getMainActivity().forceHideKeyboard();

        mItemIndexSelected = aPosition;
    }
    
    protected void handleContactSyncRequest() {
        
        // With the wifi-only sync setting on and no wifi, the user gets an explanatory dialog and
        // no sync starts.
        if (!Utils.isWifiConnected() && mSettingsUICtrl.getBool(ESetting.NabSyncAllowWifiOnly)) {
            AlertDialog.Builder noWiFi = new AlertDialog.Builder(getMainActivity());
            noWiFi.setTitle(LocalString.getStr(R.string.tNabSyncNoWifiDlgTitle))
                    .setMessage(LocalString.getStr(R.string.tNabSyncNoWifiDlgDescr))
                    .setCancelable(true)
                    .setPositiveButton(LocalString.getStr(R.string.tOk), null);

            noWiFi.create();
            noWiFi.show();
        } else {
        
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity().getApplicationContext());
            
            // The confirmation dialog is shown until the user answers Yes once; that answer is
            // stored in default shared preferences under this key, so later requests sync at once.
            boolean manualSyncDialogShown = prefs.getBoolean("NabSync_ManualSyncDialogShown", false);
            
            if (!manualSyncDialogShown) {
                
                AlertDialog.Builder manualSync = new AlertDialog.Builder(getMainActivity());
                
                manualSync.setMessage(LocalString.getStr(R.string.tNabSyncManualDlgDescr))
                        .setCancelable(false)
                        .setPositiveButton(LocalString.getStr(R.string.tYes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface aDialog, int aId) {
                                // commit writes synchronously before the sync starts. The flag is
                                // set so that onSyncComplete reports a failure of this sync.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("NabSync_ManualSyncDialogShown", true);
                                editor.commit();
                                mContactSyncStarted = true;
                                getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.MANUAL);
                            }
                        })
                        .setNegativeButton(LocalString.getStr(R.string.tNo), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface aDialog, int aId) {
                                // Answering No stores nothing, so the confirmation appears again
                                // on the next request.
                                aDialog.cancel();
                            }
                        });
    
                manualSync.setTitle(LocalString.getStr(R.string.tNabSyncManualDlgTitle));
                manualSync.setIcon(R.drawable.icon);
    
                manualSync.show();
            } else {
                // Later requests skip the dialog but still set the flag, so a failure is still
                // reported.
                mContactSyncStarted = true;
                getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.MANUAL);
            }
        }
        
    }

    /*******************************
     * get ContactFB object based on position in contacts list
     * 
     * @param aPosition - contacts list position
     * @return contact
     */
    private ContactFullInfo getContactFB(int aPosition) {
        // mContactList.getAdapter() is the header-wrapping adapter, so aPosition is a ListView
        // position; position 1 is adapter row 0. The row's id then fetches the full contact from
        // the controller.
        int lId = ((ContactData) mContactList.getAdapter().getItem(aPosition)).getId();
        return getContactUICtrl().getFullContactData(lId);
    }

    // -------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The search key, or the Menu key on its first repeat (a long press), counts as a request
        // to focus the search box.
        boolean lScrollDown = keyCode == KeyEvent.KEYCODE_SEARCH || (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 1);

        // Back with an active filter clears it in the controller, the activity and the search box
        // and consumes the key; with no filter, Back falls through to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CharSequence lCurrentFilter = getContactUICtrl().getFilterText();
            if (!TextUtils.isEmpty(lCurrentFilter)) {
                getContactUICtrl().setFilterText("");
                getMainActivity().searchContacts("");
                if (mSearchEdit != null) {
                    mSearchEdit.setText("");
                }
                handled = true;

            }
        } else if (lScrollDown) {
            if (mSearchEdit != null) {
                mSearchEdit.requestFocus();
            }
            handled = true;
        }
        // Keys not handled here, including Back with no filter, go to the base class.
        if (!handled) {
            return super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onContactsLoaded() {
        Log.d(LOG_TAG, "onContactsLoaded() called");
        
        // Rows are recopied from the controller and the section index is rebuilt before the empty
        // view is updated, so the view reads the new count.
        mCurAdapter.refreshData();
        refreshEmptyView();

        // The index letters, search handler and refresh bar are set up only once the controller
        // reports all contacts sent and at least one row exists; the handlers are created once and
        // reused.
        if (getContactUICtrl().areAllContactSentToUI() && mCurAdapter.getCount() > 0) {
            if (mSearchHandler == null) {
                mSearchHandler = new SearchControlHandler(mSearchView, mContactList, getMainActivity());
            }
            if (mRefreshBarHandler == null && mRefreshView != null && getMainActivity() != null) {
                mRefreshBarHandler = new RefreshBarHandler(mRefreshView, mContactList, getMainActivity());
            }
            // The index is shown only above API level 10. setupIndexLetters sizes the letters from
            // the list parent's height, so it runs 500 ms later on mUiThread rather than at once.
            if (Utils.getApiLevel() > 10) {
                mContactListIndex.setVisibility(View.VISIBLE);
                mUiThread.postDelayed(new Runnable() {
                    public void run() {
                        setupIndexLetters();
                    }}, 500);
            }
          
        } else {
            // Otherwise the letter column is emptied and hidden, so stale letters do not point at
            // rows that have changed.
            mContactListIndex.removeAllViews();
            mContactListIndex.setVisibility(View.GONE);
        }
    }

    @Override
    public void onContactDeleted() {
        Log.d(LOG_TAG, "onContactDeleted() Called");
        // A deletion recopies every row and rebuilds the section index, since positions after the
        // deleted contact shift.
        mCurAdapter.refreshData();
        refreshEmptyView();
    }

    private void setupIndexLetters() {
        try {
            mContactListIndex.removeAllViews();
            // Letter size comes from the list parent's height, using integer division. For a 1000
            // px parent with 26 sections: 1000/26 = 38, times 0.7 gives 26.6 px, then capped at
            // mMaxLetterSize. With no sections the size stays 0 and no letters are added.
            int totalHeight = ((ViewGroup)mContactList.getParent()).getHeight();
            String[] sections = (String[])mCurAdapter.getSections();
            
            float letterSize = 0;
            if (sections.length != 0){
                letterSize = .7f * (totalHeight / sections.length);
            }
         
            
            if (letterSize > mMaxLetterSize) {
                letterSize = mMaxLetterSize;
            }
            
            ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
                        
            // Each letter has height 0 and weight 1, so the letters split the column height
            // equally whatever their text size.
            for (int i = 0; i < sections.length; i++) {
                // a failure while building one letter stops building the rest
                try {
                    TextView tv = new TextView(getMainActivity());
                    tv.setText(sections[i]);
                    tv.setTextColor(ColoringHelper.convertToColorInt(settings.getStr(ESetting.ColorBrandTint)));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, letterSize);
                    tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                    tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                    Utils.applyFontToTextView(tv, false);
                    mContactListIndex.addView(tv);
                    
                    tv.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View aView) {
                            TextView tmpText = (TextView) aView;
                            // The letter text is looked up in the adapter's index, giving the
                            // adapter index of the first contact under that letter, or -1 when it
                            // is unknown.
                            int pos = mCurAdapter.getListPositionForSection(tmpText.getText().toString());
                            if (pos > -1) {
                                // The photo reload flag is armed before jumping, so the next
                                // getView forces a photo reload for the rows that come into view.
                                setReloadPhotos(true);
                                // The header count is added because setSelection takes a ListView
                                // position. For example, adapter index 5 with one header selects
                                // position 6.
                                mContactList.setSelection(pos + mContactList.getHeaderViewsCount());
                            }
                        }
                    });
                } catch (Exception ex) {
                    // Letters added before the failure stay in the column; the outer catch only
                    // prints the stack trace.
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setReloadPhotos(boolean reloadPhotos) {
        Log.d(LOG_TAG, "reloadPhotos: " + reloadPhotos);
        // One-shot: the adapter clears the flag in the first getView that reads it.
        mCurAdapter.setReloadPhotos(reloadPhotos);
    }

    @Override
    public void onSettingsChanged(Set<ESetting> aChanged) {
        // Tab visibility is re-evaluated on every settings change. Rows are redrawn only when
        // ImPresence changes, since getView reads that setting to show presence icons and notes.
        _showHideBuddyList();
        if (aChanged.contains(ESetting.ImPresence)) {
            mCurAdapter.notifyDataSetChanged();
        }
    }
    
    public void refreshGUIIndexer(){
        // Called from ContactsFilter.publishResults after each filter result. It repeats the index
        // setup of onContactsLoaded without its all-sent and non-empty checks, so letters are
        // rebuilt even for a filtered, empty list.
        if (mSearchHandler == null && getMainActivity() != null) {
            mSearchHandler = new SearchControlHandler(mSearchView, mContactList, getMainActivity());
        }
        if (mRefreshBarHandler == null && mRefreshView != null && getMainActivity() != null) {
            mRefreshBarHandler = new RefreshBarHandler(mRefreshView, mContactList, getMainActivity());
        }
        if (Utils.getApiLevel() > 10) {
            mContactListIndex.setVisibility(View.VISIBLE);
            mUiThread.postDelayed(new Runnable() {
                public void run() {
                    setupIndexLetters();
                }}, 500);
        } 
    }

    @Override
    public void onContactListChanged() {
        Log.d(LOG_TAG, "onContactListChanged() called");
        // Rows are refilled from the controller without rebuilding the section index; the filter
        // below rebuilds it when it publishes.
        mCurAdapter.refillList();
        // Android's Filter runs performFiltering off the UI thread and publishResults back on it,
        // so the rows, index and letters change later, when the filtered result arrives.
        mCurAdapter.getFilter().filter(mSearchEdit.getText().toString().trim());
        // The search text or the controller's filter text decides the branch: with either present,
        // the index and handlers are refreshed; with neither, a full contacts update is requested
        // from the controller.
        if ((mSearchEdit != null && !TextUtils.isEmpty(mSearchEdit.getText().toString()))
                || !TextUtils.isEmpty(getContactUICtrl().getFilterText())) {
            if (mSearchHandler == null) {
                mSearchHandler = new SearchControlHandler(mSearchView, mContactList, getMainActivity());
            }
            if (mRefreshBarHandler == null && mRefreshView != null && getMainActivity() != null) {
                mRefreshBarHandler = new RefreshBarHandler(mRefreshView, mContactList, getMainActivity());
            }
            if (Utils.getApiLevel() > 10) {
                mContactListIndex.setVisibility(View.VISIBLE);
                mUiThread.postDelayed(new Runnable() {
                    public void run() {
                        setupIndexLetters();
                    }}, 500);
            }
            refreshEmptyView(); 
        }

        else {
            try {
                Log.d(LOG_TAG, "onContactListChanged() -- requestContactsUpdate() called");
                String filter = "";
                if (mSearchEdit != null) {
                    filter = mSearchEdit.getText().toString().trim();
                }
                getContactUICtrl().getExistingCursor();

                // The null cursor asks the controller for a fresh update, and the list changes
                // when the controller calls back.
                mCurAdapter.requestContactsUpdate(null);

                refreshEmptyView();

            } catch (Exception lEx14) {
                Log.e(LOG_TAG, "caught exception #14");
                throw new RuntimeException(lEx14);
            }
        }
    }

    @Override
    public void onBuddyListUpdated() {
        try {
            // Rows are redrawn so their presence icons and notes reread the controller's buddy
            // data.
            mCurAdapter.notifyDataSetChanged();
        } catch (Exception e15) {
            Log.e(LOG_TAG, "caught exception #15");
            throw new RuntimeException(e15);
        }
    }

    public void onSyncStarted() {
        // The button is disabled so a second sync cannot start from it while this one runs.
        mSyncContactsBtn.setEnabled(false);
        // dim the sync button and spin it until the sync completes
        AnimationSet syncAnimation = new AnimationSet(false);
        // An alpha from 0.5 to 0.5 with fillAfter holds the button at half opacity for as long as
        // the set runs; the rotation repeats until clearAnimation.
        AlphaAnimation dim = new AlphaAnimation(0.5f, 0.5f);
        dim.setFillAfter(true);
        syncAnimation.addAnimation(dim);
        Animation rotate = AnimationUtils.loadAnimation(getMainActivity(), R.anim.rotate);
        rotate.setRepeatCount(Animation.INFINITE);
        syncAnimation.addAnimation(rotate);
        mSyncContactsBtn.startAnimation(syncAnimation);
    }

    public void onSyncComplete(boolean aSuccess, String aReason) {
        // The button is re-enabled and its dim and spin removed whatever the result.
        mSyncContactsBtn.setEnabled(true);
        mSyncContactsBtn.clearAnimation();
        // The failure dialog appends the reason in parentheses and is shown only for a sync
        // started from this screen; the flag is cleared afterwards either way.
        if (mContactSyncStarted && !aSuccess) {
            AlertDialog.Builder syncFailed = new AlertDialog.Builder(getMainActivity());
            syncFailed.setTitle(LocalString.getStr(R.string.tNabSyncFailedDlgTitle))
                    .setMessage(LocalString.getStr(R.string.tNabSyncFailedDlgDescr) + "\n(" + aReason + ")")
                    .setCancelable(true)
                    .setPositiveButton(LocalString.getStr(R.string.tOk), null);

            syncFailed.create();
            syncFailed.show();
        }
        mContactSyncStarted = false;
    }
    
    // ---------------------
    protected abstract int makeTabsVisible();
    
    // ---------------------
    protected abstract <T extends ContactsListItemViews> T createItemViews();

    // ---------------------
    protected abstract AlertDialog createDeleteContactDialog(final int aContactId, final int aPosition);

    // ___________________________________________________________
    protected abstract void managePresence(ContactsListItemViews aViews, int aPosition);

    /**
     * Subclass hook called from the constructor after the views are found and before the adapter
     * is created; empty by default.
     */
    protected void initLayoutComponenents() {};
    
    // ___________________________________________________________
    protected static class BriaContactsListAdapter extends BaseAdapter implements Filterable, SectionIndexer {
        /**
         * One holder is cached on each inflated row view through setTag, so recycled rows skip
         * findViewById.
         */
        static class ViewHolder {
            public ImageView community;
            public ImageView discovery;
            public ImageView photo;
            public ImageView presence;
            public TextView buddyNote;
            public TextView firstName;
            public TextView lastName;
        }


        private LayoutInflater mInflater;
        /**
         * The rows shown. refreshData and refillList replace this list with a fresh copy of the
         * controller's contacts, and publishResults refills it with a filter result.
         */
        private List<ContactData> mContacts;
        private IContactsUICtrlEvents mContactsUiController;
        private ISettingsUiCtrlActions mSettingsUICtrl;
        private IContactDiscoveryCtrlActions mDiscoveryController;
        private MainActivity mMainAct;
        private boolean mImpsEnabled = false;

        // ---------------------
        private ContactScreen mScreen;

        // CUSTOM FILTER VARIABLES
        private ContactsFilter mContactsFilter;
        /**
         * Filled by publishResults: this map holds the last result keyed by contact id, and
         * mSearchList holds the same contacts in order. Both stay null until the first result is
         * published, and the filter narrows from mSearchList.
         */
        private HashMap<Integer, ContactData> mSearchResults = null;
        private ArrayList<ContactData> mSearchList = null;
        /**
         * When true, the next getView forces a photo reload for its position and clears the flag.
         */
        private boolean mReloadPhotos = false;
        // ---------------

        public BriaContactsListAdapter(Context aContext, ContactScreen aScreen) {
            super();
            mInflater = LayoutInflater.from(aContext);
            // The context must be a MainActivity; any other context fails this cast.
            mMainAct = (MainActivity) aContext;
            mScreen = aScreen;
            mContactsUiController = mMainAct.getUIController().getContactsUICBase().getUICtrlEvents();
            mSettingsUICtrl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
            // The discovery controller is taken from the service singleton, so the service must be
            // running when the adapter is built.
            mDiscoveryController = BriaVoipService.Instance().GetController().getContactDiscoveryCtrl().getEvents();
            mContacts = new ArrayList<ContactData>();
            mIndexer = new HashMap<String, Integer>();
            mSections = new String[0];
            mDefaultPhoto = mMainAct.getResources().getDrawable(ContactScreen.getResourceID(ERscIDs.EDefaultPhoto));
            // Read once at construction; later changes to either setting do not update this field.
            mImpsEnabled = mSettingsUICtrl.getBool(ESetting.FeatureImps) && mSettingsUICtrl.getBool(ESetting.ImPresence);
            if (mContactsUiController.getContacts() != null) {
                Log.d("LOG_TAG", "konstruktor: " + mContactsUiController.getContacts().size());
            }
        }

        public void requestContactsUpdate(Cursor aCursor) {
            // The all-sent flag is cleared before the request, so areAllContactSentToUI stays
            // false until the controller reports back.
            mContactsUiController.setAllContactSentToUI(false);
            mContactsUiController.requestContactsUpdate(aCursor);
        }

        @Override
        public int getCount() {
            return (mContacts != null) ? mContacts.size() : 0;
        }

        @Override
        public Object getItem(int aPosition) {
            // Indexes straight into the row list, so an index out of range throws.
            return (mContacts != null) ? mContacts.get(aPosition) : null;
        }

        @Override
        public long getItemId(int aPosition) {
            // The id is the adapter position itself, not the contact id; getContactFB reads the
            // contact id from the row instead.
            return aPosition;
        }

        // --------------------------------------
        @Override
        public View getView(int aPosition, View aView, ViewGroup aParent) {
            Bitmap lBmp = null;
            ContactData conObj = null;
            ViewHolder holder = null;
            conObj = mContacts.get(aPosition);
           
            if (conObj == null) {
                Log.d(LOG_TAG, "conData is null cannot get Contact in position: " + aPosition);
            } else {
            
                // Photo loading is requested for every position drawn, and a set reload flag
                // forces the reload exactly once.
                if (mReloadPhotos) {
                    mContactsUiController.loadPhotos(aPosition, true);
                    mReloadPhotos = false;
                } else {
                    mContactsUiController.loadPhotos(aPosition);
                }
    
                // A new row view is inflated and its holder cached only when no recycled view is
                // offered; otherwise the cached holder is reused.
                if (aView == null) {
                    aView = mInflater.inflate(ContactScreen.getResourceID(ERscIDs.EListLayout), null);
                    holder = new ViewHolder();
                    holder.photo = (ImageView) aView.findViewById(ContactScreen.getResourceID(ERscIDs.EContactImage));
                    holder.firstName = (TextView) aView.findViewById(ContactScreen.getResourceID(ERscIDs.EContactFirstName));
                    holder.lastName = (TextView) aView.findViewById(ContactScreen.getResourceID(ERscIDs.EContactLastName));
                    holder.presence = (ImageView) aView.findViewById(ContactScreen.getResourceID(ERscIDs.EContactPresenceImage));
                    holder.buddyNote = (TextView) aView.findViewById(ContactScreen.getResourceID(ERscIDs.EBuddyNote));
                    holder.community = (ImageView) aView.findViewById(R.id.cl_community_iv);
                    holder.discovery = (ImageView) aView.findViewById(R.id.cl_discovery);
                    aView.setTag(holder);
                } else {
                    holder = (ViewHolder) aView.getTag();
                }
                String firstName = conObj.getFirstName();
                String secondName = conObj.getLastName();
    
                // Display order 1 puts the first name in the top field and the last name below it;
                // any empty name hides its field. For example, "Ann" and "Lee" show as "Ann" over
                // "Lee".
                if (holder != null && mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder) == 1) {
                    if (firstName == null || firstName.isEmpty()) {
                        holder.firstName.setVisibility(View.GONE);
                    } else {
                        holder.firstName.setText(firstName);
                        holder.firstName.setVisibility(View.VISIBLE);
                    }
                    if (secondName == null || secondName.isEmpty()) {
                        holder.lastName.setVisibility(View.GONE);
                    } else {
                        holder.lastName.setText(secondName);
                        holder.lastName.setVisibility(View.VISIBLE);
                    }
                } else if (holder != null) {
                    // Any other order shows the last name first. It gets a trailing comma only
                    // when a first name follows: "Lee," over "Ann", but just "Lee" with the second
                    // field hidden when the first name is empty.
                    if (secondName == null || secondName.isEmpty()) {
                        holder.firstName.setVisibility(View.GONE);
                    } else {
                        if (firstName != null && !firstName.isEmpty()) {
                            holder.firstName.setText(secondName + ",");
                        } else {
                            holder.firstName.setText(secondName);
                        }
                        holder.firstName.setVisibility(View.VISIBLE);
                    }
                    if (firstName == null || firstName.isEmpty()) {
                        holder.lastName.setVisibility(View.GONE);
                    } else {
                        holder.lastName.setText(firstName);
                        holder.lastName.setVisibility(View.VISIBLE);
                    }
                }
    
                // The presence icon and note appear only with ImPresence on and a presence status
                // known for the contact; otherwise both are hidden so a recycled row does not keep
                // another contact's presence.
                if (holder != null && mSettingsUICtrl.getBool(ESetting.ImPresence)) {
                    Presence presence = mContactsUiController.getPresence(conObj.getId());
                    if (presence != null && presence.getStatus() != null) {
                        holder.presence.setImageDrawable(presence.getStatus().getIcon());
                        holder.buddyNote.setText(presence.getPresenceNote());
                        holder.presence.setVisibility(View.VISIBLE);
                        holder.buddyNote.setVisibility(View.VISIBLE);
                    } else {
                        holder.presence.setVisibility(View.GONE);
                        holder.buddyNote.setVisibility(View.GONE);
                    }
                } else if (holder != null) {
                    holder.presence.setVisibility(View.GONE);
                    holder.buddyNote.setVisibility(View.GONE);
                }
    
                boolean photoIsLoading = false;
                if (holder != null) {
                    lBmp = conObj.getCachedPhoto();
                    // With no cached bitmap but a photo on record, the default avatar shows while
                    // getPhotoAsync loads into this ImageView. A contact without a photo gets the
                    // default avatar.
                    if (lBmp == null && conObj.getHasPhoto()) {
                        holder.photo.setImageDrawable(mDefaultPhoto);
                        conObj.getPhotoAsync(holder.photo);
                        photoIsLoading = true;
                    }
                }
                if (holder != null && lBmp != null) {
                    holder.photo.setImageBitmap(lBmp);
                } else if (holder != null && !photoIsLoading) {
                    holder.photo.setImageDrawable(mDefaultPhoto);
                }
                
                // DISCOVERY  
                if (holder != null) {
                    // The discovery badge is set both ways on every bind, because the row view may
                    // be recycled from a discovered contact.
                    if (mDiscoveryController.isDiscoveryContact(conObj.getId())) {
                        holder.discovery.setVisibility(View.VISIBLE);
                    } else {
                        holder.discovery.setVisibility(View.GONE);
                    }
                }
               
                if (holder != null) {
                    Utils.forceThinFont(holder.firstName, true);
                    Utils.forceThinFont(holder.lastName, false);
                }
              
            }
            
            return aView;
        }

        // ---------------------
        public void emptyList() {
             // Clears the rows and both search structures. A failure partway, such as search lists
             // not yet created, is logged, and observers are still notified.
             try { 
                 mContacts.clear();            
                 mSearchList.clear();
                 mSearchResults.clear();
             } catch (Exception ex) {
                 Log.e(LOG_TAG, "Failed to empty list!", ex);
             }
             notifyDataSetChanged();
        }
        // ---------------------
        public void refreshData() {
            Log.d(LOG_TAG, "refreshData() Called");
            if (mContactsUiController.getContacts() != null) {
                Log.d("LOG_TAG", "refreshData: " + mContactsUiController.getContacts().size());
            }
            // A fresh list is built from the controller's collection, so the adapter never holds
            // the controller's own collection here.
            if (mContacts != null) {
                mContacts.clear();
            }
            mContacts = new ArrayList<ContactData>();
            Collection<ContactData> tmpCont = mContactsUiController.getContacts();
            if (tmpCont != null) {
                Log.d(LOG_TAG, "contacts.size: " + tmpCont.size());
                mContacts.addAll(tmpCont);
            }
            if (mContactsUiController.getContacts() != null) {
                Log.d("LOG_TAG", "after refreshData: " + mContactsUiController.getContacts().size());
            }
            // The section index is rebuilt from the new rows before observers are notified.
            refreshIndexer();
            notifyDataSetChanged();
        }

        // ---------------------
        public void refillList() {
            Log.d(LOG_TAG, "refillList() Called");
            if (mContactsUiController.getContacts() != null) {
                Log.d("LOG_TAG", "before refillList: " + mContactsUiController.getContacts().size());
            }
            if (mContacts != null) {
                mContacts.clear();
            }
            // Same copy as refreshData, but without rebuilding the section index; callers that
            // need letters must rebuild it or let publishResults do so.
            mContacts = new ArrayList<ContactData>();
            Collection<ContactData> tmpCont = mContactsUiController.getContacts();
            Log.d(LOG_TAG, "contacts.size: " + ((tmpCont == null) ? 0 : tmpCont.size()));
            if (mContactsUiController.getContacts() != null) {
                mContacts.addAll(tmpCont);
                Log.d("LOG_TAG", "after refillList: " + mContactsUiController.getContacts().size());
            }
            Log.d(LOG_TAG, "notifyDataSetChanged called");
            notifyDataSetChanged();
            Log.d(LOG_TAG, "refillList finished");
        }

        // ---------------------------------------------------------------------
        private Map<String, Integer> mIndexer;
        /**
         * Sorted section keys, one per first letter or "#". Together with mIndexer, which maps
         * each key to the adapter index of its first contact, they are rebuilt by refreshIndexer
         * and start empty.
         */
        private String[] mSections;
        private Drawable mDefaultPhoto;

        public void refreshIndexer() {
            mIndexer = new HashMap<String, Integer>();
            int size = mContacts.size();
            String key;
            char keyChar;
            for ( int pos = 0; pos < size; pos++ ) {
                ContactData conObj = mContacts.get(pos);
                // Rows with a null or empty display name are skipped, so they get no section.
                if (conObj == null || conObj.getDisplayName() == null || conObj.getDisplayName().length() == 0){
                    continue;
                }
                keyChar = conObj.getDisplayName().charAt(0);
                
                // Any first character that is not a letter is grouped under "#"; the rest are
                // uppercased in the default locale.
                if(!Character.isLetter(keyChar)){ 
                    keyChar = '#';
                }
                
                key = ("" + keyChar).toUpperCase(Locale.getDefault());
                // Only the first position for a key is kept. For example, with "alice", "Bob",
                // "4you", "andy", the index is A→0, B→1 and #→2, and "andy" at 3 is not recorded.
                if (!mIndexer.containsKey(key)) {
                    mIndexer.put(key, pos);
                }
            }
            Set<String> keys = mIndexer.keySet();

            ArrayList<String> keyList = new ArrayList<String>(keys);
            // String order sorts "#" before the letters, so that example gives the sections "#",
            // "A", "B".
            Collections.sort(keyList);
            mSections = new String[keyList.size()];
            mSections = keyList.toArray(mSections);
        }

        /**
         * A section beyond the last one maps to the last row. With 3 sections and 10 rows, section
         * 5 returns 9; otherwise it returns the first row of that section.
         */
        @Override
        public int getPositionForSection(int section) { // Returns the starting position for a given
                                                        // section
            // the case when index list is bigger than section array
            return (section > mSections.length - 1) ? (mContacts.size() - 1) : mIndexer
                    .get(mSections[section]);
        }

        @Override
        public int getSectionForPosition(int position) { // given position returns the index of the
                                                         // section it is contained in.
            return 1; // DO NOTHING
        }

        @Override
        public Object[] getSections() {
            return mSections;
        }

        public int getListPositionForSection(String section) {
            String key = "" + section;

            // Exact key lookup, so the text must match a stored key such as "A" or "#"; anything
            // else returns -1.
            if (mIndexer.containsKey(key))
                return mIndexer.get(key);

            return -1;
        }
        
        public HashMap<Integer, ContactData>getSearchResults (){
            return mSearchResults;
        }
        
        /**
         * Only the ordered search list is trimmed; the id map keeps the entry. Positions at or
         * beyond the list size are ignored.
         */
        public void removeFromSearchResults (int pos){
            if (pos < mSearchList.size()){
                mSearchList.remove(pos);
            }
        }
        
        // ----------------------- C U S T O M ----- F I L T E R --------------
        @Override
        public Filter getFilter() {
            // One filter instance is created lazily and reused, so its state persists between
            // searches.
            if (mContactsFilter == null) {
                mContactsFilter = new ContactsFilter();
            }
            return mContactsFilter;
        }

        class ContactsFilter extends Filter {
            /**
             * True while performFiltering runs. publishResults skips any result that arrives while
             * it is still set.
             */
            private boolean isFiltering = false;
            
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the Filter worker thread. A non-empty constraint yields a new list of
                // matches; an empty one yields the controller's whole collection.
                FilterResults results = new FilterResults();
                isFiltering = true;
                if (constraint != null && constraint.length() != 0) {
                    List<ContactData> filtered = new ArrayList<ContactData>();
                    List<ContactData> filteredList = new ArrayList<ContactData>();
                    
                    // Repeating the last published text returns a copy of the previous results
                    // without rescanning; for example, filtering "jo" again right after "jo".
                    if (constraint.equals(mFilter) && mSearchList != null) {
                        filtered = new ArrayList<ContactData>(mSearchList);
                        results.values = filtered;
                        results.count = filtered.size();
                        isFiltering = false;
                        return results;
                    }
                    
                    // This is an incremental search. When the new text starts with the previous
                    // filter, only the last results are scanned. Example: after "jo" (mFilterSize
                    // 2), "joh" starts with "jo" and scans mSearchList, while "ja" scans all
                    // contacts, as does a first search. The length check guards subSequence, so
                    // mFilterSize never exceeds the constraint length there.
                    Collection<ContactData> contacts = mSearchList != null
                            && mFilterSize > 0 && mFilterSize <= constraint.length()
                            && constraint.subSequence(0, mFilterSize).equals(mFilter) ?
                            mSearchList : mContactsUiController.getContacts();
                    
                    // The size logged is that of the pool being scanned, either the previous
                    // results or all contacts.
                    Log.d(LOG_TAG, "contacts.size: " + contacts.size());
                    
                    // Recorded before scanning so the next call can test whether it extends this
                    // one. An empty constraint resets both.
                    mFilterSize = constraint.length();
                    mFilter = constraint;
                    
                    // A contact matches when the constraint, uppercased in the default locale,
                    // occurs within its display name, first name or last name. The else-if chain
                    // adds each contact at most once, and the display name is read without a null
                    // check.
                    for (ContactData tmpCO : contacts) {
                        if (tmpCO.getDisplayName().toUpperCase(Locale.getDefault())
                                .contains(constraint.toString().toUpperCase(Locale.getDefault()))) {
                            filtered.add(tmpCO);
                            
                        } else if (tmpCO.getFirstName() != null
                                && tmpCO.getFirstName().toUpperCase(Locale.getDefault())
                                        .contains(constraint.toString().toUpperCase(Locale.getDefault()))) {
                            filtered.add(tmpCO);
                            
                        } else if (tmpCO.getLastName() != null
                                && tmpCO.getLastName().toUpperCase(Locale.getDefault())
                                        .contains(constraint.toString().toUpperCase(Locale.getDefault())))
                            filtered.add(tmpCO);
                    }
                    
                    results.values = filtered;
                    results.count = filtered.size();
                    
                } else {
                    // The published list is then every contact, so the next search starts anew.
                    mFilterSize = 0;
                    // The static filter is reset along with its size, so the next non-empty search
                    // scans all contacts.
                    mFilter = "";
                    Collection<ContactData> tmpCont = mContactsUiController.getContacts();
                    Log.d(LOG_TAG, "contacts.size: " + tmpCont.size());
                    // The controller's collection object itself is published, not a copy;
                    // publishResults casts it to a List.
                    results.values = tmpCont;
                    results.count = tmpCont.size();
                }

                isFiltering = false;
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. It rebuilds the id map and ordered search list from the
                // result, then replaces the rows with the same contacts.
                if (!isFiltering) {
                    List<ContactData> values = (List<ContactData>) results.values;
                    Log.d(LOG_TAG, "results.count: " + results.count);
                    if (mSearchResults != null) {
                        mSearchResults.clear();
                    } else {
                        mSearchResults = new HashMap<Integer, ContactData>();
                    }
                    if (mSearchList != null) {
                        mSearchList.clear();
                    } else {
                        mSearchList = new ArrayList<ContactData>();
                    }
                    for (ContactData tmpCO : values) {
                        // Keyed by contact id, so duplicate ids collapse in the map but stay in
                        // the list.
                        mSearchResults.put(tmpCO.getId(), tmpCO);
                        mSearchList.add(tmpCO);
                    }
                    if (mContacts != null) {
                        mContacts.clear();
                    } else {
                        mContacts = new ArrayList<ContactData>();
                    }
                    mContacts.addAll(values);
                    // The section index is rebuilt before refreshGUIIndexer schedules the letters,
                    // because setupIndexLetters reads getSections.
                    refreshIndexer();
                    mScreen.refreshGUIIndexer();
                    notifyDataSetChanged();
                    mScreen.refreshEmptyView();
                }
               
            }

        }

        /**
         * Armed by the screen before a letter jump, and consumed by the next getView.
         */
        public void setReloadPhotos(boolean reloadPhotos) {
            mReloadPhotos = reloadPhotos;
        }

    } // EO BriaContactsListAdapter

}
