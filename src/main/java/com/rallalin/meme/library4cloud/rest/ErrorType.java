package com.rallalin.meme.library4cloud.rest;

/**
 * Failure kinds that RestClient.execute attaches to each RestException.
 */
enum ErrorType {
	Unknown,
	EmptyBody,
	ServerError,
	ClientError,
	UnsupportedHttpStatus,
}
