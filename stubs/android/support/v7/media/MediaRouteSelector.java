/*
 * Stand-in for the support library's media router (mediarouter-v7, not served): which routes an
 * application asks for, by control category.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
	private final List<String> mControlCategories;

	private MediaRouteSelector(List<String> controlCategories) {
		mControlCategories = controlCategories;
	}

	/** Whether a route with these control categories is one asked for. */
	public boolean matchesControlFilters(List<String> routeCategories) {
		for (String category : mControlCategories) {
			if (routeCategories.contains(category))
				return true;
		}
		return false;
	}

	public static final class Builder {
		private final List<String> mControlCategories = new ArrayList<String>();

		public Builder addControlCategory(String category) {
			mControlCategories.add(category);
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(new ArrayList<String>(mControlCategories));
		}
	}
}
