/*
 * Describes a file by its full path, a file name and a MIME type worked out once at construction.
 * The name is either supplied by the caller or taken from the last path segment. Equality compares
 * name and path only.
 */
package se.elvavia.android.helpers.cloudassets;

import android.webkit.MimeTypeMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;

import se.elvavia.android.FloUtils;

public class AssetPath {

    String filename;
    String completePath;
    String mimeType;

    /**
     * FilenameUtils.getName keeps what follows the last separator, e.g. "/cache/docs/a.pdf" gives
     * "a.pdf".
     */
    public AssetPath(String completePath) {
        this.completePath = completePath;
        this.filename = FilenameUtils.getName(completePath);

        this.setupMimeType(completePath);
    }

    /**
     * The name is taken as given and may differ from the path's last segment, while the MIME type
     * is still derived from the path.
     */
    public AssetPath(String completePath, String filename) {
        this.completePath = completePath;
        this.filename = filename;

        this.setupMimeType(completePath);
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getCompletePath() {
        return completePath;
    }

    /**
     * The MIME type is not recomputed here, so after this call getMime still reflects the path
     * given to the constructor.
     */
    public void setCompletePath(String completePath) {
        this.completePath = completePath;
    }

    public String getMime() {
        return this.mimeType;
    }

    /**
     * FloUtils.Files.getMime is tried on the full path first. Only when it returns null is the
     * extension pulled out with MimeTypeMap and mapped by extension instead.
     */
    private void setupMimeType(String completePath) {
        mimeType = FloUtils.Files.getMime(completePath);

        if (mimeType == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(completePath);
            mimeType = FloUtils.Files.getMimeFromExtension(extension);
        }
    }

    /**
     * Two instances are equal when filename and completePath both match. mimeType plays no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AssetPath))
            return false;
        if (obj == this)
            return true;

        AssetPath rhs = (AssetPath) obj;
        return new EqualsBuilder()
                .append(this.filename, rhs.filename)
                .append(this.completePath, rhs.completePath)
                .isEquals();
    }

    @Override
    public String toString() {
        return "Complete Path: " + this.completePath + " : Filename: " + filename + ", MimeType: " + mimeType;
    }
}
