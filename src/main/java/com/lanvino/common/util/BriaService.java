package com.lanvino.common.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lanvino.common.uicf.IUIControllerBase;

/**
 * Base of the application's service. Activities bind to it to reach its UI controller root.
 */
public abstract class BriaService<U extends IUIControllerBase> extends Service {

	public class ServiceBinder extends Binder {
		public BriaService<U> getService() {
			return BriaService.this;
		}
	}

	private final IBinder mBinder = new ServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public abstract U GetUIController();
}
