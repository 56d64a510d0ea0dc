/*
 * An IOException subtype carrying an ErrorType, so IOException handlers also catch REST failures.
 */
package com.rallalin.meme.library4cloud.rest;

import java.io.IOException;

/**
 * Rest-API実行でエラーが発生したことを示す例外。
 *
 */
public class RestException extends IOException {
	private ErrorType errorType;

	/**
	 * インスタンスを生成します。
	 *
	 * @param errorType
	 * @param msg
	 */
	public RestException(final ErrorType errorType, final String msg) {
		super(msg);
		this.errorType = errorType;
	}
}
