/*
 * Stand-in for the support library's media router (mediarouter-v7, not served): the routes to
 * the receiver devices present (stand-in devices add and remove theirs), the callbacks of the
 * applications asking for routes by selector, and the selected route. Callbacks run on the
 * caller's thread, the main thread.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {
	public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

	public static abstract class Callback {
		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteAdded(MediaRouter router, RouteInfo route) {
		}

		public void onRouteChanged(MediaRouter router, RouteInfo route) {
		}

		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
		}
	}

	public static class RouteInfo {
		private final String mId;
		private final String mName;
		private final List<String> mControlCategories;
		private final Bundle mExtras;

		public RouteInfo(String id, String name, List<String> controlCategories, Bundle extras) {
			mId = id;
			mName = name;
			mControlCategories = controlCategories;
			mExtras = extras;
		}

		public String getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}

		public Bundle getExtras() {
			return mExtras;
		}

		public boolean matchesSelector(MediaRouteSelector selector) {
			return selector.matchesControlFilters(mControlCategories);
		}

		@Override
		public String toString() {
			return "RouteInfo{ id=" + mId + ", name=" + mName + " }";
		}
	}

	private static MediaRouter sInstance;
	private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<Callback, MediaRouteSelector>();
	private final List<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
	private RouteInfo mSelectedRoute;

	private MediaRouter() {
	}

	public static synchronized MediaRouter getInstance(Context context) {
		if (sInstance == null)
			sInstance = new MediaRouter();
		return sInstance;
	}

	/** Forgets every route and callback, as a new process would have it. */
	public static synchronized void reset() {
		sInstance = null;
	}

	public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
		mCallbacks.put(callback, selector);
		for (RouteInfo route : new ArrayList<RouteInfo>(mRoutes)) {
			if (route.matchesSelector(selector))
				callback.onRouteAdded(this, route);
		}
	}

	public void removeCallback(Callback callback) {
		mCallbacks.remove(callback);
	}

	public List<RouteInfo> getRoutes() {
		return new ArrayList<RouteInfo>(mRoutes);
	}

	public RouteInfo getSelectedRoute() {
		return mSelectedRoute;
	}

	/** A device's route appears. */
	public void addRoute(RouteInfo route) {
		mRoutes.add(route);
		for (Map.Entry<Callback, MediaRouteSelector> entry : new ArrayList<Map.Entry<Callback, MediaRouteSelector>>(mCallbacks.entrySet())) {
			if (route.matchesSelector(entry.getValue()))
				entry.getKey().onRouteAdded(this, route);
		}
	}

	/** The user picks a route (the cast button's dialog); null picks none. */
	public void selectRoute(RouteInfo route) {
		RouteInfo previous = mSelectedRoute;
		mSelectedRoute = route;
		for (Map.Entry<Callback, MediaRouteSelector> entry : new ArrayList<Map.Entry<Callback, MediaRouteSelector>>(mCallbacks.entrySet())) {
			if (previous != null && previous.matchesSelector(entry.getValue()))
				entry.getKey().onRouteUnselected(this, previous);
			if (route != null && route.matchesSelector(entry.getValue()))
				entry.getKey().onRouteSelected(this, route);
		}
	}
}
