/*
 * Stand-in for the Facebook SDK 3.x (not served): the reply to a Request; without a graph object
 * when the request failed.
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final GraphObject mGraphObject;

	Response(GraphObject graphObject) {
		mGraphObject = graphObject;
	}

	public GraphObject getGraphObject() {
		return mGraphObject;
	}
}
