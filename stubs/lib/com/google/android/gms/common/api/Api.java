/*
 * Stand-in for com.google.android.gms.common.api.Api of Google Play services, which no registry here serves: a service
 * that a GoogleApiClient is built for, known by its name.
 */
package com.google.android.gms.common.api;

public class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
