package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * Stands in for Play services' PendingResult. The stand-in services answer at once, so the
 * result is already there: await returns it and a callback gets it before setResultCallback
 * returns.
 */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await(long time, TimeUnit unit) {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
