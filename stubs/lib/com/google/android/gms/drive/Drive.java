package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

/**
 * Stands in for Play services' Drive. Play services is a host app of the device: its file picker hands
 * back a DriveId, and a file's title and contents are read from where the DriveId points (a link to a
 * file that a stand-in server on this machine serves; the host's CloudFiles).
 */
public final class Drive {
    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
