/*
 * Callback that receives the local path of a file once a cloud download has saved it.
 */
package se.elvavia.android.helpers.cloudassets;

public interface CloudDownloadFileListener {
    public void onFileDownloaded(String completePath);
}
