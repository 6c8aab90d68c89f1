/*
 * SAX handler that fills a Branding from branding XML events. startElement tracks the current
 * section and template and gathers a setting's attributes and values, characters collects the text
 * of value elements, and endElement applies the finished setting, stores a finished template or
 * leaves a section. Settings reach the Branding only in the settings section with settings parsing
 * on, while templates, their settings and their GUI keys need GUI-key parsing. Parsing state lives
 * in fields, so one instance handles one document at a time.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Reads one branding file into a Branding. The format:
 * <pre>
 * &lt;branding&gt;
 *   &lt;settings&gt;
 *     &lt;setting name="ESetting" value="serialized value" force="Never|Upgrade|Always" forceInVersion="n"/&gt;
 *     &lt;setting name="ListSetting"&gt;&lt;value&gt;line 1&lt;/value&gt;&lt;value&gt;line 2&lt;/value&gt;&lt;/setting&gt;
 *   &lt;/settings&gt;
 *   &lt;guikeys&gt;&lt;guikey name="GuiKeyName" visibility="Enabled|Readonly|Hidden"/&gt;&lt;/guikeys&gt;
 *   &lt;templates&gt;
 *     &lt;template name="" type="EAccTemplateType" accountType="EAccountType" iconUrl="" registerUrl="" moreInfo="" shortNote=""&gt;
 *       &lt;setting name="EAccSetting" value="" force="" forceInVersion=""/&gt;
 *       &lt;global name="ESetting" value=""/&gt;
 *       &lt;guikey name="" visibility="" visibilityForAdd="" visibilityForEdit=""/&gt;
 *     &lt;/template&gt;
 *   &lt;/templates&gt;
 * &lt;/branding&gt;
 * </pre>
 * Settings are read when parseSettings is set; GUI keys and account templates when parseGuiKeys
 * is set, which needs the GUI key map.
 */
public class BrandingXmlHandler extends DefaultHandler {

	private final Branding mBranding;
	private final boolean mParseSettings;
	private final boolean mParseGuiKeys;
	private final IGuiKeyMap mGuiKeyMap;

	/**
	 * Name of the open settings, guikeys or templates element, or null between them; it decides
	 * where setting and guikey elements are applied.
	 */
	private String mSection;
	/**
	 * Template being built; it is null outside a template and also when GUI keys are not parsed,
	 * in which case the template's contents are skipped.
	 */
	private AccTemplate mTemplate;
	private String mSettingElement;
	private Attributes mSettingAttributes;
	/**
	 * Values of the open setting: the value attribute first, if present, then the text of each
	 * value child in document order.
	 */
	private ArrayList<String> mValues;
	/**
	 * Buffer for an open value element; it is null otherwise, so character data outside value
	 * elements is ignored.
	 */
	private StringBuilder mText;

