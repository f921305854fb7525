/*
 * Mutable holder for one calendar row. Callers fill it through the setters, and the class gives
 * only the id, a display title and the colour back. Boxed fields let a column that was never set
 * stay null rather than turn into 0.
 */
package se.elvavia.android.models;

/**
 * A calendar of the device's calendar provider, as a CalendarContract.Calendars row.
 */
public class Calendar {

    /**
     * This is a Long, not a long, so a row that never got an id gives null from getId instead of
     * 0.
     */
    private Long id;
    private String accountName;
    private String accountType;
    private String calendarDisplayName;
    private String ownerAccount;
    private String name;
    /**
     * Boxed so an unset colour stays null here, although getCalendarColor reports both null and a
     * stored 0 as 0.
     */
    private Integer calendarColor;
    private Integer calendarAccessLevel;
    private String calendarTimeZone;
    /**
     * The allowed* values are kept as raw strings and nothing in this class splits or parses them.
     */
    private String allowedReminders;
    private String allowedAvailability;
    private String allowedAttendeeTypes;
    /**
     * This is set separately from calendarAccessLevel, and this class never compares or merges the
     * two.
     */
    private Integer accessLevel;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setCalendarDisplayName(String calendarDisplayName) {
        this.calendarDisplayName = calendarDisplayName;
    }

    public void setOwnerAccount(String ownerAccount) {
        this.ownerAccount = ownerAccount;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The name shown to the user: the display name, else the calendar's name. */
    public String getTitle() {
        // An empty display name counts as missing. With calendarDisplayName "" and name "Work" the
        // title is "Work", and when both are null the result is null.
        return calendarDisplayName != null && calendarDisplayName.length() > 0 ? calendarDisplayName : name;
    }

    /** The calendar's colour as an ARGB int; 0 (transparent) when the row had none. */
    public int getCalendarColor() {
        // Unboxing a null Integer would throw, hence the check. A stored 0xFF336699 comes back as
        // that same int.
        return calendarColor != null ? calendarColor : 0;
    }

    public void setCalendarColor(Integer calendarColor) {
        this.calendarColor = calendarColor;
    }

    public void setCalendarAccessLevel(Integer calendarAccessLevel) {
        this.calendarAccessLevel = calendarAccessLevel;
    }

    public void setCalendarTimeZone(String calendarTimeZone) {
        this.calendarTimeZone = calendarTimeZone;
    }

    public void setAllowedReminders(String allowedReminders) {
        this.allowedReminders = allowedReminders;
    }

    public void setAllowedAvailability(String allowedAvailability) {
        this.allowedAvailability = allowedAvailability;
    }

    public void setAllowedAttendeeTypes(String allowedAttendeeTypes) {
        this.allowedAttendeeTypes = allowedAttendeeTypes;
    }

    public void setAccessLevel(Integer accessLevel) {
        this.accessLevel = accessLevel;
    }
}
