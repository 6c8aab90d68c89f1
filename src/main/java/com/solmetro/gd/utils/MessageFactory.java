package com.solmetro.gd.utils;

import android.os.Message;

/**
 * Builds the messages exchanged between the UI state manager, the UI controller and the library
 * screens: the id is the message's what, the payload its obj.
 */
public final class MessageFactory {

    public static Message create(int id) {
        return create(id, null);
    }

    public static Message create(int id, Object payload) {
        final Message message = Message.obtain();
        message.what = id;
        message.obj = payload;
        return message;
    }
}
