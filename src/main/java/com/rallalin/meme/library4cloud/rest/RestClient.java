/*
 * Sends an HTTP request through one shared client and turns the response into a RestResponse or a
 * thrown RestException. Each response's headers are logged first. The status is then mapped: 200
 * and 201 need a non-empty body, 204 passes with no body check, and every other code throws by
 * range.
 */
package com.rallalin.meme.library4cloud.rest;

import com.rallalin.meme.library4cloud.common.CommonLogger;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * REST-APIを実行するためのクライアント
 *
 */
public class RestClient {
	private HttpClient httpClient;

	public RestClient() {
		this.httpClient = new DefaultHttpClient();
	}

	/**
	 * Rest-APIを実行する
	 * (IOExceptionは宣言せずに送出される)
	 *
	 * @throws IOException
	 */
	@SneakyThrows
	public RestResponse execute(final HttpUriRequest request) {
		// IOExceptions from the client escape undeclared through @SneakyThrows, like the
		// RestExceptions below.
		HttpResponse response = this.httpClient.execute(request);
		RestResponse result = new RestResponse(response);

		logHeaders(response.getAllHeaders());

		int statusCode = response.getStatusLine().getStatusCode();
		switch (statusCode) {
		case HttpStatus.SC_OK:
		case HttpStatus.SC_CREATED:
			// isEmpty reads and caches the body, so a later getBody on the returned result gets
			// the same string.
			if (result.isEmpty()) {
				throw new RestException(ErrorType.EmptyBody, "レスポンスボディが空です。");
			}
			return result;
		case HttpStatus.SC_NO_CONTENT:
			break;
		default:
			// Codes are classed by range: 503 gives ServerError, 404 gives ClientError, and 202 or
			// 302 give UnsupportedHttpStatus.
			if (statusCode >= 500) {
				String message = String.format("API実行でサーバのシステムエラーが発生しました。一時的な障害の可能性があります。statusCode = %d", statusCode);
				throw new RestException(ErrorType.ServerError, message);
			} else if (statusCode >= 400) {
				String message = String.format("API実行でクライアント起因のエラーが発生しました。クライアントID・シークレットの設定間違い、アプリケーション不具合の可能性があります。statusCode = %d", statusCode);
				throw new RestException(ErrorType.ClientError, message);
			} else {
				String message = String.format("API実行でAPIサーバから想定外のHTTPステータスが返却されました。アプリケーション不具合の可能性があります。statusCode = %d", statusCode);
				throw new RestException(ErrorType.UnsupportedHttpStatus, message);
			}
		}

		return result;
	}

	/**
	 * レスポンスヘッダをデバッグ用にログに書き出す
	 *
	 * @param headers
	 */
	private void logHeaders(final Header[] headers) {
		StringBuffer concat = new StringBuffer();

		// Joins entries as "name : value" separated by ", ", so no headers logs "[]".
		for (Header header: headers) {
			if (concat.length() > 0) {
				concat.append(", ");
			}

			String logLine = String.format("%s : %s", header.getName(), header.getValue());
			concat.append(logLine);
		}

		CommonLogger.debug("response header = [%s]", concat.toString());
	}
}
