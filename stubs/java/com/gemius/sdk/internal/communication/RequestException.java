package com.gemius.sdk.internal.communication;

/**
 * Stand-in for the Gemius SDK's RequestException: a failed SDK request.
 */
public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
