/*
 * Registry of screens: each entry holds a numeric ID, the screen class that implements it, and a
 * flag saying whether its instance should be cached. The class is null for entries that carry only
 * an ID or a group. A static block indexes every entry by ID in a SparseArray, so getScreenByID
 * resolves the IDs that BaseScreen.getScreenKey builds from getScreenID. IDs are grouped in
 * hundreds by area: phone 100s, contacts 200s, call log 300s, IM 400s, more 500s and web view 600.
 */
package com.lanvino.voip.ui.base;

import android.util.SparseArray;

import com.lanvino.voip.ui.calllog.CallLogDetailsScreen;
import com.lanvino.voip.ui.calllog.CallLogMainScreen;
import com.lanvino.voip.ui.contact.AddXMPPBuddy;
import com.lanvino.voip.ui.contact.BWContactListScreen;
import com.lanvino.voip.ui.contact.BuddyListScreen;
import com.lanvino.voip.ui.contact.ContactListScreen;
import com.lanvino.voip.ui.contact.ContactsEditScreen;
import com.lanvino.voip.ui.contact.ContactsViewScreen;
import com.lanvino.voip.ui.contact.GBAllContactListScreen;
import com.lanvino.voip.ui.contact.GBDirectoryContactListScreen;
import com.lanvino.voip.ui.contact.GBFriendsContactListScreen;
import com.lanvino.voip.ui.contact.GBFriendsEditScreen;
import com.lanvino.voip.ui.contact.LdapContactListScreen;
import com.lanvino.voip.ui.contact.LdapContactsViewScreen;
import com.lanvino.voip.ui.contact.ViewVCardBuddy;
import com.lanvino.voip.ui.customWebview.CustomWebViewScreen;
import com.lanvino.voip.ui.im.ImConversationScreen;
import com.lanvino.voip.ui.im.ImListScreen;
import com.lanvino.voip.ui.im.ImSmsScreen;
import com.lanvino.voip.ui.im.ImStatusChangeScreen;
import com.lanvino.voip.ui.im.ImVCardScreen;
import com.lanvino.voip.ui.more.AccountTemplateSelectMoreScreen;
import com.lanvino.voip.ui.more.AccountsMoreScreen;
import com.lanvino.voip.ui.more.InAppBillingPremiumFeaturesMoreScreen;
import com.lanvino.voip.ui.more.LicenseMoreScreen;
import com.lanvino.voip.ui.more.MainMoreScreen;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.ui.phone.AddCallPhoneScreen;
import com.lanvino.voip.ui.phone.IdlePhoneScreen;
import com.lanvino.voip.ui.phone.InCall;
import com.lanvino.voip.ui.phone.InCallAndHold;
import com.lanvino.voip.ui.phone.InCallVideoPhoneScreen;
import com.lanvino.voip.ui.phone.InConference;
import com.lanvino.voip.ui.phone.IncomingCallPhoneScreen;
import com.lanvino.voip.ui.phone.OutgoingCallPhoneScreen;
import com.lanvino.voip.ui.phone.QuickStartInCallPhoneScreen;
import com.lanvino.voip.ui.phone.QuickStartPhoneScreen;

/** Enum of avaliable(registered) screens in system.   
 * <br>ScreenID - unique screen identifier
 */
public enum EScreen {

    // Utilities screens
    DummyScreen(-1, null),

    /**
     * Entries with a null class only reserve an ID; getScreenClass returns null for them.
     */
    MainScreen(0,null),
    MainActivity(10, null),

    // Navigation
    NavigationScreen(50, NavigationScreen.class),
    DetailsScreen(51, null),
    
    // Only group
    PhoneBaseScreen(99, null),
    
    IdlePhoneScreen(100,IdlePhoneScreen.class),
    AddCallPhoneScreen(103,AddCallPhoneScreen.class),
    /**
     * An explicit false is the same as the two-argument constructor's default.
     */
    InCallVideoPhoneScreen(104, InCallVideoPhoneScreen.class, false),
    IncomingCallPhoneScreen(105, IncomingCallPhoneScreen.class),
    OutgoingCallPhoneScreen(106, OutgoingCallPhoneScreen.class),
    CallEnded(107, null),
    eQuickStart(108, QuickStartPhoneScreen.class),
    eQuickStartInCall(109, QuickStartInCallPhoneScreen.class),
    /**
     * The three-argument form marks this screen for instance caching.
     */
    InCall(110, InCall.class, true),
    InCallAndHold(111,InCallAndHold.class, true),
    InConference(112, InConference.class, true),
    
