/*
 * Holds one permission name string as a constant inside a nested class.
 */
package se.elvavia.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="se.flo.permission.C2D_MESSAGE";
    }
}
