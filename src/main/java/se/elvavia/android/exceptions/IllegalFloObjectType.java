package se.elvavia.android.exceptions;

/**
 * This exception should be thrown when a flo object type is to be
 * added on a timeline element and the type is not supported on that
 * element.
 */
public class IllegalFloObjectType extends Exception {
    /**
     * The message is fixed; the offending type is not recorded.
     */
    public IllegalFloObjectType() {
        super("The flo object type is not supported as element in the timeline.");
    }
}
