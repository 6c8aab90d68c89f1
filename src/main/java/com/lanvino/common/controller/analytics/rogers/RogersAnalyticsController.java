package com.lanvino.common.controller.analytics.rogers;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController;

/**
 * Analytics of the Rogers brands. They collect the same data as the other brands; where the data
 * goes from the database is not part of this application.
 */
public class RogersAnalyticsController extends GenericAnalyticsController {
	public RogersAnalyticsController(IController controller) {
		super(controller);
	}
}
