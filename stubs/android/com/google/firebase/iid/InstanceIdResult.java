package com.google.firebase.iid;

/**
 * Stand-in (stubs/) for the push service's instance id result: the device's push token.
 */
public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