	public BrandingXmlHandler(Branding branding, boolean parseSettings, boolean parseGuiKeys, IGuiKeyMap guiKeyMap) {
		mBranding = branding;
		mParseSettings = parseSettings;
		mParseGuiKeys = parseGuiKeys;
		mGuiKeyMap = guiKeyMap;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		String name = elementName(localName, qName);

		if (name.equals("settings") || name.equals("guikeys") || name.equals("templates")) {
			mSection = name;
		} else if (name.equals("template")) {
			if (mParseGuiKeys)
				mTemplate = newTemplate(attributes);
		} else if (name.equals("setting") || name.equals("global")) {
			mSettingElement = name;
			// The attributes are copied because SAX parsers may reuse the Attributes object once
			// startElement returns, and they are read again at the end tag.
			mSettingAttributes = new org.xml.sax.helpers.AttributesImpl(attributes);
			mValues = new ArrayList<String>();
			String value = attributes.getValue("value");
			if (value != null)
				mValues.add(value);
		} else if (name.equals("value")) {
			mText = new StringBuilder();
		} else if (name.equals("guikey")) {
			parseGuiKey(attributes);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (mText != null)
			mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = elementName(localName, qName);

		// The text is stored only at the end tag, so text delivered across several characters
		// calls is joined first.
		if (name.equals("value")) {
			mValues.add(mText.toString());
			mText = null;
		} else if (name.equals("setting") || name.equals("global")) {
			parseSetting();
			mSettingElement = null;
		} else if (name.equals("template")) {
			// A template reaches the Branding only at its end tag, after all its settings and keys
			// have been applied.
			if (mTemplate != null)
				mBranding.addAccountTemplate(mTemplate);
			mTemplate = null;
		} else if (name.equals("settings") || name.equals("guikeys") || name.equals("templates")) {
			mSection = null;
		}
	}

	/**
	 * Uses the local name when the parser supplies a non-empty one, otherwise the qualified name.
	 */
	private static String elementName(String localName, String qName) {
		return (localName != null && localName.length() > 0) ? localName : qName;
	}

	private AccTemplate newTemplate(Attributes attributes) {
		AccTemplate template = new AccTemplate();
		// A missing or unknown type or accountType makes valueOf throw, and the exception
		// propagates out of the handler.
		template.setTemplateType(EAccTemplateType.valueOf(attributes.getValue("type")));
		template.setAccountType(EAccountType.valueOf(attributes.getValue("accountType")));
		template.setName(attributes.getValue("name"));
		// The optional text attributes default to the empty string.
		template.setIconUrl(attribute(attributes, "iconUrl"));
		template.setRegisterUrl(attribute(attributes, "registerUrl"));
		template.setMoreInfo(attribute(attributes, "moreInfo"));
		template.setShortNote(attribute(attributes, "shortNote"));
		return template;
	}

	private static String attribute(Attributes attributes, String name) {
		String value = attributes.getValue(name);
		return (value != null) ? value : "";
	}

	/**
	 * Returns null when force is absent, so no force data is set. forceInVersion is optional, so
	 * force="Upgrade" alone gives ForceData with a null version.
	 */
	private static Branding.ForceData forceData(Attributes attributes) {
		String force = attributes.getValue("force");
		if (force == null)
			return null;
		String version = attributes.getValue("forceInVersion");
		// A non-numeric forceInVersion makes Integer.valueOf throw NumberFormatException.
		return new Branding.ForceData(Branding.EForceType.valueOfIgnoreCase(force), (version != null) ? Integer.valueOf(version) : null);
	}

	/**
	 * Runs at the end tag of a setting or global element, once all its value children have been
	 * collected.
	 */
	private void parseSetting() {
		String settingName = mSettingAttributes.getValue("name");
		String[] values = mValues.toArray(new String[mValues.size()]);
		Branding.ForceData forceData = forceData(mSettingAttributes);

		// Inside templates the setting belongs to the current template; with no template, because
		// GUI keys are off, it is dropped.
		if ("templates".equals(mSection)) {
			if (mTemplate == null)
				return;
			// A global element sets an ESetting from within a template and carries no force data.
			if (mSettingElement.equals("global")) {
				mTemplate.parseGlobal(ESetting.valueOf(settingName), values);
			} else {
				EAccSetting setting = EAccSetting.valueOf(settingName);
				mTemplate.parse(setting, values);
				if (forceData != null)
					mTemplate.setForceData(setting, forceData);
			}
		} else if ("settings".equals(mSection) && mParseSettings) {
			// Reached only in the settings section with settings parsing on; setting elements
			// anywhere else are ignored.
			ESetting setting = ESetting.valueOf(settingName);
			mBranding.parse(setting, values);
			if (forceData != null)
				mBranding.setForceData(setting, forceData);
		}
	}

	/**
	 * Unknown key names are logged and skipped rather than ending the parse.
	 */
	private void parseGuiKey(Attributes attributes) {
		if (!mParseGuiKeys || mGuiKeyMap == null)
			return;
		IGuiKey key = mGuiKeyMap.getGuiKeyByName(attributes.getValue("name"));
		if (key == null) {
			Log.w("BrandingXmlHandler", "Unknown GUI key in branding: " + attributes.getValue("name"));
			return;
		}
		String visibility = attributes.getValue("visibility");
		// In the guikeys section the single visibility applies globally. In a template,
		// visibilityForAdd and visibilityForEdit each fall back to visibility, so
		// visibility="Hidden" with visibilityForEdit="Readonly" gives Hidden for add and Readonly
		// for edit.
		if ("guikeys".equals(mSection)) {
			// A missing or unknown visibility makes valueOfIgnoreCase throw
			// IllegalArgumentException.
			mBranding.setGuiVisibility(key, EGuiVisibility.valueOfIgnoreCase(visibility));
		} else if (mTemplate != null) {
			String forAdd = attributes.getValue("visibilityForAdd");
			String forEdit = attributes.getValue("visibilityForEdit");
			mTemplate.setVisibility(key, EGuiVisibility.valueOfIgnoreCase(forAdd != null ? forAdd : visibility),
					EGuiVisibility.valueOfIgnoreCase(forEdit != null ? forEdit : visibility));
		}
	}
}
