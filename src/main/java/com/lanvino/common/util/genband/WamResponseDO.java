package com.lanvino.common.util.genband;

/**
 * The HTTP status code and body of a WAM back-end answer.
 */
public class WamResponseDO {
	private final int status;
	private final String body;

	public WamResponseDO(int status, String body) {
		this.status = status;
		this.body = body;
	}

	public int getStatus() {
		return status;
	}

	public String getBody() {
		return body;
	}
}
