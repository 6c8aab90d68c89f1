/*
 * Outcome of one ITSP template refresh, handed to the observer.
 */
package com.lanvino.common.controller.settings.itsp;

public enum EItspResult {
	Success,
	Failure
}
