package se.elvavia.android.models;

/**
 * A person from the device's contacts, or one typed by e-mail address only (then name and phone
 * are the address).
 */
public class Contact {

    private String id;
    private String email;
    private String name;
    private String thumbnail;
    private long photoId;
    private String label;
    private String[] phones;
    private int timesContacted;
    private long lastTimeUsed;
    private long lastTimeContacted;
    private int presence;
    private int timesUsed;

    public String getId() {
        return id;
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

    /**
     * Two capital initials: the first letters of the first two words of the name, or the first two
     * letters of a one-word name ("Ada Lovelace" gives "AL", "ada" gives "AD"). Empty when there is
     * no name.
     */
    public String getAvatar() {
        String[] parts = name != null ? name.trim().split("\\s+") : new String[0];
        StringBuilder avatar = new StringBuilder();
        if (parts.length > 1) {
            avatar.append(parts[0].charAt(0)).append(parts[1].charAt(0));
        } else if (parts.length == 1) {
            avatar.append(parts[0], 0, Math.min(2, parts[0].length()));
        }
        return avatar.toString().toUpperCase();
    }

    /** The contact's photo URI (the provider's photo_uri), or null when it has none. */
    public String getPhoto() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String[] getPhones() {
        return phones;
    }

    public void setPhones(String[] phones) {
        this.phones = phones;
    }

    public void setTimesContacted(int timesContacted) {
        this.timesContacted = timesContacted;
    }

    public void setLastTimeUsed(long lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }

    public void setLastTimeContacted(long lastTimeContacted) {
        this.lastTimeContacted = lastTimeContacted;
    }

    public void setPresence(int presence) {
        this.presence = presence;
    }

    public void setTimesUsed(int timesUsed) {
        this.timesUsed = timesUsed;
    }
}
