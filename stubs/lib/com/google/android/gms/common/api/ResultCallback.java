package com.google.android.gms.common.api;

/** Stands in for Play services' ResultCallback: gets the result of a PendingResult. */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
