/*
 * Manages which screen fills each container of the main activity. Screens are built by reflection,
 * optionally cached per container and screen, swapped into the container's view group, and driven
 * through create, start, refresh, stop and destroy calls. showScreen performs the switch later, in
 * a runnable posted to a Handler, so the returned screen is not yet in its container when the call
 * returns; pending runnables are tracked so onActivityDestroyed can cancel them. Each screen group
 * keeps a back stack of screen keys that removeScreen pops to go back. Container keys, back stacks
 * and overlay alignment are saved under the main screen key on destroy and read back on create.
 */
package com.lanvino.voip.ui.base;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.IBaseScreen.EScreenState;
import com.lanvino.voip.ui.navigation.ENavigation;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class ScreenManager
{
	// ///////////////////////////////////////////////////////
	// ScreenCacheKey
	// ///////////////////////////////////////////////////////

	public static class ScreenCacheKey
	{
		private int	mScreenContainerId;
		private int	mScreenId;

		public ScreenCacheKey(EScreenContainer containerId, EScreen screenId)
		{
			// Only plain ints are kept, so equals and hashCode compare numbers and not enum
			// references.
			mScreenContainerId = containerId.ordinal();
			mScreenId = screenId.getScreenID();
		}

		@Override
		public boolean equals(Object object)
		{
			// equal starts true, so the same-reference check can simply break out of the
			// do-while(false) block with a true result.
			boolean equal = true;

			do
			{
				if (object == this)
					break;

				if (!(object instanceof ScreenCacheKey))
				{
					equal = false;

					break;
				}

				ScreenCacheKey otherKey = (ScreenCacheKey) object;

				if (otherKey.mScreenContainerId != mScreenContainerId)
				{
					equal = false;

					break;
				}

				if (otherKey.mScreenId != mScreenId)
				{
					equal = false;

					break;
				}
			} while (false);

			return equal;
		}

		@Override
		public int hashCode()
		{
			// Integer.valueOf(x).hashCode() is x itself, so for container ordinal 2 and screen id
			// 5 the hash is 31 * 2 + 5 = 67.
			return (31 * mScreenContainerId) + Integer.valueOf(mScreenId).hashCode();
		}
	}

	/**
	 * Overlay alignment is only saved and restored by this class, with no other use in the code
	 * shown.
	 */
	private int										mOverlayScreenAlignControllResId;
	private EAlignType								mOverlayScreenAlignType;
	private MainActivity							_mainActivity;
	private Handler									_handler;
	/**
	 * The screen currently placed in each container; the activity lifecycle, menu and key handlers
	 * below walk this map.
	 */
	private EnumMap<EScreenContainer, BaseScreen>	_screens			= new EnumMap<EScreenContainer, BaseScreen>(EScreenContainer.class);

	/**
	 * Holds instances only for screens whose EScreen reports cacheScreenInstance, so such screens
	 * survive being replaced and are reused instead of rebuilt.
	 */
	private HashMap<ScreenCacheKey, BaseScreen>		_screensCache		= new HashMap<ScreenCacheKey, BaseScreen>();
	/**
	 * Screen layouts per container
	 */
	private EnumMap<EScreenContainer, ViewGroup>	_containerLayouts	= new EnumMap<EScreenContainer, ViewGroup>(
																				EScreenContainer.class);

	/**
	 * Back stack.
	 */
	private EnumMap<EScreenGroup, ScreenBackStack>	_screenBackStacks	= new EnumMap<EScreenGroup, ScreenBackStack>(
																				EScreenGroup.class);
	/**
	 * Remembers, per group, the key of the last screen that was replaced in a container; read
	 * through getScreenPerGroup.
	 */
	private EnumMap<EScreenGroup, ScreenKey>		_screenPerGroup		= new EnumMap<EScreenGroup, ScreenKey>(EScreenGroup.class);

	/**
	 * Posted show runnables that have not yet run; each removes itself when it runs, so the list
	 * holds only what onActivityDestroyed still has to cancel.
	 */
	private ArrayList<Runnable>						mShowScreenRunnables = new ArrayList<Runnable>();
	
	public ScreenManager(MainActivity mainActivity)
	{
		_mainActivity = mainActivity;
		// A Handler built without a Looper binds to the constructing thread's looper, so the
		// manager must be built on a looper thread, and every deferred switch runs on that thread.
		_handler = new Handler();
	}

	public BaseScreen getScreen(EScreenContainer containerId)
	{
		return _screens.get(containerId);
	}

	public boolean isScreenShowing(EScreenContainer containerId, EScreen screenId)
	{
		boolean isShowing = false;

		do
		{
			BaseScreen baseScreen = _screens.get(containerId);

			if (baseScreen == null)
				break;

			isShowing = (baseScreen.getScreen() == screenId);
		} while (false);

		return isShowing;
	}

	/**
	 * For a cacheable screen the instance is built and given internalOnCreate only on the first
	 * request per container; later requests return the cached one without creating it again, so
	 * their instance ids reach the screen only through the later start and refresh calls. A screen
	 * that is not cacheable gets a fresh instance on every call.
	 */
	private BaseScreen getScreenInstance( EScreenContainer containerId,
										  EScreen screenId,
										  Object... screenInstanceId)
	{
		BaseScreen baseScreen = null;

		do
		{
			if (screenId.cacheScreenInstance())
			{
				ScreenCacheKey key = new ScreenCacheKey(containerId, screenId);

				baseScreen = _screensCache.get(key);

				if (baseScreen == null)
				{
					baseScreen = createScreenInstance(screenId);
					baseScreen.internalOnCreate(screenInstanceId);
					_screensCache.put(key, baseScreen);
				}
			}
			else
			{
				baseScreen = createScreenInstance(screenId);
				baseScreen.internalOnCreate(screenInstanceId);
			}
		} while (false);

		return baseScreen;
	}

	private void switchScreenInstance(BaseScreen baseScreen, EScreenContainer containerId)
	{
		switchScreenInstance(baseScreen, containerId, true);
	}

	/**
	 * Puts the screen into the container, stopping the previous one and
	 * optionally pushing it onto the back stack of the same screen group.
	 * 
	 * @param baseScreen
	 * @param containerId
	 */
	private void switchScreenInstance(BaseScreen baseScreen, EScreenContainer containerId, boolean addToBackStack)
	{
		// While the phone is in any of these six ringing or in-call states, a non-Phone screen
		// going into the details container is handed to the activity as the in-call base screen.
		IPhoneUIEvents.EPhoneUIState phoneUIState = _mainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getPhoneUIState();
		
		if (phoneUIState == EPhoneUIState.eInCallKeypad ||
			phoneUIState == EPhoneUIState.eInCallVideo ||
			phoneUIState == EPhoneUIState.eRinging ||
			phoneUIState == EPhoneUIState.eInCall ||
			phoneUIState == EPhoneUIState.eInCallAdd ||
			phoneUIState == EPhoneUIState.eQuickStartInCall)
		{
			if (baseScreen.getScreenGroup() != EScreenGroup.Phone && 
					containerId == EScreenContainer.DetailsScreen)
			{
				_mainActivity.setBaseScreenInCall(baseScreen);
			}
		}

		// The outgoing screen is stopped if it is running, and destroyed only if it is not cached,
		// because cached instances must stay alive to be restarted later.
		BaseScreen oldScreen = _screens.get(containerId);

		do
		{
			if (oldScreen == null)
				break;

			if (oldScreen.getScreenState() == EScreenState.Started)
				oldScreen.internalOnStop();

			if (oldScreen.getScreen().cacheScreenInstance() == false)
				oldScreen.internalOnDestroy();

			// The tab is reselected and the back stack updated only when a screen is being
			// replaced, not when a container is filled for the first time.
			_screenPerGroup.put(oldScreen.getScreenGroup(), oldScreen.getScreenKey());
			setTab(baseScreen.getScreenGroup());

			// A key is pushed only within one group; for example, a Contact screen replaced by
			// another Contact screen pushes the old key, but one replaced by a CallLog screen
			// pushes nothing.
			if (baseScreen.getScreenGroup() != null && baseScreen.getScreenGroup().equals(oldScreen.getScreenGroup())
					&& addToBackStack)
				getScreenBackStack(baseScreen.getScreenGroup()).push(oldScreen.getScreenKey());
		} while (false);

		// The new screen is registered and attached but not started here; callers start it
		// afterward.
		_screens.put(containerId, baseScreen);
		insertScreenLayoutIntoContainer(baseScreen, containerId);

	}

	/**
	 * Maps a screen group to its navigation tab, with Settings mapped to the More tab; a null
	 * group, or any group not listed, leaves the tab as it is.
	 */
	private void setTab(EScreenGroup screenGroup)
	{
		NavigationScreen navigationScreen = (NavigationScreen) getScreen(EScreenContainer.NavigationScreen);
		
		if (screenGroup == null)
			return;

		switch (screenGroup)
		{
			case Phone:
				navigationScreen.setSelectedTab(ENavigation.Phone, false);
				break;
			case Contact:
				navigationScreen.setSelectedTab(ENavigation.Contacts, false);
				break;
			case CallLog:
				navigationScreen.setSelectedTab(ENavigation.CallLog, false);
				break;
			case Im:
				navigationScreen.setSelectedTab(ENavigation.Im, false);
				break;
			case Settings:
				navigationScreen.setSelectedTab(ENavigation.More, false);
				break;
			default:

		}
	}

	/**
	 * Switches synchronously and does not start the screen; when screens are restored on activity
	 * creation, onActivityStarted later starts them because they are in the Created state.
	 */
	public BaseScreen createScreen(EScreenContainer containerId, ScreenKey screenKey)
	{
		EScreen screenId = EScreen.getScreenByID(screenKey.getScreenClassId());

		BaseScreen baseScreen = getScreenInstance(containerId, screenId, screenKey.getScreenInstanceId()
				.toArray());

		switchScreenInstance(baseScreen, containerId);

		return baseScreen;
	}

	public BaseScreen createScreen(EScreenContainer containerId, EScreen screenId)
	{
		BaseScreen baseScreen = getScreenInstance(containerId, screenId);

		switchScreenInstance(baseScreen, containerId);

		return baseScreen;
	}

	public BaseScreen showScreen(EScreenContainer containerId, ScreenKey screenKey)
	{
		return showScreen(containerId, screenKey, true);
	}
	
	/**
	 * The instance is obtained at once, but switching, starting and refreshing wait for the next
	 * Handler turn. Switching before starting ensures the old screen is stopped before the new one
	 * starts. For the details container, the screen class id is also reported to the UI
	 * controller.
	 */
	public BaseScreen showScreen(EScreenContainer containerId, final ScreenKey screenKey, boolean addToBackStack)
	{
		final EScreen screenId = EScreen.getScreenByID(screenKey.getScreenClassId());
		final Object[] screenInstanceId = screenKey.getScreenInstanceId().toArray();
		
		final BaseScreen baseScreen = getScreenInstance(containerId, screenId, screenInstanceId);
		final EScreenContainer container = containerId;
		final boolean addPreviousToBackStack = addToBackStack;
		
		mShowScreenRunnables.add(new Runnable()
		{
			@Override
			public void run()
			{
				// Dropping itself first keeps the pending list limited to runnables that have not
				// yet run.
				mShowScreenRunnables.remove(this);
				
				switchScreenInstance(baseScreen, container, addPreviousToBackStack);
				baseScreen.internalOnStart(screenInstanceId);
				baseScreen.internalOnRefresh(screenInstanceId);
				
				if (container == EScreenContainer.DetailsScreen)
		            _mainActivity.getUIController().setScreenClassId(screenKey.getScreenClassId());
			}
		});
		
		// Posts the runnable that was just appended, which is the last element of the list.
		_handler.post(mShowScreenRunnables.get(mShowScreenRunnables.size() - 1));
		
		return baseScreen;
	}

	public BaseScreen showScreen(EScreenContainer containerId, EScreen screenId)
	{
		return showScreen(containerId, new ScreenKey(screenId.getScreenID()));
	}
	
	public BaseScreen showScreen(EScreenContainer containerId, EScreen screenId, boolean addToBackStack)
	{
		return showScreen(containerId, new ScreenKey(screenId.getScreenID()), addToBackStack);
	}

	public BaseScreen showScreen(EScreenContainer containerId, BaseScreen baseScreen)
	{
		return showScreen(containerId, baseScreen, true);
	}
	
	/**
	 * Shows an instance the caller already holds. It runs internalOnCreate if the instance was
	 * never created (state Unknown), or if it is not cacheable, since switchScreenInstance
	 * destroys a non-cacheable screen whenever it leaves a container.
	 */
	public BaseScreen showScreen(EScreenContainer containerId, BaseScreen baseScreen, boolean addToBackStack)
	{
		final BaseScreen screenInstance = baseScreen;
		final boolean addPreviousToBackStack = addToBackStack;
		final EScreenContainer container = containerId;
		
		mShowScreenRunnables.add(new Runnable()
		{
			@Override
			public void run()
			{
				mShowScreenRunnables.remove(this);
				
				if (screenInstance.getScreenState() == EScreenState.Unknown || screenInstance.getScreen().cacheScreenInstance() == false)
					screenInstance.internalOnCreate(screenInstance.getScreenKey().getScreenInstanceId().toArray());

				switchScreenInstance(screenInstance, container, addPreviousToBackStack);

				if (screenInstance.getScreen().cacheScreenInstance())
				{
					ScreenCacheKey key = new ScreenCacheKey(container, screenInstance.getScreen());

					// Overwrites any instance already cached for this container and screen, so
					// later requests get this one.
					_screensCache.put(key, screenInstance);
				}

				screenInstance.internalOnStart(screenInstance.getScreenKey().getScreenInstanceId().toArray());
				screenInstance.internalOnRefresh(screenInstance.getScreenKey().getScreenInstanceId().toArray());
				
				if (container == EScreenContainer.DetailsScreen )
		            _mainActivity.getUIController().setScreenClassId(screenInstance.getScreenKey().getScreenClassId());
			}
		});
		
		_handler.post(mShowScreenRunnables.get(mShowScreenRunnables.size() - 1));

		return screenInstance;
	}

	public void onActivityCreated()
	{
		restoreScreenManagerState();
	}

	/**
	 * Starts and refreshes only screens that were created or stopped; screens already started are
	 * left alone.
	 */
	public void onActivityStarted()
	{
		for (Map.Entry<EScreenContainer, BaseScreen> entry : _screens.entrySet())
		{
			BaseScreen baseScreen = entry.getValue();

			if (baseScreen.getScreenState() == EScreenState.Created || baseScreen.getScreenState() == EScreenState.Stopped)
			{
				ScreenKey screenKey = baseScreen.getScreenKey();
				baseScreen.internalOnStart(screenKey.getScreenInstanceId().toArray());
				baseScreen.internalOnRefresh(screenKey.getScreenInstanceId().toArray());
			}
		}
	}

	public void onActivityStopped()
	{
		for (Map.Entry<EScreenContainer, BaseScreen> entry : _screens.entrySet())
		{
			BaseScreen baseScreen = entry.getValue();

			if (baseScreen.getScreenState() == EScreenState.Started)
				baseScreen.internalOnStop();
		}
	}

	/**
	 * Pending switches are cancelled first so none runs after teardown, and state is saved while
	 * _screens still holds the current screens. Only screens in the Stopped state are destroyed,
	 * so this relies on onActivityStopped having run beforehand.
	 */
	public void onActivityDestroyed()
	{
		for (Runnable showScreenRunnable : mShowScreenRunnables)
			_handler.removeCallbacks(showScreenRunnable);
		mShowScreenRunnables.clear();
		
		saveScreenManagerState();

		for (Map.Entry<EScreenContainer, BaseScreen> entry : _screens.entrySet())
		{
			BaseScreen baseScreen = entry.getValue();

			if (baseScreen.getScreenState() == EScreenState.Stopped)
				baseScreen.internalOnDestroy();
		}

		for (Map.Entry<ScreenCacheKey, BaseScreen> entry : _screensCache.entrySet())
		{
			BaseScreen baseScreen = entry.getValue();

			if (baseScreen.getScreenState() == EScreenState.Stopped)
				baseScreen.internalOnDestroy();
		}
	}

	/**
	 * Needs a public constructor that takes a single MainActivity. If it is missing,
	 * getConstructor throws NoSuchMethodException, which the catch logs and rethrows wrapped in a
	 * RuntimeException. Returns null when the EScreen names no class.
	 */
	@SuppressWarnings("unchecked")
	private BaseScreen createScreenInstance(EScreen screenId)
	{
		BaseScreen baseScreen = null;

		Class<? extends BaseScreen> screenClass = null;

		do
		{
			screenClass = (Class<? extends BaseScreen>) screenId.getScreenClass();

			if (screenClass != null)
			{
				try
				{
					Class<?>[] paramTypes = new Class<?>[] { MainActivity.class };
					Object[] paramValues = new Object[] { _mainActivity };

					Constructor<? extends BaseScreen> constructor;

					constructor = screenClass.getConstructor(paramTypes);

					if (constructor == null)
					{
						Log.e("ScreenManager", "createScreenInstance - Could not find constructor with single MainActivity parameter for class: " + screenClass.getCanonicalName());

						throw new RuntimeException( "createScreenInstance - Could not find constructor with single MainActivity parameter for class: " + screenClass.getCanonicalName());
					}

					baseScreen = constructor.newInstance(paramValues);
				}
				catch (Exception e)
				{
					Log.e("ScreenManager", "createScreenInstance - Error while creating instance of the class:" + screenClass.getCanonicalName());

					throw new RuntimeException(e);
				}
			}
		} while (false);

		return baseScreen;
	}

	/**
	 * A container shows one screen at a time: its views are cleared, then the screen layout is
	 * added to fill it. Without a container view, the screen stays registered but is not attached.
	 */
	private void insertScreenLayoutIntoContainer(BaseScreen baseScreen, EScreenContainer containerId)
	{
		do
		{
			ViewGroup containerLayout = getContainerLayout(containerId);

			if (containerLayout == null)
				break;

			containerLayout.removeAllViews();
			containerLayout.addView(baseScreen.getScreenLayout(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} while (false);
	}

	/**
	 * Each container's screen key is stored under the container's enum name, beside the details
	 * screen's group, the back-stack map and the overlay alignment, all under the main screen's
	 * key.
	 */
	private void saveScreenManagerState()
	{
		ScreenKey screenKey = new ScreenKey(EScreen.MainScreen.getScreenID());
		ScreenState screenState = new ScreenState();

		for (Map.Entry<EScreenContainer, BaseScreen> entry : _screens.entrySet())
			screenState.setData(entry.getKey().name(), entry.getValue().getScreenKey());

		// Remember the group of the screen shown in the details container
		BaseScreen detailsBaseScreen = _screens.get(EScreenContainer.DetailsScreen);

		if (detailsBaseScreen != null)
			screenState.setData("LastScreenPerGroup", detailsBaseScreen.getScreenGroup());

		screenState.setData("screenBackStacks", this._screenBackStacks);
		screenState.setData("OverlayScreenAlignType", mOverlayScreenAlignType);
		screenState.setData("OverlayScreenAlignControllResId", mOverlayScreenAlignControllResId);

		_mainActivity.getUIController().saveScreenState(screenKey, screenState);
	}

	/**
	 * Containers other than details are rebuilt with createScreen, attached but not started. The
	 * details screen is not rebuilt; its key is recorded as the last screen of its group instead.
	 * With no saved state, only the navigation screen is created.
	 */
	@SuppressWarnings("unchecked")
	private void restoreScreenManagerState()
	{
		ScreenKey screenKey = new ScreenKey(EScreen.MainScreen.getScreenID());

		ScreenState screenState = _mainActivity.getUIController().restoreScreenState(screenKey);

		// The UI controller hands an empty state when nothing was saved under the key.
		if (screenState != null && !screenState.isEmpty())
		{
			mOverlayScreenAlignType = (EAlignType)screenState.getData("OverlayScreenAlignType");
			mOverlayScreenAlignControllResId = ((Integer)screenState.getData("OverlayScreenAlignControllResId")).intValue();
			
			EScreenGroup screenPerGroupKey = (EScreenGroup) screenState.getData("LastScreenPerGroup");
			ScreenKey screenPerGroup = (ScreenKey) screenState.getData(EScreenContainer.DetailsScreen.name());

			if (screenPerGroupKey != null && screenPerGroup != null)
				_screenPerGroup.put(screenPerGroupKey, screenPerGroup);

			if (screenState.getData("screenBackStacks") != null)
				this._screenBackStacks = (EnumMap<EScreenGroup, ScreenBackStack>) screenState.getData("screenBackStacks");

			// Comparing ordinals here is the same as comparing the enum constants.
			for (EScreenContainer containerId : EScreenContainer.values())
			{
				if (containerId.ordinal() != EScreenContainer.DetailsScreen.ordinal())
				{
					ScreenKey containerKey = (ScreenKey) screenState.getData(containerId.name());

					if (containerKey != null)
						createScreen(containerId, containerKey);
				}
			}
		}
		else
		{
			createScreen(EScreenContainer.NavigationScreen, EScreen.NavigationScreen);
		}
	}

	/**
	 * Checks the map first. A resource id of -1 means the container has no view, and the result is
	 * null; otherwise the view is looked up by id in the activity's main layout.
	 */
	public ViewGroup getContainerLayout(EScreenContainer screenId)
	{
		ViewGroup viewGroup = null;

		do
		{
			viewGroup = _containerLayouts.get(screenId);

			if (viewGroup != null)
				break;

			if (screenId.getContainerResourceId() == -1)
				break;

			viewGroup = (ViewGroup) _mainActivity.getMainLayout().findViewById(screenId.getContainerResourceId());
		} while (false);

		return viewGroup;
	}

	/**
	 * Each screen in a container gets to adjust the menu; the method returns false whatever the
	 * screens do.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		for (Map.Entry<EScreenContainer, BaseScreen> entry : _screens.entrySet())
		{
			BaseScreen screen = entry.getValue();

			screen.internalOnPrepareOptionsMenu(menu);
		}

		return false;
	}

	/**
	 * Every screen in a container sees the item, not just the first to handle it, and true is
	 * returned in every case.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		for (Map.Entry<EScreenContainer, BaseScreen> entry : _screens.entrySet())
		{
			BaseScreen screen = entry.getValue();

			screen.internalOnOptionsItemSelected(item);
		}

		return true;
	}

	public BaseScreen removeScreen(EScreenContainer containerId)
	{
		return removeScreen(containerId, true);
	}
	
	/**
	 * Goes back by popping the back stack of the current screen's group and showing that key
	 * through the deferred showScreen. Null is returned, and the screen stays, when the container
	 * is empty, the group has no stack, or the stack is empty. addToBackStack is passed through
	 * and decides whether the screen being left is pushed.
	 */
	public BaseScreen removeScreen(EScreenContainer containerId, boolean addToBackStack)
	{
		BaseScreen baseScreen = null;

		do
		{
			if (getScreen(containerId) == null)
			{
				Log.e("ScreenManager", "tried to remove screen from container " + containerId.name() + ", although there is no such there");
				break;
			}
			// EnumMap.get returns null for a null group, so a screen without a group has no back
			// stack here.
			ScreenBackStack backStack = _screenBackStacks.get(getScreen(containerId).getScreenGroup());

			if (backStack != null)
			{
				ScreenKey screenKey = backStack.pop();

				if (screenKey != null)
				{
					baseScreen = showScreen(containerId, screenKey, addToBackStack);
					break;
				}
			}

		} while (false);

		return baseScreen;
	}

	/**
	 * Drops the top entry of the group's stack, creating an empty stack if there was none, and
	 * reports whether anything was removed.
	 */
	public boolean removeFromBackStack(EScreenGroup screenGroupId)
	{
		return (getScreenBackStack(screenGroupId).pop() != null) ? true : false;
	}

	/**
	 * Creates and stores an empty stack on first use, so callers never get null.
	 */
	public ScreenBackStack getScreenBackStack(EScreenGroup screenGroupId)
	{
		ScreenBackStack backStack = null;

		do
		{
			backStack = _screenBackStacks.get(screenGroupId);

			if (backStack == null)
			{
				backStack = new ScreenBackStack();

				_screenBackStacks.put(screenGroupId, backStack);
			}
		} while (false);

		return backStack;
	}

	public ScreenKey getScreenPerGroup(EScreenGroup screenGroupId)
	{
		return _screenPerGroup.get(screenGroupId);
	}

	/**
	 * Only stored and returned by this class.
	 */
	private boolean	forceGoingBackToIdleScreen	= false;

	public boolean getForceGoingBackToIdleScreen()
	{
		return forceGoingBackToIdleScreen;
	}

	public void setForceGoingBackToIdleScreen(boolean forceGoing)
	{
		forceGoingBackToIdleScreen = forceGoing;
	}

	/**
	 * An overlay screen takes every key exclusively; the details screen is asked only when no
	 * overlay is shown, and other containers never receive keys here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean consumed = false;

		do
		{
			// do we have overlay
			BaseScreen overlayScreen = getScreen(EScreenContainer.OverlayScreen);

			if (overlayScreen != null)
			{
				consumed = overlayScreen.onKeyDown(keyCode, event);
			}
			else
			{
				// handle it in details screen
				BaseScreen detailsScreen = getScreen(EScreenContainer.DetailsScreen);

				if (detailsScreen != null)
					consumed = detailsScreen.onKeyDown(keyCode, event);
			}

		} while (false);

		return consumed;
	}
}
