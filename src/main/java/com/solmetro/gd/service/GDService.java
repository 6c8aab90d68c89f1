package com.solmetro.gd.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Background service of the GD runtime. LooperTask hands it the looper its work runs on.
 */
public class GDService extends Service {
    private Handler handler = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called by LooperTask once the worker looper is running. */
    static void attachLooper(GDService service, Looper looper) {
        service.handler = new Handler(looper);
    }
}
