// Stand-in for k-9 mail's com.fsck.k9.mail.NetworkType (library not served): only used as a map key.
package com.fsck.k9.mail;

public enum NetworkType {
    WIFI,
    MOBILE,
    OTHER
}
