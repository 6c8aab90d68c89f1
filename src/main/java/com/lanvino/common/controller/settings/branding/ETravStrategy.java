package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * NAT traversal strategies. Each names the setting that holds its element values; Custom keeps the
 * user's own choice.
 */
public enum ETravStrategy {
	Server(ESetting.TravStrategyServer),
	Application(ESetting.TravStrategyApp),
	Tsm(ESetting.TravStrategyTsm),
	Custom(ESetting.TravStrategyUser);

	private final ESetting mValuesSetting;

	private ETravStrategy(ESetting valuesSetting) {
		mValuesSetting = valuesSetting;
	}

	private Map<ETravStrategyElem, Boolean> getValues(ISettings<ESetting> settings) {
		return settings.getMap(mValuesSetting, ETravStrategyElem.class, Boolean.class);
	}

	/**
	 * The strategies whose element values equal the current ones, in declaration order.
	 */
	public static Set<ETravStrategy> determineStrategy(ISettings<ESetting> settings) {
		Map<ETravStrategyElem, Boolean> current = ETravStrategyElem.getValuesMap(settings);
		Set<ETravStrategy> strategies = EnumSet.noneOf(ETravStrategy.class);
		for (ETravStrategy strategy : values()) {
			if (current.equals(strategy.getValues(settings)))
				strategies.add(strategy);
		}
		return strategies;
	}

	/**
	 * Sets the element settings to this strategy's values.
	 */
	public void applyStrategy(ISettings<ESetting> settings) {
		for (Map.Entry<ETravStrategyElem, Boolean> entry : getValues(settings).entrySet())
			settings.set(entry.getKey().getSetting(), entry.getValue());
	}
}
