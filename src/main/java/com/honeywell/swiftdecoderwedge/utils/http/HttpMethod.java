package com.honeywell.swiftdecoderwedge.utils.http;

/**
 * Used internally to distinguish between GET, POST and PUT HTTP methods.
 */
public enum HttpMethod {
    /**
     * HttpRequestTask handles only these three. A new value needs its own branch there, or the
     * task sends nothing.
     */
    GET, POST, PUT
}
