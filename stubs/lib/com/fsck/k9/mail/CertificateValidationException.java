// Stand-in for k-9 mail's com.fsck.k9.mail.CertificateValidationException (library not served):
// the server's certificate chain was not trusted; carries the chain the server sent.
package com.fsck.k9.mail;

import java.security.cert.X509Certificate;

public class CertificateValidationException extends MessagingException {
    private final X509Certificate[] mCertChain;

    public CertificateValidationException(String message, Throwable cause, X509Certificate[] certChain) {
        super(message, cause);
        mCertChain = certChain;
    }

    /** The chain the server presented, or null when none was seen. */
    public X509Certificate[] getCertChain() {
        return mCertChain;
    }
}
