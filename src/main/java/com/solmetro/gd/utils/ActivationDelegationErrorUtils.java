/*
 * Turns an activation delegation error code into a message for display: each listed code picks a
 * fixed English text that is passed through Localization.localize, and any other code is logged
 * and answered with a fixed fallback string.
 */
package com.solmetro.gd.utils;

import com.solmetro.gt.ndkproxy.util.GTLog;

public final class ActivationDelegationErrorUtils {

    /**
     * Returns the error description for a given error code.
     *
     * @param errorCode
     *            The error code.
     * @return The error description.
     */
    static public String getErrorDescription(int errorCode) {
        // Every branch of the switch assigns this exactly once before its break, so it is always
        // set by the time it is returned.
        String errorDescription;
        switch (errorCode) {

            case 401:
                errorDescription = Localization.localize("Activation request was canceled");
                break;

            case 403:
                errorDescription = Localization.localize("You are not entitled to setup the specified app");
                break;

            case 404:
                errorDescription = Localization.localize("The application you are trying to activate is not recognized");
                break;

            case 500:
                errorDescription = Localization.localize("Activation request failed. Try again");
                break;

            case 502:
                errorDescription = Localization.localize("Unable to connect. Try again");
                break;

            case 503:
                errorDescription = Localization.localize("Setup failed. Selected app to assist with set up is not correctly configured");
                break;

            case 506:
                errorDescription = Localization.localize("Activation request failed. Please contact your IT department to unlock or set up using your access key");
                break;

            case 507:
                errorDescription = Localization.localize("");
                break;

            // Codes outside the listed set, for example 400 or 501, land here: the code is written
            // to GTLog at level 16, and the caller gets the English fallback without localization.
            default:
                String errorText = "ActivationDelegationErrorUtils.getErrorDescription() Invalid error code: \n" + errorCode;
                GTLog.log(16, errorText);
                errorDescription = "Unspecified error";
                break;
        }
        return errorDescription;
    }
}
