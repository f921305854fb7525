package com.google.android.gms.common.api;

/**
 * Stands in for Play services' Api: names a service that a GoogleApiClient is built with.
 */
public final class Api {
    final String name;

    public Api(String name) {
        this.name = name;
    }
}
