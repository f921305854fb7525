package com.google.android.gms.common.data;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

/**
 * Stands in for Play services' AbstractDataBuffer, the result rows of a call, here a plain list
 * with the call's status.
 */
public abstract class AbstractDataBuffer<T> implements Result, Iterable<T> {
    private final Status status;
    private final List<T> items;

    protected AbstractDataBuffer(Status status, List<T> items) {
        this.status = status;
        this.items = items;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public T get(int position) {
        return items.get(position);
    }

    public int getCount() {
        return items.size();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    /** Nothing to free: the rows are a plain list. */
    public void release() {
    }
}
