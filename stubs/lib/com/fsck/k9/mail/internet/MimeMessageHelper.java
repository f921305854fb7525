// Stand-in for k-9 mail's com.fsck.k9.mail.internet.MimeMessageHelper (library not served).
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Part;

public class MimeMessageHelper {
    /** Puts the body into the part and sets its Content-Type. */
    public static void setBody(Part part, Body body) throws MessagingException {
        body.setOn(part.unwrap(), null);
    }
}
