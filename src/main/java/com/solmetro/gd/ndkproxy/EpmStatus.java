package com.solmetro.gd.ndkproxy;

import com.solmetro.gd.utils.UiMessage;

/**
 * Provisioning steps of the enterprise policy manager, in the order they run. The value is the
 * step number reported by native code.
 */
public enum EpmStatus {
    EPM_STATUS_UNKNOWN(0),
    EPM_STATUS_PROV_DATA_REQUEST(1),
    EPM_STATUS_PROV_NEGOTIATE_REQUEST(2),
    EPM_STATUS_PROV_START_PUSH_CHANNEL(3),
    EPM_STATUS_PROV_CHECK_FOR_NEM(4),
    EPM_STATUS_PROV_ENTERPRISE_NOC(5),
    EPM_STATUS_WAIT_FOR_NOC_CONNECTION(6);

    private final int value;

    EpmStatus(int value) {
        this.value = value;
    }

    /** Unlisted values give EPM_STATUS_UNKNOWN. */
    public static EpmStatus fromValue(int value) {
        for (EpmStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return EPM_STATUS_UNKNOWN;
    }

    /**
     * Progress message for a step, with the share of steps done so far as the percentage, or null
     * for an unknown step.
     */
    public static UiMessage.ProvisionProgressMessage toProgressMessage(int value) {
        final EpmStatus status = fromValue(value);
        if (status == EPM_STATUS_UNKNOWN) {
            return null;
        }
        final int steps = values().length - 1;
        return new UiMessage.ProvisionProgressMessage(value, value * 100 / steps, status.name());
    }
}
