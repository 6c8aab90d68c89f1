package com.lanvino.common.util.http;

/**
 * Requests of the log upload: HEAD of a directory, WebDAV MKCOL, PUT of the archive, and the POST
 * of the simplified log.
 */
public enum EHttpOperationType {
	EHttpHead,
	EHttpMakeDir,
	EHttpPut,
	EHttpPost4Simplified
}
