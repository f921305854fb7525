/*
 * Holds one server entry as an immutable value. The constructor takes all six settings and the
 * getters return them unchanged, with no checks, so null strings and any port number pass through
 * as given.
 */
package se.elvavia.android.helpers.mail;

/**
 * The server of one direction ("in" or "out") of an e-mail account type, as listed in the asset
 * email_account_types.json.
 */
public class EmailAccount {
    private final String protocol;
    private final String server;
    private final String userDomain;
    private final int port;
    private final String security;
    private final String auth;

    /**
     * The argument order is protocol, server, userDomain, port, security, auth, and callers must
     * keep to it because four of them are plain Strings.
     */
    public EmailAccount(String protocol, String server, String userDomain, int port, String security, String auth) {
        this.protocol = protocol;
        this.server = server;
        this.userDomain = userDomain;
        this.port = port;
        this.security = security;
        this.auth = auth;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getServer() {
        return server;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public int getPort() {
        return port;
    }

    public String getSecurity() {
        return security;
    }

    public String getAuth() {
        return auth;
    }
}
