// Stand-in for the Facebook SDK's HttpMethod (sign-in service's profile requests).
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
