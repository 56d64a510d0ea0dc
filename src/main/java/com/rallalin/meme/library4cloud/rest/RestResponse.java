package com.rallalin.meme.library4cloud.rest;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import lombok.SneakyThrows;

/**
 * REST-APIの実行時返却情報を扱うことのできるラッパー。
 *
 */
public class RestResponse {
	private HttpResponse response;
	private String body;

	/**
	 * インスタンスを生成する。
	 *
	 * @param response
	 */
	public RestResponse(final HttpResponse response) {
		this.response = response;
	}

	/**
	 * ボディを文字列として返却する
	 * (読み込みのIOExceptionは宣言せずに送出される)
	 */
	@SneakyThrows
	public String getBody() {
		HttpEntity entity = this.response.getEntity();
		if (entity == null) {
			return null;
		}

		// A null entity returns null before the cache is checked.
		if (this.body != null) {
			return this.body;
		}

		try {
			this.body = EntityUtils.toString(entity);

		} catch (IOException e) {
			// A failed read is not cached, and its error reaches the caller instead of an empty body.
			throw e;
		}

		return this.body;
	}

	/**
	 * ボディの実体が無いかどうか
	 */
	public boolean isEmpty() {
		// A second getBody call returns the cached body.
		return getBody() == null || getBody().equals("");
	}
}
