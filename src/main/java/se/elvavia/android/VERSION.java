/*
 * Declares an empty public class with no fields or methods.
 */
package se.elvavia.android;

public class VERSION {
}
