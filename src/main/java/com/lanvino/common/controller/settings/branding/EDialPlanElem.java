package com.lanvino.common.controller.settings.branding;

/**
 * Parts of one dial plan rule: the pattern to match, the prefix to remove and to add, and the
 * number to test the rule with.
 */
public enum EDialPlanElem {
	Match,
	Remove,
	Add,
	NumberToTest
}
