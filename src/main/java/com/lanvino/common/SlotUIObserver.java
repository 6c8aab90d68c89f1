package com.lanvino.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the types the screens use to save and restore their state through the UI controller.
 */
public class SlotUIObserver {

	public static class ScreenStateStorage {

		/**
		 * Identifies one screen instance: its screen class id and the instance id values it was
		 * created with.
		 */
		public static class ScreenKey {
			private final int mScreenClassId;
			private final List<Object> mScreenInstanceId;

			public ScreenKey(int screenClassId, Object... instanceId) {
				mScreenClassId = screenClassId;
				mScreenInstanceId = Arrays.asList(instanceId != null ? instanceId : new Object[0]);
			}

			public int getScreenClassId() {
				return mScreenClassId;
			}

			public List<Object> getScreenInstanceId() {
				return mScreenInstanceId;
			}

			@Override
			public boolean equals(Object o) {
				if (!(o instanceof ScreenKey))
					return false;
				ScreenKey other = (ScreenKey) o;
				return mScreenClassId == other.mScreenClassId && mScreenInstanceId.equals(other.mScreenInstanceId);
			}

			@Override
			public int hashCode() {
				return 31 * mScreenClassId + mScreenInstanceId.hashCode();
			}
		}

		public static class ScreenState {
			private final HashMap<String, Object> mData = new HashMap<String, Object>();

			public void setData(String key, Object value) {
				mData.put(key, value);
			}

			public Object getData(String key) {
				return mData.get(key);
			}

			public boolean isEmpty() {
				return mData.isEmpty();
			}
		}
	}
}
