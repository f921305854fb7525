/*
 * Holds one calendar meeting both as a cloud record and as a device calendar event, and converts
 * it into the shapes other code needs. Fields and accessors without @JsonIgnore are the ones left
 * for Jackson: persistentId, access, assets, location, owner, participants, modification time,
 * start, end, description and title. Device-side data such as eventId, calendarId, attendees and
 * layout values are all marked @JsonIgnore. getContentValues and fromContentValues move data to
 * and from CalendarContract.Events columns, and three methods build analytics payloads from the
 * same fields. equals and hashCode rest on eventId and key together, while wasUpdated treats a
 * match on any one of three ids as the same meeting.
 */
package se.elvavia.android.models;

import android.content.ContentValues;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import se.elvavia.android.Analytics;
import se.elvavia.android.interfaces.FloObject;
import se.elvavia.android.interfaces.TimelineObject;

/**
 * A meeting sits on the timeline by its start time, which getTimestamp returns.
 */
public class Meeting implements FloObject, TimelineObject {

    @JsonIgnore
    public final static String NOT_RECURRING = "";
    @JsonIgnore
    public final static String EVERY_DAY = "FREQ=DAILY;INTERVAL=1";
    /**
     * Weekly repetition is written as a daily rule with interval 7, so the event repeats every
     * seventh day from its start.
     */
    @JsonIgnore
    public final static String EVERY_WEEK = "FREQ=DAILY;INTERVAL=7";
    // Monthly and yearly match the rules MeetingFragment writes.
    @JsonIgnore
    public final static String EVERY_MONTH = "FREQ=MONTHLY;INTERVAL=1";
    @JsonIgnore
    public final static String EVERY_YEAR = "FREQ=YEARLY;INTERVAL=1";

    /**
     * Display colour as a packed int, local only and not carried over by copy.
     */
    @JsonIgnore
    private int columnColur;
    /**
     * Cloud record key: part of equals and hashCode, one of the three ids wasUpdated matches on,
     * and the first entry of every analytics payload.
     */
    @JsonIgnore
    private String key;
    /**
     * Device calendar event id: the other half of equals and hashCode, and an id that wasUpdated
     * can match on.
     */
    @JsonIgnore
    private String eventId;
    @JsonIgnore
    private String calendarId;

    @JsonIgnore
    private List<Attendee> attendees;

    /**
     * Public and read through isDeleted; copy does not carry it over.
     */
    @JsonIgnore
    public boolean deleted;

    /**
     * Third id checked by wasUpdated; compared only when both meetings have one.
     */
    private String persistentId;
    @JsonIgnore
    private String uniqueId;
    private Map<String, String> access;
    private ConcurrentHashMap<String, Asset> assets;
    private String location;

    @JsonIgnore
    private boolean recurring;

    @JsonIgnore
    private boolean allDay;

    private String owner;
    /**
     * Kept out of copy, so a copied meeting has null participants.
     */
    private Map<String, Object> participants;
    private Long persistentLastModificationTimestamp;
    /**
     * Boxed and possibly null, yet getTimestamp, getMap, getFlurryData and getMixpanelData unbox
     * it, so they throw NullPointerException while it is unset.
     */
    private Long start;
    private Long end;
    private String description;
    private String title;
    @JsonIgnore
    private String duration;
    @JsonIgnore
    private String isOrganizer;
    @JsonIgnore
    private boolean notified;
    @JsonIgnore
    private int indentation;
    @SuppressWarnings("CanBeFinal")
    @JsonIgnore
    private Map<String, Object> editedFieldsMap;
    /**
     * Horizontal layout bounds, excluded from JSON and left at 0 by copy.
     */
    @JsonIgnore
    public float Left;
    @JsonIgnore
    public float Right;

    public Meeting() {
    }

