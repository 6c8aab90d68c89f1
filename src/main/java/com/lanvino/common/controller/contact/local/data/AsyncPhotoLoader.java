package com.lanvino.common.controller.contact.local.data;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads contact photos off the main thread, one at a time, and shows each in its view unless the
 * view has been given to another contact meanwhile (its tag holds the contact id).
 */
public class AsyncPhotoLoader {
	private static final ExecutorService msWorker = Executors.newSingleThreadExecutor();
	private static final Handler msMainHandler = new Handler(Looper.getMainLooper());

	public static void queueWork(final WeakReference<ImageView> aImageView, final WeakReference<ContactDataBase> aContact) {
		msWorker.execute(new Runnable() {
			@Override
			public void run() {
				final ContactDataBase contact = aContact.get();
				if (contact == null || aImageView.get() == null)
					return;
				final Bitmap photo = contact.getPhoto();
				if (photo == null)
					return;
				msMainHandler.post(new Runnable() {
					@Override
					public void run() {
						ImageView view = aImageView.get();
						if (view != null && Integer.valueOf(contact.getId()).equals(view.getTag()))
							view.setImageBitmap(photo);
					}
				});
			}
		});
	}
}
