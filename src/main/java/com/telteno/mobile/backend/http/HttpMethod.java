package com.telteno.mobile.backend.http;

/**
 * HTTP methods a UrlRequest can be built with.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
