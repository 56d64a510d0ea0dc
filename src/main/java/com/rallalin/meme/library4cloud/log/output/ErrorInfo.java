/*
 * Turns an exception into a user-facing message plus recoverable and token-expired flags, all
 * fixed once in the constructor. The constructor runs its type tests in a set order, the first
 * match wins, and the getters only return what it stored.
 */
package com.rallalin.meme.library4cloud.log.output;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.rallalin.meme.library4cloud.rest.RestException;

import java.io.IOException;

/**
 * エラー情報のラッパー
 *
 */
class ErrorInfo {
	private Exception cause;
	private String message;
	private boolean recoverable;
	private boolean tokenExpired;

	/**
	 * Order matters: a RestException is also an IOException, so testing IO before API would label
	 * API failures with the generic HTTP message.
	 */
	public ErrorInfo(final Exception cause) {
		this.cause = cause;
		if (isApiHttpError()) {
			this.message = "APIのHTTP接続でサーバエラーが発生しました。";
			this.recoverable = true;
			this.tokenExpired = false;

		} else if (isIoError()) {
			this.message = "HTTP接続でサーバエラーが発生しました。";
			this.recoverable = true;
			this.tokenExpired = false;

		} else if (isExpiredToken()) {
			this.message = "AWSセキュリティトークンの有効期限切れです。";
			this.recoverable = true;
			this.tokenExpired = true;

		} else if (isAwsClientError()) {
			this.message = "AWSのHTTP接続でサーバエラーが発生しました。";
			this.recoverable = true;
			this.tokenExpired = false;

		} else {
			this.message = "復旧不可のエラーが発生しました。";
			this.recoverable = false;
			this.tokenExpired = false;
		}
	}

	/**
	 * IO系のエラーか？
	 */
	private boolean isIoError() {
		return this.cause instanceof IOException;
	}

	/**
	 * 有効期限切れトークンの利用か？
	 */
	private boolean isExpiredToken() {
		if (!(this.cause instanceof AmazonServiceException)) {
			return false;
		}
		final AmazonServiceException ase = (AmazonServiceException) this.cause;
		
		final String errorMessage = ase.getMessage();
		// A match anywhere in the message text is enough, even when the error code differs.
		if (errorMessage != null && errorMessage.indexOf("ExpiredToken") >= 0) {
			return true;
		}

		// Otherwise the token counts as expired only if the service error code is one of these
		// three exact values.
		final String code = ase.getErrorCode();
		if (code != null && (code.equals("UnrecognizedClientException")
				|| code.equals("ExpiredToken") || code.equals("InvalidToken"))) {
			return true;
		}

		return false;
	}

	/**
	 * AWSクライアントエラーか？
	 */
	private boolean isAwsClientError() {
		return this.cause instanceof AmazonClientException;
	}

	/**
	 * APIのHTTP接続エラーか？
	 */
	private boolean isApiHttpError() {
		return this.cause instanceof RestException;
	}

	/**
	 * @return the cause
	 */
	public Exception getCause() {
		return this.cause;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return this.message;
	}

	/**
	 * @return the recoverable
	 */
	public boolean isRecoverable() {
		return this.recoverable;
	}

	/**
	 * @return the tokenExpired
	 */
	public boolean isTokenExpired() {
		return this.tokenExpired;
	}
}
