/*
 * Binds a tab host activity to a background service and passes the service's UI controller to
 * subclasses. Only the root activity starts and binds the service, whose class is read from the
 * subclass's first generic type argument. On connect, the controller is stored and onConnected
 * runs; on disconnect, it is cleared and onDisconnected runs. Child activities hold no binding and
 * get the controller from their parent through getUIController.
 */
package com.lanvino.common.util;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.lanvino.common.uicf.IUIControllerBase;

import java.lang.reflect.ParameterizedType;

public abstract class BriaTabActivity<T extends BriaService<IUIControllerReal>, IUIControllerReal extends IUIControllerBase>
		extends TabActivity {
	/**
	 * Null until the service connects and again after it disconnects, and only ever set on the
	 * root activity.
	 */
	private IUIControllerReal _mController;
	private ServiceConnection _mConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("BriaTabActivity", "Service connected!");
			BriaService svc = ((BriaService.ServiceBinder) service).getService();
			_mController = (IUIControllerReal) svc.GetUIController();
			onConnected(_mController);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onServiceDisconnected(ComponentName name) {
			_mController = null;
			onDisconnected();
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("BriaTabActivity", "BriaTabActivity::onCreate()");
		super.onCreate(savedInstanceState);

		if (!isChild()) // Root activity
		{
			// Reads the type arguments of the direct superclass, so a subclass must extend this
			// class directly with a concrete service type; otherwise the cast to ParameterizedType
			// throws.
			Class<T> clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
					.getActualTypeArguments()[0];
			// Starting the service as well as binding it keeps it running after onDestroy unbinds,
			// unless it is stopped some other way.
			startService(new Intent(this, clazz));
			if (!bindService(new Intent(this, clazz), _mConn, BIND_AUTO_CREATE)) {
				Log.e("BriaTabActivity", "Failed to bind to service!");
			}
		}
	}

	protected void onDisconnected() {
	}

	protected abstract void onConnected(IUIControllerReal uiController);

	@Override
	protected void onDestroy() {
		if (!isChild()) // Root activity
			unbindService(_mConn);
		super.onDestroy();
	}

	public final IUIControllerReal getUIController() {
		IUIControllerBase uiController;
		// Each child asks its parent, so a tab nested inside another tab still reaches the root's
		// controller.
		if (isChild())
			uiController = ((BriaTabActivity<T, IUIControllerReal>) getParent()).getUIController();
		else
			uiController = _mController;
		if (uiController == null) {
			Log.e("BriaTabActivity", "Controller is not initialized!");
			Log.w("BriaTabActivity", "uiController==null" + Utils.getCallerStackStr(0));
			Log.w("BriaTabActivity", "uiController==null" + Utils.getCallerStackStr(1));
			Log.w("BriaTabActivity", "uiController==null" + Utils.getCallerStackStr(2));
			Log.w("BriaTabActivity", "uiController==null" + Utils.getCallerStackStr(3));
			Log.w("BriaTabActivity", "uiController==null" + Utils.getCallerStackStr(4));
			Log.w("BriaTabActivity", "uiController==null" + Utils.getCallerStackStr(5));
		}
		return (IUIControllerReal) uiController;
	}
}
