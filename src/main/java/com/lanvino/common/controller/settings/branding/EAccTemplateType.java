package com.lanvino.common.controller.settings.branding;

/**
 * Kinds of account template: the generic one per account type, templates from an ITSP server,
 * provisioned ones, and the headers that group templates in a list.
 */
public enum EAccTemplateType {
	Generic,
	Itsp,
	Provisioned,
	SectionHeader
}
