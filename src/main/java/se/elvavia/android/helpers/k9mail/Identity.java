/*
 * A plain mutable holder whose setters store values without checks, so any field is null or false
 * until set; only the name and the address can be read back.
 */
package se.elvavia.android.helpers.k9mail;

/**
 * One sender identity of an Account: name, address, signature and reply-to.
 */
public class Identity {
    private String mName;
    private String mEmail;
    /**
     * Kept apart from mSignature, so a signature stays stored while its use is switched off.
     */
    private boolean mSignatureUse;
    private String mSignature;
    private String mDescription;
    private String mReplyTo;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setSignatureUse(boolean signatureUse) {
        mSignatureUse = signatureUse;
    }

    public void setSignature(String signature) {
        mSignature = signature;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setReplyTo(String replyTo) {
        mReplyTo = replyTo;
    }
}
