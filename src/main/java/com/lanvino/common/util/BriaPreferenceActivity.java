/*
 * startService keeps the service running past this activity's unbind, and bindService then
 * delivers a binder that is cast to BriaService.ServiceBinder, so the service must run in this
 * process. The controller is null, and getUIController logs an error, before the connection and
 * after onServiceDisconnected.
 */
package com.lanvino.common.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;

import com.lanvino.common.uicf.IUIControllerBase;

import java.lang.reflect.ParameterizedType;

/**
 * A preference activity that starts and binds the service given by the first type argument and
 * hands its UI controller to the subclass once connected.
 */
public abstract class BriaPreferenceActivity<T extends BriaService<IUIControllerReal>, IUIControllerReal extends IUIControllerBase>
		extends PreferenceActivity {
	private IUIControllerReal _mController;
	private ServiceConnection _mConn = new ServiceConnection() {

		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("BriaPreferenceActivity", "Service connected!");
			BriaService svc = ((BriaService.ServiceBinder) service).getService();
			_mController = (IUIControllerReal) svc.GetUIController();
			// _mController is set before onConnected runs on the main thread, so the subclass may
			// call getUIController from inside it.
			onConnected(_mController);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared before onDisconnected, so a subclass sees null there.
			_mController = null;
			onDisconnected();
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the first type argument of the direct generic superclass, as BriaTabActivity does.
		Class<T> clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
				.getActualTypeArguments()[0];
		startService(new Intent(this, clazz));
		// A failed bind only logs; onConnected then never runs and getUIController keeps returning
		// null.
		if (!bindService(new Intent(this, clazz), _mConn, BIND_AUTO_CREATE)) {
			Log.e("BriaPreferenceActivity", "Failed to bind to service!");
		}
	}

	protected void onDisconnected() {
	}

	protected abstract void onConnected(IUIControllerReal uiController);

	@Override
	protected void onDestroy() {
		unbindService(_mConn);
		super.onDestroy();
	}

	public final IUIControllerReal getUIController() {
		if (_mController == null)
			Log.e("BriaPreferenceActivity", "Controller is not initialized!");
		return _mController;
	}
}
