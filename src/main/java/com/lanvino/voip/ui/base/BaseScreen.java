/*
 * Base class for the app's screens, each owned by a MainActivity. The constructor inflates the
 * subclass's layout and runs AnnotationParser over it. The package-private internalOn* methods
 * then drive a fixed lifecycle, Unknown → Created → Started ⇄ Stopped → Destroyed, and call the
 * protected onX hooks that subclasses override. Any call made in the wrong state throws a
 * RuntimeException. Saved user data is keyed by the EScreen ID plus an instance-ID list that
 * create, start and refresh each replace; it is restored right after creation and saved through
 * the activity's UI controller on destroy.
 */
package com.lanvino.voip.ui.base;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.annotations.AnnotationParser;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.phone.AddCallPhoneScreen;
import com.lanvino.voip.ui.phone.IdlePhoneScreen;

import java.util.ArrayList;

public abstract class BaseScreen implements IBaseScreen {
    public static final String  LOG_TAG = "BaseScreen";
    /**
     * Starts as Unknown, so internalOnCreate is the only transition accepted first.
     */
    private EScreenState        mScreenState = EScreenState.Unknown;
    private ViewGroup           _screenLayout;

    private MainActivity        _mainActivity;

    private ArrayList<ColoringData> mColorMap;
    
    /** - unique screen instance ID
     * unique screen instance is identified by this 2 values:
     * screen ID - this is static and identified screen class (@see EScreen)
     * screen instance ID - this is dynamic and referenced instance of this screen in screen stack
     * This information is necessary for storing and restoring user data on screens after screen rotation and so on.
     * */
    private ArrayList<Object>   mScreenInstanceId;
    
    /**
     * The constructor calls the abstract getLayoutResourceId before subclass field initializers
     * have run, so implementations must not depend on instance fields.
     */
    public BaseScreen(MainActivity mainActivity) {
        _mainActivity = mainActivity;
        Log.d(LOG_TAG, "BaseScreen: " + (_mainActivity != null));
        // inflate UI layout
        _screenLayout = (ViewGroup)View.inflate(_mainActivity, getLayoutResourceId(), null);

        // Gives an empty instance ID, so getScreenKey works before the lifecycle supplies a real
        // one.
        setScreenInstanceId();
        
        // parse UI layout and it's registrations
        AnnotationParser.parse(this, _screenLayout, false);
    }

    /** gets screen state
     */
    public EScreenState getScreenState() {
        return mScreenState;
    }

    /**
     * Applies every mapping collected in mColorMap to the views found in the layout.
     */
    protected void recolorScreen(){
        ColoringHelper.colorViews(getScreenLayout(), mColorMap);
    }

    /**
     * Hook run on each start, right after mColorMap is reset; subclasses register their views here
     * through addColorViewMapping.
     */
    protected void mapColoringViews() {

    }

    protected void recolorDialer() {

    }

    protected void recolorTabs(){

    }

    /**
     * Same as the four-argument form with the Simple coloring mode.
     */
    protected void addColorViewMapping(int viewId, ESetting setting, ESetting altSetting){
        addColorViewMapping(viewId, setting, altSetting, ColoringHelper.EColoringMode.Simple);
    }
    protected void addColorViewMapping(int viewId, ESetting setting, ESetting altSetting, ColoringHelper.EColoringMode mode){
        // Needs mColorMap, which is created only in internalOnStart, so mappings must be added
        // from mapColoringViews or later; each start discards the earlier ones.
        mColorMap.add(new ColoringData(viewId, setting, altSetting, mode, true));
    }

    /** retrieves screen UI view
     * <p>
     * @return view visualizing screen content
     */
    public ViewGroup getScreenLayout(){
        return _screenLayout;
    }
    
    
    /** gets screen resource layout id
     * This method is just for BaseScreen class consumption.
     * Method is here to ensure that each derived class defines layout ID
     * 
     * @return layout resource ID
     */
    protected abstract int getLayoutResourceId();
    
    /** retrieves screen state to be saved
     * <p>
     * @param screenState output data
     */
    protected abstract void onSaveScreenState(ScreenStateStorage.ScreenState screenState);

    /** restore screen to last state
     * <p>
     * @param screenState input data
     */
    protected abstract void onRestoreScreenState(ScreenStateStorage.ScreenState screenState);

    public ScreenStateStorage.ScreenKey getScreenKey(){
        // Combines the static screen ID with the current instance IDs, so two stacked instances of
        // one screen, such as instance ("a") and instance ("b"), keep separate saved state.
        return new ScreenStateStorage.ScreenKey(getScreen().getScreenID(), mScreenInstanceId.toArray());
    }

    /**
     * Returns null once internalOnDestroy has cleared the reference, and logs that case.
     */
    public MainActivity getMainActivity() {
        if(_mainActivity==null) {
            Log.d(LOG_TAG, "_mainActivity null");
        }
        return _mainActivity;
    }
    
