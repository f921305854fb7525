// Stand-in for k-9 mail's com.fsck.k9.mail.FetchProfile (library not served): what Folder.fetch
// loads. FLAGS and ENVELOPE load headers and flags; BODY loads the whole message.
package com.fsck.k9.mail;

import java.util.ArrayList;

public class FetchProfile extends ArrayList<FetchProfile.Item> {
    public enum Item {
        FLAGS,
        ENVELOPE,
        BODY
    }
}