    BuddyListScreen(200,BuddyListScreen.class, true),
    eEditContacts(201, ContactsEditScreen.class),
    eAddXMPPBuddy(202, AddXMPPBuddy.class),
    eViewVCard(203, ViewVCardBuddy.class),
    AllContacts(204,ContactListScreen.class, true),
    GBAllContacts(205, GBAllContactListScreen.class, true),
    ViewContacts(207,ContactsViewScreen.class, true),
    eBWContactListScreen(208, BWContactListScreen.class),
    eGBFriendsContactListScreen(209, GBFriendsContactListScreen.class),
    eGBDirectoryContactListScreen(212, GBDirectoryContactListScreen.class),
    eEditGBFriendScreen(213, GBFriendsEditScreen.class),
    eViewLdapContact(216, LdapContactsViewScreen.class),
    eLdapContactListScreen(217, LdapContactListScreen.class),

    
    CommLogMainScreen(300, CallLogMainScreen.class, true),
    CommLogDetailScreen2(301, CallLogDetailsScreen.class, true),

    ImSessionScreen(400, ImListScreen.class, true),
    ImConversationScreen(401,ImConversationScreen.class),
    ImStatusChangeScreen(402,ImStatusChangeScreen.class),
    ImSmsScreen(403,ImSmsScreen.class),
    ImVCardScreen(404,ImVCardScreen.class),

    MainMoreScreen(500, MainMoreScreen.class,true),
    AccountsMoreScreen2(502, AccountsMoreScreen.class),
    LicenseMoreScreen(503, LicenseMoreScreen.class),
    /**
     * Three entries share LicenseMoreScreen, so only the ID tells them apart, for example 503 and
     * 504.
     */
    UpgradeToPremium(504, LicenseMoreScreen.class),
    InAppBillingPremiumFeaturesMoreScreen(505, InAppBillingPremiumFeaturesMoreScreen.class),
    AccountTemplateSelectMoreScreen(506, AccountTemplateSelectMoreScreen.class),
    G729LicenceKey(507, LicenseMoreScreen.class),

    CustomWebViewScreen(600, CustomWebViewScreen.class, true);
    
    /**
     * ID-to-entry index used by getScreenByID; a duplicate ID would keep only the later entry.
     */
    private static   SparseArray<EScreen> mScreens = new SparseArray<EScreen>();
    /**
     * ID-to-class index filled alongside mScreens; entries without a class store null.
     */
    private static   SparseArray<Class<?>> mScreens2 = new SparseArray<Class<?>>();
    
    static {
        // Enum constants are constructed before this static block runs, so every getScreenID value
        // is already set here.
        for(EScreen s:values()) {
            mScreens.put(s.getScreenID(), s);
            mScreens2.put(s.getScreenID(), s.getScreenClass());
        }
    }
    
    private int         _screenID;
    private Class<?>    _screenClass;
    /**
     * Stays false when the two-argument constructor is used.
     */
    private boolean     _cacheScreenInstance;
    
    private EScreen(int screenID, Class<?> screenClass) {
        _screenClass = screenClass;
        _screenID = screenID;
    }
    
    /**
     * Sets the caching flag explicitly; the entries given true are the top-level and in-call
     * screens.
     */
    private EScreen(int screenID, Class<?> screenClass, boolean cacheScreenInstance) {
        _screenID = screenID;
        _screenClass = screenClass;
        _cacheScreenInstance = cacheScreenInstance;
    }
    
    
    /** gets screen class associated with EScreen entry
     * @return java screen class definition, or null if EScreen entry doesn't have associated screen
     */
    public Class<?>  getScreenClass() {
        return _screenClass;
    }
    
    /** gets associated ScreenID
     * @return ID associated with EScreen entry
     */
    public int getScreenID() {
        return _screenID;
    }
    
    /** flag if this screen should be cached
     * @return true if screen instance should be cached
     */
    public boolean cacheScreenInstance() {
        return _cacheScreenInstance;
    }
    
    /** retreive screen by screen ID
     * @param screenID screen ID
     * @return Indexed EScreen entry, or null
     */
    public static EScreen getScreenByID(int screenID) {
        // Returns null for an ID no entry uses, such as 102; an ID of -1 returns DummyScreen.
        return mScreens.get(screenID);
    }
}
