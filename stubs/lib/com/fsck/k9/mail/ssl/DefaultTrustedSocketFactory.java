// Stand-in for k-9 mail's com.fsck.k9.mail.ssl.DefaultTrustedSocketFactory (library not served):
// TLS sockets that trust the JVM's/device's CAs plus the certificates accepted in LocalKeyStore.
// It also builds the Jakarta Mail session properties of a server and turns Jakarta failures into
// k-9 exceptions, with the server's chain when the certificate was not trusted.
package com.fsck.k9.mail.ssl;

import android.content.Context;

import com.fsck.k9.mail.AuthType;
import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.CertificateValidationException;
import com.fsck.k9.mail.ConnectionSecurity;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.ServerSettings;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DefaultTrustedSocketFactory {
    private static final String TIMEOUT_MS = "15000";
    private X509Certificate[] mLastChain;

    public DefaultTrustedSocketFactory(Context context) {
    }

    /** Jakarta Mail session properties for the server (stand-in only). */
    public Properties properties(ServerSettings server) throws MessagingException {
        String p = "mail." + server.protocol() + ".";
        Properties props = new Properties();
        props.put(p + "connectiontimeout", TIMEOUT_MS);
        props.put(p + "timeout", TIMEOUT_MS);
        if (server.connectionSecurity != ConnectionSecurity.NONE) {
            props.put(p + "ssl.socketFactory", socketFactory(server.host, server.port));
            props.put(p + (server.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED ? "ssl.enable" : "starttls.required"), "true");
            props.put(p + "starttls.enable", "true");
            // the trust manager below decides (Jakarta Mail 1.x did not check the name either; 2.x would by default)
            props.put(p + "ssl.checkserveridentity", "false");
        }
        if (server.type == ServerSettings.Type.SMTP) props.put(p + "auth", String.valueOf(!server.username.isEmpty()));
        if (server.authenticationType == AuthType.XOAUTH2) props.put(p + "auth.mechanisms", "XOAUTH2");
        return props;
    }

    /** A k-9 exception for a Jakarta Mail failure (stand-in only). */
    public MessagingException wrap(Exception e) {
        if (e instanceof jakarta.mail.AuthenticationFailedException) {
            return new AuthenticationFailedException(e.getMessage(), e);
        }
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof CertificateException && mLastChain != null) {
                return new CertificateValidationException(e.getMessage(), e, mLastChain);
            }
        }
        return new MessagingException(e.getMessage(), e);
    }

    private SSLSocketFactory socketFactory(final String host, final int port) throws MessagingException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            final X509TrustManager system = (X509TrustManager) tmf.getTrustManagers()[0];
            X509TrustManager trust = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    system.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    mLastChain = chain;
                    if (!LocalKeyStore.getInstance().isValidCertificate(chain[0], host, port)) {
                        system.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return system.getAcceptedIssuers();
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trust}, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new MessagingException("TLS unavailable", e);
        }
    }
}
