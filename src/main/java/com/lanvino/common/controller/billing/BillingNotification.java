/*
 * Describes one billing notice: its type, which fixes its severity, plus an integer code and an
 * optional message. BillingCtrl builds its not-supported notices with code -1 and a null message.
 */
package com.lanvino.common.controller.billing;

public class BillingNotification {

	public enum EBillingNotificationSeverity {
		Info, Warning, Error
	};

	/**
	 * Each type fixes its severity when declared. BillingCtrl mutes notices by type, not by
	 * severity.
	 */
	public enum EBillingNotificationType {
		GenericInfo(EBillingNotificationSeverity.Info),
		GenericWarning(EBillingNotificationSeverity.Warning),
		GenericError(EBillingNotificationSeverity.Error),
		GoogleBillingNotSupported(EBillingNotificationSeverity.Warning),
		GoogleCouldNotRestoreTransactions(EBillingNotificationSeverity.Warning),
		AmazonBillingNotSupported(EBillingNotificationSeverity.Warning);

		private EBillingNotificationSeverity mSeverity;

		private EBillingNotificationType(EBillingNotificationSeverity severity) {
			mSeverity = severity;
		}

		public EBillingNotificationSeverity getSeverity() {
			return mSeverity;
		}
	};

	private EBillingNotificationType mNotificationType;
	private int mCode;
	private String mMessage;
	
	public BillingNotification(EBillingNotificationType notificationType,	int code, String message) {
		mNotificationType = notificationType;
		mCode = code;
		mMessage = message;
	}

	public EBillingNotificationType getNotificationType() {
		return mNotificationType;
	}
	
	public String getMessage() {
		return mMessage;
	}

}
