package com.facebook;

/**
 * Stand-in for the Facebook SDK 4.x FacebookRequestError: why a GraphRequest failed.
 */
public final class FacebookRequestError {
    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
