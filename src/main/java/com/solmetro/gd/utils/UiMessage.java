/*
 * Defines the message objects handed to the UI layer: a shared messageType code set by each base
 * class constructor, a UiScreen enum that carries a priority per screen, and a UiEvent enum for
 * progress and result events. ScreenMessage, ScreenBaseMessage and their subclasses copy the
 * screen's priority into screenId when they are built. ScreenChangeMessage and DialogMessage carry
 * only a screen. TypedMessage subclasses carry a UiEvent plus progress or result data. Each
 * family's toString prints the runtime simple class name followed by the screen or event, so
 * subclasses report their own names.
 */
package com.solmetro.gd.utils;

import com.solmetro.gd.ndkproxy.ui.data.LearnMoreInfo;
import com.solmetro.gd.ui.ContentView;

/**
 * UI message classes for screens, dialogs and events.
 */
public class UiMessage {
    /**
     * Kind code fixed by the constructor of each base class: 1041 for ScreenMessage, 1042
     * ScreenChangeMessage, 1043 ScreenBaseMessage, 1044 TypedMessage and 1045 DialogMessage.
     * Subclasses inherit their parent's code, so a SessionMessage also reports 1041.
     */
    public int messageType;

    // screen priority
    public enum UiScreen {
        /**
         * Priorities are not unique: welcome, provision, provision progress and delegation
         * selection all share 6, and starting window and learn more share 10, so the value alone
         * cannot tell these screens apart.
         */
        UI_SCREEN_WELCOME (6),
        UI_SCREEN_PROVISION (6),
        UI_SCREEN_PROVISION_PROGRESS (6),
        UI_SCREEN_UNLOCK (8),
        UI_SCREEN_UNLOCK_WITH_PIN (8),
        UI_SCREEN_ACTIVATION_UNLOCK (8),
        UI_SCREEN_UNLOCK_AFTER_TIMEOUT (9),
        UI_SCREEN_SET_PASSWORD (3),
        UI_SCREEN_CHANGE_PASSWORD (7),
        UI_SCREEN_BLOCK (2),
        UI_SCREEN_BLOCK_REMOTE_LOCKED (2),
        UI_SCREEN_DEVICE_WIPE (0),
        UI_SCREEN_INTERAPP_LOCK (4),
        UI_SCREEN_PLEASEWAIT (5),
        UI_SCREEN_GET_ACCESS_KEY (5),
        UI_SCREEN_REMOTE_LOCK (1),
        UI_SCREEN_STARTING_WINDOW (10),
        UI_SCREEN_ACTIVATION_DELEGATION_SELECTION (6),
        UI_SCREEN_LEARN_MORE (10);


        private final int m_iPriority;

        private UiScreen(final int priority) {
            this.m_iPriority = priority;
        }

        public final int getPriority() {
            return m_iPriority;
        }
    }

    /**
     * Kinds of event a TypedMessage reports; ProvisionProgressMessage always uses the progress
     * update, while OperationResultMessage takes whichever event its caller passes.
     */
    public enum UiEvent {
        UI_PROVISION_PROGRESS_UPDATE,
        UI_PROVISION_PROGRESS_RESULT,
        UI_PASSWORD_SET_RESULT,
        UI_UNLOCK_RESULT,
        UI_REMOTE_UNLOCK_RESULT
    }

    /**
     * Base screen message class
     */
    public static class ScreenMessage extends UiMessage {
        public UiScreen screen;
        /**
         * Holds the screen's priority, not a sequence number; for UI_SCREEN_UNLOCK it is 8.
         */
        public int screenId;

        /**
         * Starts false for every ScreenMessage; only the six-argument ScreenOptionsMessage
         * constructor sets it to true.
         */
        public boolean consumed;

        /**
         * The screen argument must be non-null, because its priority is read here.
         */
        public ScreenMessage(final UiScreen screen) {
            messageType = 1041;

            this.screen = screen;
            this.screenId = screen.getPriority();
            consumed = false;
        }

        @Override
        public String toString() { return this.getClass().getSimpleName() + ":" + screen; }
    }

