// Stand-in for the Firebase Android client 2.x (com.firebase.client): the value listener.
package com.firebase.client;

/** Told the whole value at its location when it loads and whenever it changes (main looper). */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(FirebaseError error);
}
