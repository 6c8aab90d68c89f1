/*
 * Converts UI screen, screen-data and dialog messages into the title, message text and flags that
 * a block screen reads through the getters; one shared instance keeps the latest values.
 * applyScreen picks the title and message for each screen type, mapping numeric reason codes to
 * localized text through setMessageForReason. applyScreenBase can replace the inter-app lock
 * message with application details and set interAppPending, so a following inter-app lock screen
 * keeps that text. applyDialog records a dialog type, which stays until resetDialogType clears it.
 * Each override calls the BlockState superclass first.
 */
package com.solmetro.gd.ui;

import android.text.TextUtils;

import java.util.regex.Matcher;

import com.solmetro.gd.config.AppConfig;
import com.solmetro.gd.ndkproxy.GDDeviceInfo;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.ui.GDBlock;
import com.solmetro.gd.utils.Localization;
import com.solmetro.gd.utils.UiMessage.DialogMessage;
import com.solmetro.gd.utils.UiMessage.DialogMessage.DialogType;
import com.solmetro.gd.utils.UiMessage.ScreenBaseMessage;
import com.solmetro.gd.utils.UiMessage.ScreenDataMessage;
import com.solmetro.gd.utils.UiMessage.ScreenMessage;
import com.solmetro.gd.utils.UiMessage.ScreenOptionsMessage;
import com.solmetro.gd.utils.UiMessage.UiScreen;

/**
 * Class to store the last UI screen / dialog messages.
 * Singleton instance
 */
public class BlockMessageState extends BlockState {
    private static BlockMessageState instance = null;

    /**
     * Starts as UI_DIALOG_NONE; applyDialog changes it and resetDialogType restores it.
     */
    private DialogType dialogType = DialogType.UI_DIALOG_NONE;

    private String message;
    private String title;
    /**
     * Set before setMessageForReason is called for a device wipe, so the fallback text reports a
     * wipe rather than a block.
     */
    private boolean wiped;
    private boolean canRetry;
    private boolean denied;
    private boolean installMissing;


    /**
     * Set when an inter-app lock data update has replaced the message; later inter-app lock screens then keep it
     */
    private boolean interAppPending;
    private boolean interAppLocked;

    /**
     * Private; instances come only from getInstance.
     */
    private BlockMessageState() {
        super();
    }

    /**
     * Get Singleton instance.
     *
     * @return singleton instance
     */
    public static synchronized BlockMessageState getInstance() {
        if (instance == null) {
            instance = new BlockMessageState();
        }
        return instance;
    }

    /**
     * Maps a reason code to localized message text. Codes 0 to 12 have their own text, with 4 and
     * 5 sharing one; any other value falls to the default case, for example 99 gives "Application
     * access blocked" unless wiped is set.
     */
    private void setMessageForReason(int reason) {
        switch (reason) {
            case 0: { // BlockReasonKey
                message = Localization.localize("Wipe/Block key changed");
                break;
            }
            case 1: { // BlockReasonAppDenied
                // The first "%@" receives the app id and the next the app name; quoteReplacement
                // keeps any "$" or "\" in those values literal.
                message = Localization.localize("Wipe/Block App Denied")
                        .replaceFirst("%@", Matcher.quoteReplacement(AppConfig.getInstance().getAppId()))
                        .replaceFirst("%@", Matcher.quoteReplacement(AppConfig.getInstance().getAppName()));
                break;
            }
            case 2: { // BlockReasonNEMMode
                message = Localization.localize("Wipe/Block NEM Mode");
                break;
            }
            case 3: { // BlockReasonIncompliantVersion:
                final String libraryVersion = GDDeviceInfo.getClientVersion();
                message = Localization.localize("Wipe/Block Incompliant lib version").replaceFirst("%@", libraryVersion);
                break;
            }
            // The device description is the model, " Android ", then the OS release: model "X1"
            // with release "13" gives "X1 Android 13".
            case 4:   // BlockReasonIncompliantDevice
            case 5: { // BlockReasonIncompliantOS
                final String deviceName = android.os.Build.MODEL;
                final String OSVersion = android.os.Build.VERSION.RELEASE;
                final String deviceOS = deviceName + " Android " + OSVersion;
                message = Localization.localize("Wipe/Block Incompliant device").replaceFirst("%@", deviceOS);
                break;
            }
            case 6: { // BlockReasonRootPresent
                message = Localization.localize("Wipe/Block Rooted");
                break;
            }
            case 7: { // BlockNoConnComplianceShown
                // 1 to 23 hours use the hours text. 24 or more use the days text with integer
                // division, so 50 hours gives 2 days. Zero or negative values are logged and
                // formatted as days with the raw hours value, so 0 gives 0.
                final int hours = GDBlock.getConnComplianceTimebomb();
                String format;
                int units;
                if (hours > 0 && hours < 24) {
                    format = Localization.localize("Wipe/Block Connectivity in hours");
                    units = hours;
                } else if (hours >= 24) {
                    format = Localization.localize("Wipe/Block Connectivity in days");
                    final int days = hours / 24;
                    units = days;
                } else {
                    GDLog.log(13, "GDBlockStage.setBlockMessage: Invalid connection compliance value");
                    format = Localization.localize("Wipe/Block Connectivity in days");
                    units = hours;
                }  // end if/else

                message = String.format(format, units);
                break;
            }
            case 8: { // BlockMaxPasswordAttemtps
                // The configured maximum number of password attempts is formatted into the
                // localized text.
                final int maxAttempts = GDBlock.getMaxPwdAttempts();

                message = String.format(Localization.localize("Wipe/Block Max password attemnts exceeded"), maxAttempts);
                break;
            }
            case 9: { // BlockApp CompatibleFIPSSDescription
                message = Localization.localize("FIPS mode is required by your organization and cannot be enabled in the current application. Please contact your IT for support");
                break;
            }
            case 10: { // BlockDevice CompatibleFIPSDescription
                message = Localization.localize("FIPS mode is required by your organization and is not compatible with your device. Please contact your IT for support");
                break;
            }
            case 11: { // BlockUnableFIPSDescription
                message = Localization.localize("FIPS mode is required by your organization and has failed to activate. Please contact your IT for support");
                break;
            }
            case 12: { // BlockUnlockPasswordDisplay
                message = Localization.localize("Contact your IT administrator with the following case sensitive unlock-code to get the temporary unlock password.");
                break;
            }
            // wiped is chosen by applyScreen before this call, so wipe screens get the wipe
            // fallback.
            default: {  // BlockFallback
                message = Localization.localize(wiped ? "Your device has been wiped!" : "Application access blocked");
                break;
            }
        }
    }

