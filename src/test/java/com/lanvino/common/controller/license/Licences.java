package com.lanvino.common.controller.license;

/**
 * Test-only: the licence state that a key validated by the licence server would leave, for tests
 * of jobs behind the licence gate. The program itself never sets it without the server's licence.
 */
public final class Licences {

	public static void hold(ELicenseType type) {
		type.setCurrentLicenseState(ELicenseState.eLicensedPreviousAttemptSuccessful);
	}

	/**
	 * The state a new process starts with: no licence held.
	 */
	public static void reset() {
		for (ELicenseType type : ELicenseType.values())
			type.setCurrentLicenseState(ELicenseState.eNotLicensed);
	}
}
