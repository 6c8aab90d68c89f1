/*
 * How a GUI key is shown: editable, read-only or hidden. Branding XML names these
 * case-insensitively through valueOfIgnoreCase.
 */
package com.lanvino.common.controller.settings.branding;

public enum EGuiVisibility {
	Enabled,
	Readonly,
	Hidden;

	/**
	 * Case-insensitive lookup; an unknown name throws IllegalArgumentException.
	 */
	public static EGuiVisibility valueOfIgnoreCase(String name) {
		for (EGuiVisibility visibility : values()) {
			if (visibility.name().equalsIgnoreCase(name))
				return visibility;
		}
		throw new IllegalArgumentException("Unknown GUI visibility: " + name);
	}
}
