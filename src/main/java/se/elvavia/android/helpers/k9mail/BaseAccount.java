/*
 * Declares the email, description and UUID accessors every account exposes.
 */
package se.elvavia.android.helpers.k9mail;

public interface BaseAccount {
    public String getEmail();

    public void setEmail( String email );

    public String getDescription();

    public void setDescription( String description );

    public String getUuid();

}