    /**
     * Builds a meeting known by uniqueId and carrying assets; eventId stays null. The given maps
     * are stored as they are, not copied.
     */
    public Meeting(String persistentId, String uniqueId, Map<String, String> access, ConcurrentHashMap<String, Asset> assets,
                   String location, String owner, Map<String, Object> participants, Long persistentLastModificationTimestamp,
                   Long start, Long end, boolean allDay, String description, String title, String calendarId,
                   String isOrganizer) {
        this.persistentId = persistentId;
        this.uniqueId = uniqueId;
        this.access = access;
        this.assets = assets;
        this.location = location;
        this.owner = owner;
        this.participants = participants;
        this.persistentLastModificationTimestamp = persistentLastModificationTimestamp;
        this.start = start;
        this.end = end;
        this.allDay = allDay;
        this.description = description;
        this.title = title;
        this.calendarId = calendarId;
        this.isOrganizer = isOrganizer;
    }

    /**
     * Variant for device calendar events: sets eventId instead of uniqueId and leaves assets null.
     */
    public Meeting(String persistentId, String eventId, Map<String, String> access, String location, String owner,
                   Map<String, Object> participants, Long persistentLastModificationTimestamp, Long start, Long end,
                   boolean allDay, String description, String title, String calendarId, String isOrganizer) {
        this.persistentId = persistentId;
        this.eventId = eventId;
        this.access = access;
        this.location = location;
        this.owner = owner;
        this.participants = participants;
        this.persistentLastModificationTimestamp = persistentLastModificationTimestamp;
        this.start = start;
        this.end = end;
        this.allDay = allDay;
        this.description = description;
        this.title = title;
        this.calendarId = calendarId;
        this.isOrganizer = isOrganizer;
    }

    @Override
    @JsonIgnore
    public String getKey() {
        return this.key;
    }

    @Override
    @JsonIgnore
    public boolean isDeleted() {
        return this.deleted;
    }

    @Override
    @JsonIgnore // not written to the cloud as "timestamp": no setter reads it back.
    public long getTimestamp() {
        // Unboxes start, so a meeting built by the no-argument constructor with no start set
        // throws here.
        return this.start;
    }

    @JsonIgnore
    public void setKey(String key) {
        this.key = key;
    }

    public String getPersistentId() {
        return persistentId;
    }

    public void setPersistentId(String persistentId) {
        this.persistentId = persistentId;
    }

    @JsonIgnore
    public String getUniqueId() {
        return uniqueId;
    }

    @JsonIgnore
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Map<String, String> getAccess() {
        return access;
    }

    public void setAccess(Map<String, String> access) {
        this.access = access;
    }

    public ConcurrentHashMap<String, Asset> getAssets() {
        return assets;
    }

