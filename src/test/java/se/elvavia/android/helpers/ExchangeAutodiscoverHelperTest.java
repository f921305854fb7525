/*
 * Runs autodiscovery against a local MicrosoftServer that knows one exchange account, mapping the
 * user to a password and a display name. The domain comes from the address, and then the server
 * name and display name are resolved with the password. A wrong password must raise
 * EmailAuthenticationException.
 */
package se.elvavia.android.helpers;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.elvavia.android.exceptions.EmailAuthenticationException;
import se.elvavia.android.host.MicrosoftServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ExchangeAutodiscoverHelperTest {
    // its Basic header holds '/' and '+', which URL-safe Base64 would have turned into '_' and '-'
    private static final String USER = "eva@flo-exchange.test", PASSWORD = "p?ss>word";

    @Before
    public void setUp() throws Exception {
        // Each account entry is an array of the password followed by the display name.
        MicrosoftServer.start().exchangeAccounts.put(USER, new String[]{PASSWORD, "Eva Ek"});
    }

    @After
    public void tearDown() {
        // Stopped after every test, so the next setUp starts a fresh server.
        MicrosoftServer.stop();
    }

    @Test
    public void autodiscoverFindsServerAndName() throws Exception {
        String domain = ExchangeAutodiscoverHelper.getDomainName(USER);
        // The domain is the part of the address after '@'.
        assertEquals("flo-exchange.test", domain);
        // Discovery should land on the loopback host where the local server listens.
        assertEquals("127.0.0.1", ExchangeAutodiscoverHelper.getServerName(USER, PASSWORD, domain));
        assertEquals("Eva Ek", ExchangeAutodiscoverHelper.getUserDisplayName(USER, PASSWORD, domain));
    }

    @Test(expected = EmailAuthenticationException.class)
    public void wrongPasswordIsRefused() throws Exception {
        ExchangeAutodiscoverHelper.getServerName(USER, "wrong", "flo-exchange.test");
    }
}
