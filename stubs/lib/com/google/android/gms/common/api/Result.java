package com.google.android.gms.common.api;

/** Stands in for Play services' Result: what a call to a service gives back. */
public interface Result {
    Status getStatus();
}
