// Stand-in for k-9 mail's com.fsck.k9.mail.Address (library not served): an RFC 822 address,
// parsed by Jakarta Mail's InternetAddress.
package com.fsck.k9.mail;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

public class Address {
    final InternetAddress mAddress;

    public Address(String address) {
        InternetAddress parsed;
        try {
            parsed = new InternetAddress(address);
        } catch (AddressException e) {
            parsed = new InternetAddress();
            parsed.setAddress(address);
        }
        mAddress = parsed;
    }

    Address(InternetAddress address) {
        mAddress = address;
    }

    public String getAddress() {
        return mAddress.getAddress();
    }

    /** The display name, or null when the address has none. */
    public String getPersonal() {
        return mAddress.getPersonal();
    }

    public InternetAddress toInternetAddress() {
        return mAddress;
    }

    static Address[] fromJakarta(jakarta.mail.Address[] addresses) {
        if (addresses == null) return null;
        Address[] result = new Address[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            result[i] = addresses[i] instanceof InternetAddress
                    ? new Address((InternetAddress) addresses[i]) : new Address(addresses[i].toString());
        }
        return result;
    }
}
