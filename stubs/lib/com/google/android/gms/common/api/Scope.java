package com.google.android.gms.common.api;

/** Stands in for Play services' Scope: an OAuth scope a GoogleApiClient asks for. */
public final class Scope {
    public Scope(String scopeUri) {
    }
}