    public void setAssets(ConcurrentHashMap<String, Asset> assets) {
        this.assets = assets;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Map<String, Object> getParticipants() {
        return participants;
    }

    public void setParticipants(Map<String, Object> participants) {
        this.participants = participants;
    }

    public Long getPersistentLastModificationTimestamp() {
        return persistentLastModificationTimestamp;
    }

    public void setPersistentLastModificationTimestamp(Long persistentLastModificationTimestamp) {
        this.persistentLastModificationTimestamp = persistentLastModificationTimestamp;
    }

    public Long getStart() {
        return start;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    public Long getEnd() {
        return end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @JsonIgnore
    public boolean isAllDay() {
        return this.allDay;
    }

    @JsonIgnore
    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @JsonIgnore
    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    @JsonIgnore
    public String getCalendarId() {
        return this.calendarId;
    }

    @JsonIgnore
    @Override
    public String toString() {
        // Leaves out key, eventId, uniqueId and calendarId, which are the values equals uses.
        return getClass().getName() + " { persistentId: " + persistentId + ", access: " + access
                + ", assets: " + assets + ", location: " + location + ", owner: " + owner + ", participants: "
                + participants + ", persistentLastModificationTimestamp: " + persistentLastModificationTimestamp
                + ", start: " + start + ", end: " + end + ", allDay: " + allDay + ", description: "
                + description + ", title: " + title + " }";
    }

    @JsonIgnore
    public int getColumnColur() {
        return columnColur;
    }

    @JsonIgnore
    public void setColumnColur(int columnColur) {
        this.columnColur = columnColur;
    }

    @JsonIgnore
    public void setAttendees(List<Attendee> attendees) {
        this.attendees = attendees;
    }

    @JsonIgnore
    public List<Attendee> getAttendees() {
        return this.attendees;
    }

    @JsonIgnore
    public String getEventId() {
        return this.eventId;
    }

    @JsonIgnore
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    @JsonIgnore
    public boolean isRecurring() {
        return this.recurring;
    }

    @JsonIgnore
    public void setRecurring(boolean recurring) {
        this.recurring = recurring;
    }

    @JsonIgnore
    public void setDuration(String duration) {
        this.duration = duration;
    }

    @JsonIgnore
    public String getDuration() {
        return this.duration;
    }

    @JsonIgnore
    public String getIsOrganizer() {
        return this.isOrganizer;
    }

    @JsonIgnore
    public void setIsOrganizer(String isOrganizer) {
        this.isOrganizer = isOrganizer;
    }

    @Override
    @JsonIgnore
    public boolean equals(Object obj) {
        // The instanceof test also returns false for null before any cast.
        if (!(obj instanceof Meeting))
            return false;
        if (obj == this)
            return true;

        Meeting rhs = (Meeting) obj;
        // EqualsBuilder treats two nulls as equal, so two meetings whose eventId and key are both
        // null count as equal whatever else differs.
        return new EqualsBuilder()
                .append(eventId, rhs.eventId)
                .append(key, rhs.key)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals so equal meetings hash alike; HashCodeBuilder needs
        // its two seeds to be odd, as 31 and 277 are.
        return new HashCodeBuilder(31, 277)
                .append(eventId)
                .append(key)
                .toHashCode();
    }

    /**
     * Unlike the two analytics methods below, end is converted without a null check, so both start
     * and end must be set; null text fields go in as null values.
     */
    @JsonIgnore
    public Map<String, String> getMap() {

        Map<String, String> map = new HashMap<>();

        map.put("key", key);
        map.put("title", this.title);
        map.put("description", this.description);
        map.put("location", this.location);
        map.put("owner", this.owner);
        map.put("start", Long.toString(this.start));
        map.put("end", Long.toString(this.end));

        return map;

    }

    @JsonIgnore
    public Map<String, String> getFlurryData() {

        Map<String, String> map = new HashMap<>();

        map.put("key", key);
        map.put("title", this.title);
        map.put("description", this.description);
        map.put("location", this.location);
        map.put("owner", this.owner);
        map.put("start", Long.toString(this.start));
        // end is optional here: with end null the map simply has no "end" entry, e.g. a meeting
        // from fromContentValues without DTEND.
        if(end != null) map.put("end", Long.toString(this.end));

        return map;

    }

    @JsonIgnore
    public JSONObject getMixpanelData() {

        JSONObject map = new JSONObject();

        // JSONObject.put with a null value removes the name, so null title, description, location
        // or owner are absent rather than null.
        try {
            map.put("key", key);
            map.put("title", this.title);
            map.put("description", this.description);
            map.put("location", this.location);
            map.put("owner", this.owner);
            map.put("start", Long.toString(this.start));
            if(end != null) map.put("end", Long.toString(this.end));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return map;

    }

    /**
     * Turns each edited field name into one payload of the form {field: name}, using Analytics
     * constants, so three edited fields give three objects. A null map gives an empty list.
     */
    @JsonIgnore
    public List<JSONObject> getMixpanelDataList() {

        List<JSONObject> arrayList = new ArrayList<>();

        try {

            if(editedFieldsMap != null) {
                for (String key : editedFieldsMap.keySet()) {
                    // Matching ignores case, so "StartDate" and "startdate" both map to startDate;
                    // keys matching none of the eleven names are skipped without an entry.
                    if (key.equalsIgnoreCase("title"))
                        arrayList.add(new JSONObject().put(Analytics.EVENT_EDIT.field.toString(), Analytics.EVENT_FIELDS.title.toString()));
                    else if (key.equalsIgnoreCase("calendar"))
                        arrayList.add(new JSONObject().put(Analytics.EVENT_EDIT.field.toString(), Analytics.EVENT_FIELDS.calendar.toString()));
                    else if (key.equalsIgnoreCase("location"))
                        arrayList.add(new JSONObject().put(Analytics.EVENT_EDIT.field.toString(), Analytics.EVENT_FIELDS.location.toString()));
                    else if (key.equalsIgnoreCase("startDate"))
                        arrayList.add(new JSONObject().put(Analytics.EVENT_EDIT.field.toString(), Analytics.EVENT_FIELDS.startDate.toString()));
                    else if (key.equalsIgnoreCase("endDate"))
                        arrayList.add(new JSONObject().put(Analytics.EVENT_EDIT.field.toString(), Analytics.EVENT_FIELDS.endDate.toString()));
                    else if (key.equalsIgnoreCase("repeats"))
                        arrayList.add(new JSONObject().put(Analytics.EVENT_EDIT.field.toString(), Analytics.EVENT_FIELDS.repeats.toString()));
                    else if (key.equalsIgnoreCase("reminder"))
                        arrayList.add(new JSONObject().put(Analytics.EVENT_EDIT.field.toString(), Analytics.EVENT_FIELDS.reminder.toString()));
                    else if (key.equalsIgnoreCase("participants"))
                        arrayList.add(new JSONObject().put(Analytics.EVENT_EDIT.field.toString(), Analytics.EVENT_FIELDS.participants.toString()));
                    else if (key.equalsIgnoreCase("availability"))
                        arrayList.add(new JSONObject().put(Analytics.EVENT_EDIT.field.toString(), Analytics.EVENT_FIELDS.availability.toString()));
                    else if (key.equalsIgnoreCase("url"))
                        arrayList.add(new JSONObject().put(Analytics.EVENT_EDIT.field.toString(), Analytics.EVENT_FIELDS.url.toString()));
                    else if (key.equalsIgnoreCase("notes"))
                        arrayList.add(new JSONObject().put(Analytics.EVENT_EDIT.field.toString(), Analytics.EVENT_FIELDS.notes.toString()));
                }
            }

        } catch (JSONException e) {
            // A failing put stops the loop; the list keeps the objects added before it.
            e.printStackTrace();
        }

        return arrayList;

    }

    /**
     * Writes only title, description, location, DTSTART and DTEND; calendar id, all-day flag and
     * duration are not included. Null start or end is stored as a null column value.
     */
    @JsonIgnore
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);

        return values;
    }

    @JsonIgnore
    public int getIndentation() {
        return indentation;
    }

    @JsonIgnore
    public void setIndentation(int indentation) {
        this.indentation = indentation;
    }

    /**
     * Reads back only title, DTSTART and DTEND, so a round trip through getContentValues loses
     * description and location. Absent columns leave fields null.
     */
    public static Meeting fromContentValues(ContentValues values) {
        Meeting m = new Meeting();

        if (values.containsKey(CalendarContract.Events.TITLE)) {
            m.setTitle(values.getAsString(CalendarContract.Events.TITLE));
        }
        if (values.containsKey(CalendarContract.Events.DTSTART)) {
            m.setStart(values.getAsLong(CalendarContract.Events.DTSTART));
        }
        if (values.containsKey(CalendarContract.Events.DTEND)) {
            m.setEnd(values.getAsLong(CalendarContract.Events.DTEND));
        }

        return m;
    }

    /**
     * Two meetings are the same when any one of eventId, key or persistentId is non-null on both
     * sides and equal. Then a change in title, start, end, location or description makes the
     * result true. Example: same key, start 1000 versus 2000 gives true; all ids differing gives
     * false even if every field differs. other must be non-null.
     */
    @JsonIgnore
    public boolean wasUpdated(Meeting other) {
        boolean isEventIdSame = false;
        boolean isFirebaseIdSame = false;
        boolean isPersistentIdSame = false;

        if (eventId != null && other.eventId != null) {
            if (eventId.equals(other.eventId)) {
                isEventIdSame = true;
            }
        }
        if (key != null && other.key != null) {
            if (key.equals(other.key)) {
                isFirebaseIdSame = true;
            }
        }
        if (persistentId != null && other.persistentId != null) {
            if (persistentId.equals(other.persistentId)) {
                isPersistentIdSame = true;
            }
        }

        boolean isSameMeeting = isEventIdSame || isFirebaseIdSame || isPersistentIdSame;
        boolean wasUpdated = false;

        if (isSameMeeting) {
            // this.title must be non-null here; a null other.title simply counts as a change.
            boolean titleChanged = !title.equals(other.title);
            boolean startChanged = !Objects.equals(start, other.start);
            boolean endChanged = !Objects.equals(end, other.end);
            // TextUtils.equals is null-safe and treats two nulls as equal, so a missing location
            // on both sides is no change.
            boolean locactionChanged = !TextUtils.equals(location, other.location);
            boolean descriptionChanged = !TextUtils.equals(description, other.description);

            if (titleChanged || startChanged || endChanged || locactionChanged || descriptionChanged) {
                wasUpdated = true;
            }
        }
        return wasUpdated;
    }

    @JsonIgnore
    public boolean isNotified() {
        return notified;
    }

    @JsonIgnore
    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public static Meeting from(Todo todo) {
        return from(todo, todo.getKey());
    }

    @JsonIgnore
    public static Meeting from(Todo todo, String key) {
        Meeting meeting = new Meeting();
        meeting.setKey(key);
        meeting.setTitle(todo.getTitle());
        meeting.setStart(todo.getDue());
        // Gives the meeting a fixed one-hour length: a due time of 36,000,000 ms yields an end of
        // 39,600,000 ms.
        meeting.setEnd(todo.getDue() + TimeUnit.HOURS.toMillis(1));
        meeting.setOwner(todo.getOwner());
        meeting.setDescription(todo.getNote());
        meeting.setAssets(todo.getAssets());
        return meeting;
    }
    /**
     * Keeps the source's key, since a null key makes the two-argument copy fall back to it.
     */
    @JsonIgnore
    public static Meeting copy(Meeting meeting) {
        return copy(meeting, null);
    }

    @JsonIgnore
    public static Meeting copy(Meeting toCopy, String key) {
        // Maps, lists and assets are shared by reference, not cloned. participants, the
        // modification timestamp, deleted, notified, colour, indentation, Left and Right keep
        // their defaults.
        Meeting copy = new Meeting();
        if(key != null) copy.setKey(key);
                else copy.setKey(toCopy.getKey());
        copy.setTitle(toCopy.getTitle());
        copy.setAccess(toCopy.getAccess());
        copy.setAllDay(toCopy.isAllDay());
        copy.setAssets(toCopy.getAssets());
        copy.setAttendees(toCopy.getAttendees());
        copy.setCalendarId(toCopy.getCalendarId());
        copy.setDescription(toCopy.getDescription());
        copy.setDuration(toCopy.getDuration());
        copy.setEnd(toCopy.getEnd());
        copy.setStart(toCopy.getStart());
        copy.setEventId(toCopy.getEventId());
        copy.setIsOrganizer(toCopy.getIsOrganizer());
        copy.setLocation(toCopy.getLocation());
        copy.setOwner(toCopy.getOwner());
        copy.setUniqueId(toCopy.getUniqueId());
        copy.setRecurring(toCopy.isRecurring());
        copy.setPersistentId(toCopy.getPersistentId());
        return copy;
    }
}
