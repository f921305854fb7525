// Stand-in for k-9 mail's com.fsck.k9.mail.internet.Viewable (library not served): a part of a
// message meant to be shown as its text, plain or HTML.
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Part;

public interface Viewable {
    Part getPart();

    class Text implements Viewable {
        private final Part mPart;

        public Text(Part part) {
            mPart = part;
        }

        @Override
        public Part getPart() {
            return mPart;
        }
    }

    class Html extends Text {
        public Html(Part part) {
            super(part);
        }
    }
}
