// Stand-in for the Firebase Android client 2.x (com.firebase.client): the child listener.
package com.firebase.client;

/** Told of the children of its location being added, changed and removed (main looper). */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildKey);

    void onChildChanged(DataSnapshot snapshot, String previousChildKey);

    void onChildRemoved(DataSnapshot snapshot);

    /** Never called: the stand-in keeps children in key order only. */
    void onChildMoved(DataSnapshot snapshot, String previousChildKey);

    void onCancelled(FirebaseError error);
}
