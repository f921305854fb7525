package se.elvavia.android.models;

import android.provider.CalendarContract;

import java.io.Serializable;

/**
 * A participant of a device-calendar meeting, as a CalendarContract.Attendees row. Type,
 * relationship and status hold the CalendarContract.Attendees constants.
 */
public class Attendee implements Serializable {

    private String id;
    private String email;
    private String name;
    private int type;
    private int relationship;
    private int status;

    public Attendee() {
    }

    /**
     * A required attendee picked from the contacts; the id stays null until the row is inserted.
     */
    public Attendee(Contact contact) {
        this.email = contact.getEmail();
        this.name = contact.getName();
        this.type = CalendarContract.Attendees.TYPE_REQUIRED;
        this.relationship = CalendarContract.Attendees.RELATIONSHIP_ATTENDEE;
        this.status = CalendarContract.Attendees.ATTENDEE_STATUS_INVITED;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRelationship() {
        return relationship;
    }

    public void setRelationship(int relationship) {
        this.relationship = relationship;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