    /**
     * Both progress screens clear the message and allow retry; the argument only selects the
     * title.
     */
    private void setProgressMessage(final boolean retrieving) {
        message = "";
        title = Localization.localize(retrieving ? "Retrieving Access Key" : "Authenticating");
        canRetry = true;
    }

    /**
     * Handles ScreenOptionsMessage screens and resets wiped and canRetry on every call; denied and
     * interAppLocked keep their earlier values unless the inter-app lock case sets them.
     */
    @Override
    protected final void applyScreen(final ScreenMessage screen) {
        super.applyScreen(screen);
        final ScreenOptionsMessage params = (ScreenOptionsMessage) screen;

        wiped = false;
        canRetry = false;

        final boolean interAppRedraw;

        // Any other screen clears interAppPending. If an inter-app lock screen arrives while it is
        // set, the whole switch is skipped, so the title, message and installMissing stay as they
        // were. Only wiped and canRetry, reset above, change on such a redraw.
        if (params.screen != UiScreen.UI_SCREEN_INTERAPP_LOCK) {
            interAppRedraw = interAppPending = false;
        } else {
            interAppRedraw = interAppPending;
        }

        if (!interAppRedraw) {
            // installMissing follows params.active for every screen type.
            installMissing = params.active;
            switch (params.screen) {
                case UI_SCREEN_BLOCK: {
                    // Block, remote lock and wipe screens carry their reason in params.count; the
                    // inter-app lock screen uses params.level.
                    final int reason = params.count;
                    title = Localization.localize("Blocked");
                    setMessageForReason(reason);
                    break;
                }
                case UI_SCREEN_BLOCK_REMOTE_LOCKED: {
                    final int reason = params.count;
                    title = Localization.localize("Remote Lock");
                    final String remoteLockMessage = AppConfig.getInstance().getRemoteLockMessage();
                    // A non-empty configured remote lock message replaces the text chosen by
                    // reason.
                    if (TextUtils.isEmpty(remoteLockMessage)) {
                        setMessageForReason(reason);
                    } else {
                        message = remoteLockMessage;
                    }
                    break;
                }
                case UI_SCREEN_DEVICE_WIPE: {
                    final int reason = params.count;
                    // Must be set before setMessageForReason so that the default case picks the
                    // wipe text.
                    wiped = true;
                    title = Localization.localize("Invalid Device");
                    final String wipeMessage = AppConfig.getInstance().getWipeMessage();
                    if (TextUtils.isEmpty(wipeMessage)) {
                        setMessageForReason(reason);
                    } else {
                        message = wipeMessage;
                    }
                    break;
                }
                case UI_SCREEN_INTERAPP_LOCK: {
                    title = Localization.localize("Access Blocked");
                    // params.visible allows retry, params.enabled marks a denial, and
                    // params.active marks that the install is missing.
                    canRetry = params.visible;
                    denied = params.enabled;
                    installMissing = params.active;
                    interAppLocked = true;

                    final String bundleId = params.label;
                    final int reason = params.level;
                    GDLog.log(14, "InterAppLockReason = " + reason);
                    // Reason 1 always gives the denial text. Otherwise visible takes priority: it
                    // appends the bundle id. Next comes active, which adds the unlock-code hint.
                    // With neither, only the not-installed sentence is used.
                    switch (reason) {
                        case 1: // authentication application denied
                            message = Localization.localize("This application does not have security permission to communicate with authentication application");
                            break;
                        default:
                            if (params.visible) {
                                message = Localization.localize("The authentication application is not installed or an update is required.\n\nRetrieving application details:\nBundle ID: ") + bundleId;
                            } else if (params.active) {
                                message = Localization.localize("The authentication application is not installed.") + "\n\n" +
                                        Localization.localize("Use the code received from your IT to unlock the application.\n\n" +
                                                "Note: If you do not have the code, please, contact your IT organization for assistance");
                            } else {
                                message = Localization.localize("The authentication application is not installed.");
                            }
                            break;
                    }
                    break;
                }
                case UI_SCREEN_PLEASEWAIT: {
                    setProgressMessage(false);
                    break;
                }
                case UI_SCREEN_GET_ACCESS_KEY: {
                    setProgressMessage(true);
                    break;
                }
                default: {
                    // Any other screen type throws an unchecked Error, which is not caught here.
                    throw new Error("No block message for " + BlockMessageState.class.getSimpleName());
                }
            }    // end switch
        }   // end if interAppRedraw
    }

