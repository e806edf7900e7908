package com.altevo.network.result;

/**
 * Reply of the login, registration, verification and profile endpoints.
 */
public class UserResult extends SimpleResult {

    private InnerUser data;

    public InnerUser getData() {
        return data;
    }
}
