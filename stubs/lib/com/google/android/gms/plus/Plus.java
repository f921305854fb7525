package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stands in for Play services' Plus: the Google account the device's Play services is signed in with.
 */
public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Account AccountApi = new Account();
    /** The device's Google account; the host may change it. */
    public static String accountName = "flo.user@gmail.com";

    private Plus() {
    }

    public static final class Account {
        public String getAccountName(GoogleApiClient client) {
            return accountName;
        }
    }
}
