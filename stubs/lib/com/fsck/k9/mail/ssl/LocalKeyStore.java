// Stand-in for k-9 mail's com.fsck.k9.mail.ssl.LocalKeyStore (library not served): server
// certificates the user accepted, per host and port. Kept in memory for the life of the process
// (k-9 keeps them in a key store file).
package com.fsck.k9.mail.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalKeyStore {
    private static final LocalKeyStore INSTANCE = new LocalKeyStore();
    private final Map<String, X509Certificate> mAccepted = new ConcurrentHashMap<>();

    public static LocalKeyStore getInstance() {
        return INSTANCE;
    }

    public void addCertificate(String host, int port, X509Certificate certificate) throws CertificateException {
        if (host == null || certificate == null) throw new CertificateException("No host or certificate");
        mAccepted.put(host + ":" + port, certificate);
    }

    /** True when this exact certificate was accepted for host:port. */
    public boolean isValidCertificate(X509Certificate certificate, String host, int port) {
        return certificate.equals(mAccepted.get(host + ":" + port));
    }
}
