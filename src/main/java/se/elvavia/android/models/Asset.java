package se.elvavia.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * An attachment of a meeting or todo as kept in Firebase under {@code assets/<assetId>}. The
 * bytes live in the Flo cloud; uploaded turns true once they are there, and filename is the name
 * the file gets in the download folders. Other fields of the node are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Asset implements Serializable {

    private String filename;
    private String mime;
    private boolean uploaded;

    public Asset() {
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /** May be null when the node has no mime. */
    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
