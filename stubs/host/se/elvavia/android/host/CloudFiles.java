// The file services the attachment pickers reach (Dropbox, OneDrive, Google Drive): their files, served on
// this machine, and their apps' picker answers as the stand-in SDKs (stubs/lib) read them.
package se.elvavia.android.host;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.dropbox.chooser.android.DbxChooser;
import com.google.android.gms.drive.DriveId;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A file server on a free loopback port: {@link #put} keeps a file and gives its link
 * (http://localhost:port/files/name), which answers the bytes; an unknown name answers 404.
 * The picker answers: {@link #dropboxPick}, {@link #oneDrivePick}, {@link #drivePick}.
 */
public final class CloudFiles {
    private final HttpServer mServer;
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();

    public CloudFiles() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = mFiles.get(exchange.getRequestURI().getPath().substring("/files/".length()));
                exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (bytes != null) out.write(bytes);
                }
            }
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Keeps a file under a plain name; gives its link. */
    public Uri put(String name, byte[] bytes) {
        mFiles.put(name, bytes);
        return Uri.parse("http://localhost:" + mServer.getAddress().getPort() + "/files/" + name);
    }

    /** The Dropbox app's answer: the picked file's direct link. */
    public static Intent dropboxPick(Uri link) {
        Bundle result = new Bundle();
        result.putParcelable("uri", link);
        return new Intent().putExtra(DbxChooser.EXTRA_CHOOSER_RESULTS, new Parcelable[]{result});
    }

    /** The OneDrive app's answer: the picked file's download link. */
    public static Intent oneDrivePick(Uri link) {
        return new Intent().putExtra("link", link.toString());
    }

    /** Play services' Drive picker's answer: the picked file's DriveId. */
    public static Intent drivePick(Uri link) {
        return new Intent().putExtra("response_drive_id", DriveId.decodeFromString(link.toString()));
    }
}