    /**
     * The event is dropped without error when the activity, its UI controller or the analytics
     * controller is missing.
     */
    public void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents event) {
        if(getMainActivity() != null && getMainActivity().getUIController() != null
                && getMainActivity().getUIController().getAnalyticsUICBase() != null)
        {
            getMainActivity().getUIController().getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(event);
        }
    }
    
    /**
     * Runs onCreate, sets the state to Created, and only then restores saved state, so
     * onRestoreScreenState sees a created screen.
     */
    void internalOnCreate(Object ... instanceId) {
        if(mScreenState != EScreenState.Unknown) {
            throw new RuntimeException("internalOnCreate - invalid screen state: " + mScreenState.name());
        }
        
        // Set before onCreate, so the restore key uses the new instance ID.
        setScreenInstanceId(instanceId);
        
        onCreate();
        mScreenState = EScreenState.Created;
        
        internalOnRestoreScreenState();
    }
    
    protected void onCreate() {
        
    }
    
    /**
     * Accepts Created or Stopped, so a stopped screen can be started again.
     */
    void internalOnStart(Object ... instanceId) {
        if(mScreenState != EScreenState.Created && mScreenState != EScreenState.Stopped) {
            throw new RuntimeException("internalOnStart - invalid screen state: " + mScreenState.name());
        }
        setScreenInstanceId(instanceId);
        
        onStart();

        // A fresh list on every start keeps mappings from piling up across restarts.
        mColorMap = new ArrayList<>();

        mapColoringViews();
        // The dialer is recolored only for these two phone screen types.
        if(this instanceof IdlePhoneScreen || this instanceof AddCallPhoneScreen){
            recolorDialer();
        }
        recolorTabs();
        recolorScreen();

        mScreenState = EScreenState.Started;
    }
    
    protected void onStart() {
        
    }
    
    /**
     * Allowed only while Started; it updates the instance ID and calls the hook, leaving the state
     * unchanged.
     */
    void internalOnRefresh(Object ... instanceId) {
        if(mScreenState != EScreenState.Started) {
            throw new RuntimeException("internalOnRefresh - invalid screen state: " + mScreenState.name());
        }
        setScreenInstanceId(instanceId);
        
        onRefresh();
    }

    protected void onRefresh() {
        
    }
    
    void internalOnStop() {
        if(mScreenState != EScreenState.Started) {
            throw new RuntimeException("internalOnStop - invalid screen state: " + mScreenState.name());
        }
        
        onStop();
        
        mScreenState = EScreenState.Stopped;
    }
    
    /**
     * The default hides the keyboard, so overrides should call super to keep that behavior.
     */
    protected void onStop() {
        getMainActivity().forceHideKeyboard();
    }
    
    /**
     * System.gc runs before the state check, so it also runs when the call is rejected.
     */
    void internalOnDestroy() {
        Log.d(LOG_TAG, "Call GC");
        System.gc();
        
        if(mScreenState != EScreenState.Stopped) {
            throw new RuntimeException("internalOnDestroy - invalid screen state: " + mScreenState.name());
        }
        
        // State is saved before onDestroy and before _mainActivity is cleared, because saving goes
        // through the activity's UI controller.
        internalOnSaveScreenState();
        
        onDestroy();
        
        _mainActivity = null;
        Log.d(LOG_TAG, "Destroyed");

        mScreenState = EScreenState.Destroyed;
    }
    
    protected void onDestroy() {
        
    }
    
    /**
     * Delegates straight to the overridable hook.
     */
    boolean internalOnPrepareOptionsMenu(Menu menu) {
        return onPrepareOptionsMenu(menu);
    }
    
    boolean internalOnOptionsItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }
    
    /**
     * The default returns true.
     */
    protected boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    protected boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * The default returns false, meaning the key was not consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        return false;
    }
    
    public abstract EScreen getScreen();
    
    public abstract EScreenGroup getScreenGroup();
    
    
    /**
     * Copies the varargs into a new list; with no arguments the list is empty.
     */
    private void setScreenInstanceId(Object ... instanceId) {
        mScreenInstanceId = new ArrayList<>();
        for(Object o:instanceId) {
            mScreenInstanceId.add(o);
        }
    }
    
    private void internalOnSaveScreenState() {
        ScreenStateStorage.ScreenState state = new ScreenStateStorage.ScreenState();
        onSaveScreenState(state);

        // An empty state is not passed to the controller.
        if(!state.isEmpty()) {
            _mainActivity.getUIController().saveScreenState(getScreenKey(), state);
        }
    }
    
    private void internalOnRestoreScreenState() {
        onRestoreScreenState(_mainActivity.getUIController().restoreScreenState(getScreenKey()));
    }
}
