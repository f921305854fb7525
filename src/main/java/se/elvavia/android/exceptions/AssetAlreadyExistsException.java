/*
 * A checked throwable that carries a caller-supplied message about an existing asset.
 */
package se.elvavia.android.exceptions;

public class AssetAlreadyExistsException extends Throwable {
    public AssetAlreadyExistsException(String detailMessage) {
        super(detailMessage);
    }

}