    /**
     * Carries a screen and its priority like ScreenMessage, but with code 1043 and no consumed
     * flag; ScreenDataMessage builds on it.
     */
    public static class ScreenBaseMessage extends UiMessage {
        public UiScreen screen;
        public int screenId;

        public ScreenBaseMessage(final UiScreen screen) {
            messageType = 1043;

            this.screen = screen;
            this.screenId = screen.getPriority();
        }

        @Override
        public String toString() { return this.getClass().getSimpleName() + ":" + screen; }
    }

    public static final class ScreenDataMessage extends ScreenBaseMessage {
        public String title;
        public String subtitle;
        public String url;
        public String extra;
        public boolean flag;

        /**
         * Leaves extra null and flag false, the defaults for fields not assigned.
         */
        public ScreenDataMessage(final UiScreen screen, final String title, final String subtitle, final String url) {
            super(screen);
            this.title = title;
            this.url = url;
            this.subtitle = subtitle;
        }

        /**
         * The image URL goes into url and the locale into extra; flag is set to false explicitly,
         * the same value the four-argument form leaves by default.
         */
        public ScreenDataMessage(final UiScreen screen, final String title, final String subtitle, final String imageURL, final String locale) {
            super(screen);
            this.title = title;
            this.url = imageURL;
            this.subtitle = subtitle;
            this.extra = locale;
            this.flag = false;
        }
    }

    public static final class ScreenOptionsMessage extends ScreenMessage {
        public int count;
        public boolean active;
        public boolean enabled;
        public boolean visible;
        public String label;
        public int level;

        public ScreenOptionsMessage(final UiScreen screen) {
            super(screen);
        }

        /**
         * The grant level is stored in count, not in level, which stays 0.
         */
        public ScreenOptionsMessage(final UiScreen screen, final int grantLevel) {
            super(screen);
            this.count = grantLevel;
        }

        public ScreenOptionsMessage(final UiScreen screen, final boolean enabled, final boolean visible,
                                    final String label, final boolean active, final int level) {
            super(screen);
            this.enabled = enabled;
            this.label = label;
            this.visible = visible;
            // Marks the message as consumed from the start, unlike the other two constructors,
            // which keep the false set by ScreenMessage.
            this.consumed = true;
            this.active = active;
            this.level = level;
        }
    }

    public static final class SessionMessage extends ScreenMessage {
        public long endMillis;
        public long startMillis;
        public boolean delayed;
        public boolean forced;

        public java.util.List<String> items;

        /**
         * Records a bounded session: both times are given, delayed is false, and the abnormal
         * argument becomes forced.
         */
        public SessionMessage(final UiScreen screen, final long startMillis, final long endMillis, final boolean abnormal) {
            super(screen);
            this.items = null;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            this.delayed = false;
            this.forced = abnormal;
        }

        /**
         * Records an open session: endMillis is 0 because only the start time is known, and forced
         * is false.
         */
        public SessionMessage(final UiScreen screen, final boolean delayed, final long startTime) {
            super(screen);
            this.items = null;
            this.startMillis = startTime;
            this.endMillis = 0;
            this.delayed = delayed;
            this.forced = false;
        }
    }

    /**
     * Adds a timeout in milliseconds to a screen message; ContentMessage extends it with title,
     * body and view.
     */
    public static class TimedScreenMessage extends ScreenMessage {
        public long timeoutMillis;

        public TimedScreenMessage(final UiScreen screen, final long timeoutMillis) {
            super(screen);
            this.timeoutMillis = timeoutMillis;
        }
    }

    public static final class ContentMessage extends TimedScreenMessage {
        public String title;
        public String body;
        public ContentView view;

        public ContentMessage(final UiScreen screen, final String title, final String body,
                              final ContentView view, final long timeoutMillis) {
            super(screen, timeoutMillis);
            this.title = title;
            this.body = body;
            this.view = view;
        }
    }

    /**
     * Not a ScreenMessage, so it has no screenId or consumed flag; its toString appends the dialog
     * type after the screen.
     */
    public static final class DialogMessage extends UiMessage {
        public enum DialogType {
            UI_DIALOG_NONE,
            UI_DIALOG_DEVICE_WIPE_OR_RESET
        }
        public UiScreen screen;
        public DialogType dialog;
        /**
         * Defaults to true and has no constructor parameter, so a non-dismissable dialog needs
         * this field cleared after construction.
         */
        public boolean dismissable;