    /**
     * Only the dialog type is kept; the rest of the message is left to the superclass.
     */
    @Override
    protected final void applyDialog(final DialogMessage dialog) {
        super.applyDialog(dialog);
        dialogType = dialog.dialog;
    }

    /**
     * Only data messages for the inter-app lock screen change state here; all others go only to
     * the superclass.
     */
    @Override
    protected final void applyScreenBase(final ScreenBaseMessage screen) {
        super.applyScreenBase(screen);
        final ScreenDataMessage dataScreen = (ScreenDataMessage) screen;
        if (dataScreen.screen == UiScreen.UI_SCREEN_INTERAPP_LOCK) {
            canRetry = dataScreen.flag;
            final String messageReceived = dataScreen.title;
            final String appName = dataScreen.subtitle;
            final String appVersion = dataScreen.url;
            final String appSource = dataScreen.extra;

            // The data fields are reused: title holds the bundle id, subtitle the name, url the
            // version and extra the source.
            String _message = Localization.localize("The authentication application is not installed or an update is required.\n\nApplication details:\n") +
                    Localization.localize("Bundle ID") + ":" + messageReceived + "\n" +
                    Localization.localize("Name") + ":" + appName + "\n" +
                    Localization.localize("Version") + ":" + appVersion;

            // There are three outcomes. With no source and flag set, only the details are shown
            // and interAppPending is not set, so the next lock screen overwrites them. With no
            // source and flag clear, the contact-admin line is added. With a source, it is
            // appended. Both of the last two set interAppPending.
            if (TextUtils.isEmpty(appSource)) {
                if (dataScreen.flag) {
                    message = _message;
                } else {
                    message = _message + Localization.localize("\n\nPlease contact your IT administrator.");
                    interAppPending = true;
                }

            } else {
                message = _message + Localization.localize("\n\nPlease obtain from:\n") + appSource;
                interAppPending = true;
            }
        }
    }

    /**
     * @return the message
     */
    protected final String getMessage() {
        return message;
    }

    /**
     * @return the title
     */
    protected final String getTitle() {
        return title;
    }

    /**
     * @return the wiped
     */
    protected final boolean isWiped() {
        return wiped;
    }

    /**
     * @return the canRetry
     */
    protected final boolean isRetryable() {
        return canRetry;
    }

    /**
     * @return the denied
     */
    protected final boolean isDenied() {
        return denied;
    }

    /**
     * @return the installMissing
     */
    protected final boolean isInstallMissing() {
        return installMissing;
    }

    /**
     * Get current dialog type that should be displayed
     *
     * @return Type of dialog for display, or {@link DialogType#UI_DIALOG_NONE}
     */
    protected final DialogType getDialogType() {
        // Callers are expected to call resetDialogType once the returned dialog has been handled;
        // until then the same type keeps being returned.
        return dialogType;
    }

    /**
     * Set dialog type to {@link DialogType#UI_DIALOG_NONE}
     */
    protected final void resetDialogType() {
        dialogType = DialogType.UI_DIALOG_NONE;
    }
}
