// The host side of the Firebase stand-in (stubs/lib/com/firebase/client): what tests and StartApp need.
package com.firebase.client;

/** Test hook of the in-process database. */
public final class FirebaseStandIn {
    private FirebaseStandIn() {
    }

    /** Forgets every database, its listeners and its auth; for a test's start (statics outlive a test). */
    public static void reset() {
        Repo.clear();
    }
}
