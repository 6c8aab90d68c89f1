package com.solmetro.gd.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * English texts of the library screens. Most keys are their own English text; the keys below name
 * a longer text, with %@ for each inserted string and %d for an inserted number.
 */
public final class Localization {
    private static final Map<String, String> TEXTS = new HashMap<String, String>();

    static {
        TEXTS.put("Wipe/Block key changed", "Your access key has changed. Contact your IT administrator.");
        TEXTS.put("Wipe/Block App Denied", "The application %@ (%@) is not allowed by your organization.");
        TEXTS.put("Wipe/Block NEM Mode", "Access is blocked by your organization's connection policy.");
        TEXTS.put("Wipe/Block Incompliant lib version", "Library version %@ is not allowed by your organization.");
        TEXTS.put("Wipe/Block Incompliant device", "The device %@ is not allowed by your organization.");
        TEXTS.put("Wipe/Block Rooted", "A rooted device is not allowed by your organization.");
        TEXTS.put("Wipe/Block Connectivity in hours",
                "Connect to your organization's network. Access is blocked after %d hours offline.");
        TEXTS.put("Wipe/Block Connectivity in days",
                "Connect to your organization's network. Access is blocked after %d days offline.");
        TEXTS.put("Wipe/Block Max password attemnts exceeded", "The limit of %d password attempts was exceeded.");
    }

    public static String localize(String key) {
        final String text = TEXTS.get(key);
        return text == null ? key : text;
    }

    public static String getString(String key) {
        return localize(key);
    }
}
