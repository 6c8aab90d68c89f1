package com.solmetro.gd.ndkproxy.enterprise;

import java.util.UUID;

/**
 * Activation of this application with the enterprise. The activation info identifies this
 * application's activation attempt to the delegate that activates it.
 */
public final class GDEActivationManager {
    private static GDEActivationManager instance = null;
    private final String activationInfo = UUID.randomUUID().toString();

    /** An application that can activate this one: its name and its ICC address. */
    public static final class Application {
        private final String name;
        private final Object[] address;

        public Application(String name, Object[] address) {
            this.name = name;
            this.address = address;
        }

        public String getName() {
            return name;
        }

        public Object[] getAddress() {
            return address;
        }
    }

    public static synchronized GDEActivationManager getInstance() {
        if (instance == null) {
            instance = new GDEActivationManager();
        }
        return instance;
    }

    public String getActivationInfo() {
        return activationInfo;
    }
}
