/*
 * HttpOperation.run calls exactly one of these per uncanceled request, passing a failure as a
 * BriaError.
 */
package com.lanvino.common.util.http.sendlog;

import com.lanvino.common.util.BriaError;

public interface IHttpOperationObserver {
	void OnHttpOperationSucceeded(HttpOperation operation);
	void OnHttpOperationFailed(HttpOperation operation, BriaError status);
}