        public DialogMessage(final UiScreen screen, DialogType type) {
            this.messageType = 1045;
            this.dialog = type;
            this.screen = screen;
            dismissable = true;
        }

        @Override
        public String toString() { return this.getClass().getSimpleName() + ":" + screen + ":" + dialog; }
    }

    public static final class RemoteLockMessage extends ScreenMessage {
        public long timeoutMillis;
        public long startMillis;
        public String reason;

        /**
         * Always targets UI_SCREEN_REMOTE_LOCK, so screenId is 1; left becomes startMillis and
         * duration becomes timeoutMillis.
         */
        public RemoteLockMessage(final long left, final long duration, final String msg) {
            super(UiScreen.UI_SCREEN_REMOTE_LOCK);
            timeoutMillis = duration;
            startMillis = left;
            reason = msg;
        }
    }

    /**
     * Carries only the screen to switch to, with code 1042 and no copy of its priority.
     */
    public static final class ScreenChangeMessage extends UiMessage {
        public UiScreen screen;

        public ScreenChangeMessage(final UiScreen screen) {
            this.messageType = 1042;
            this.screen = screen;
        }

        @Override
        public String toString() { return this.getClass().getSimpleName() + ":" + screen; }
    }

    public static final class ProvisionScreenMessage extends ScreenMessage {
        public boolean allowBack;
        public boolean allowSkip;

        public ProvisionScreenMessage (final boolean back, final boolean skip) {
            super(UiScreen.UI_SCREEN_PROVISION);
            allowBack = back;
            allowSkip = skip;
        }
    }

    public static final class ProvisionProgressScreenMessage extends ScreenMessage {
        public boolean showDetails;
        public boolean allowCancel;
        public boolean autoStart;

        /**
         * runActivate is stored as autoStart.
         */
        public ProvisionProgressScreenMessage (final boolean details, final boolean cancel, final boolean runActivate) {
            super(UiScreen.UI_SCREEN_PROVISION_PROGRESS);
            showDetails = details;
            allowCancel = cancel;
            autoStart = runActivate;
        }
    }

    /**
     * Base for event messages: code 1044 and a UiEvent, which toString prints after the class
     * name.
     */
    public static class TypedMessage extends UiMessage {
        public UiEvent type;

        public TypedMessage(final UiEvent eventType) {
            this.messageType = 1044;
            this.type = eventType;
        }

        @Override
        public String toString() { return this.getClass().getSimpleName() + ":" + type; }
    }

    public static final class ProvisionProgressMessage extends TypedMessage {
        public int state;
        public int percent;
        public String detail;

        public ProvisionProgressMessage (final int newState, final int newPercent, final String newDetail) {
            super(UiEvent.UI_PROVISION_PROGRESS_UPDATE);
            state = newState;
            percent = newPercent;
            detail = newDetail;
        }

        /**
         * Example: state 2, percent 40 and detail x print as
         * ProvisionProgressMessage:UI_PROVISION_PROGRESS_UPDATE[state=2;40%;x].
         */
        @Override
        public String toString() { return super.toString() + "[state=" + state + ";" + percent + "%;" + detail+"]"; }
    }

    public static final class OperationResultMessage extends TypedMessage {
        public boolean success;
        public String value;
        public String reason;

        public OperationResultMessage(final UiEvent eventType, final String val, final String msg) {
            super(eventType);

            // success starts false and has no constructor parameter, so a successful result must
            // set it after construction.
            success = false;
            value = val;
            reason = msg;
        }

        @Override
        public String toString() { return super.toString() + "[success=" + success + ";\"" + value + "\";\"" + reason+"\"]"; }
    }

    public static final class LearnMoreMessage extends ScreenMessage {
        /**
         * Holds the LearnMoreInfo apart from the inherited screen field, which is always
         * UI_SCREEN_LEARN_MORE here.
         */
        public final LearnMoreInfo screen2;

        public LearnMoreMessage(final LearnMoreInfo screen) {
            super(UiScreen.UI_SCREEN_LEARN_MORE);
            this.screen2 = screen;
        }
    }

}
