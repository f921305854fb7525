// Stand-in for k-9 mail's com.fsck.k9.mail.ServerSettings (library not served): the connection
// parameters of one server, and their URI form "<type>[+ssl+|+tls+]://AUTH:user:password@host:port"
// (parts URL-encoded) that the store and transport URIs use.
package com.fsck.k9.mail;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Holds one server's connection settings, writes them as a URI with toUri and reads them back with
 * decode. A null username or password is written as an empty string, so decode gives back empty
 * strings. The client certificate alias is never written, and decode always sets it to null. A
 * scheme suffix other than "ssl" decodes as STARTTLS. A URI without a port decodes to port -1.
 * Every parse failure, including a runtime exception, becomes a MessagingException.
 */
public class ServerSettings {
    public enum Type {
        IMAP,
        SMTP,
        POP3
    }

    public final Type type;
    public final String host;
    public final int port;
    public final ConnectionSecurity connectionSecurity;
    public final AuthType authenticationType;
    public final String username;
    public final String password;
    public final String clientCertificateAlias;

    public ServerSettings(Type type, String host, int port, ConnectionSecurity connectionSecurity,
                          AuthType authenticationType, String username, String password, String clientCertificateAlias) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.connectionSecurity = connectionSecurity;
        this.authenticationType = authenticationType;
        this.username = username;
        this.password = password;
        this.clientCertificateAlias = clientCertificateAlias;
    }

    /** Jakarta Mail's protocol name: "imap", "imaps", "smtp", "smtps", "pop3", "pop3s". */
    public String protocol() {
        String name = type.name().toLowerCase();
        return connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED ? name + "s" : name;
    }

    public String toUri() {
        String security = connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED ? "+ssl+"
                : connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED ? "+tls+" : "";
        return type.name().toLowerCase() + security + "://" + encode(authenticationType.name()) + ":"
                + encode(username) + ":" + encode(password) + "@" + host + ":" + port;
    }

    public static ServerSettings decode(String uri) throws MessagingException {
        try {
            URI u = new URI(uri);
            String[] scheme = u.getScheme().split("\\+");
            ConnectionSecurity security = scheme.length < 2 ? ConnectionSecurity.NONE
                    : scheme[1].equals("ssl") ? ConnectionSecurity.SSL_TLS_REQUIRED : ConnectionSecurity.STARTTLS_REQUIRED;
            String[] user = u.getRawUserInfo().split(":", -1);
            return new ServerSettings(Type.valueOf(scheme[0].toUpperCase()), u.getHost(), u.getPort(), security,
                    AuthType.valueOf(decodePart(user[0])), decodePart(user[1]), decodePart(user[2]), null);
        } catch (URISyntaxException | RuntimeException e) {
            throw new MessagingException("Invalid server URI " + uri, e);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decodePart(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
