package se.elvavia.android.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.elvavia.android.interfaces.FloObject;

public class User implements FloObject {
	
	/**
	 * Public and not serialized, like the other three fields in this group.
	 */
	@JsonIgnore
	public String sessionToken;
	@JsonIgnore
	private String simplidayId;
	@JsonIgnore
	private long created;
	@JsonIgnore
	private String password;
	
	/**
	 * toString prints this key under the label "firebase", separate from simplidayId.
	 */
	private String key;
	private String email;
	private String firstname;
	private String surname;
	private String avatar; // url to avatar

	// pointers to objects, which are stored separately
	private Map<String, Object> devices;
	private Map<String, Object> meetings;
	private Map<String, Object> usermeetings;
	private Map<String, Object> localInfo;
	private Map<String, Object> todos;
	/**
	 * The only pointer map with typed values: Message objects rather than plain Object.
	 */
	private Map<String, Message> inbox;
	private Map<String, Object> assets;
	private Map<String, Object> devicePushToken;
	/**
	 * Maps strings to strings; the full constructor does not take it, so it is set only through
	 * setFavourite_todos.
	 */
	private Map<String, String> favourite_todos;
	
	private boolean verified;
	
	
	public User() {
	}
	
	/**
	 * Fills every serialized field except favourite_todos; the ignored fields keep their defaults,
	 * and the maps are stored by reference.
	 */
	public User(String key, String email, String firstname, String surname,
			String avatar, Map<String, Object> devices,
			Map<String, Object> meetings, Map<String, Object> usermeetings,
			Map<String, Object> localInfo, Map<String, Object> todos,
			Map<String, Message> inbox, Map<String, Object> assets, Map<String, Object> devicePushToken, boolean verified) {
		super();
		this.key = key;
		this.email = email;
		this.firstname = firstname;
		this.surname = surname;
		this.avatar = avatar;
		this.devices = devices;
		this.meetings = meetings;
		this.usermeetings = usermeetings;
		this.localInfo = localInfo;
		this.todos = todos;
		this.inbox = inbox;
		this.assets = assets;
		this.devicePushToken = devicePushToken;
		this.verified = verified;
	}
	
	@Override
	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getFirstname() {
		return firstname;
	}
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	public String getSurname() {
		return surname;
	}
	public void setSurname(String surname) {
		this.surname = surname;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public Map<String, Object> getDevices() {
		return devices;
	}
	public void setDevices(Map<String, Object> devices) {
		this.devices = devices;
	}
	public Map<String, Object> getMeetings() {
		return meetings;
	}
	public void setMeetings(Map<String, Object> meetings) {
		this.meetings = meetings;
	}
	public Map<String, Object> getUsermeetings() {
		return usermeetings;
	}
	public void setUsermeetings(Map<String, Object> usermeetings) {
		this.usermeetings = usermeetings;
	}
	public Map<String, Object> getLocalInfo() {
		return localInfo;
	}
	public void setLocalInfo(Map<String, Object> localInfo) {
		this.localInfo = localInfo;
	}
	public Map<String, Object> getTodos() {
		return todos;
	}
	public void setTodos(Map<String, Object> todos) {
		this.todos = todos;
	}
	public Map<String, Message> getInbox() {
		return inbox;
	}
	public void setInbox(Map<String, Message> inbox) {
		this.inbox = inbox;
	}
	public Map<String, Object> getAssets() {
		return assets;
	}
	public void setAssets(Map<String, Object> assets) {
		this.assets = assets;
	}
	public Map<String, Object> getDevicePushToken() {
		return devicePushToken;
	}

	public void setDevicePushToken(Map<String, Object> devicePushToken) {
		this.devicePushToken = devicePushToken;
	}

	/**
	 * Ignored on both accessors, so Jackson neither writes nor reads the password.
	 */
	@JsonIgnore
	public void setPassword(String password) {
		this.password = password;
	}

	@JsonIgnore
	public String getPassword() {
		return password;
	}

	/**
	 * Returns only the first name, and null when it is unset.
	 */
	@Override
	@JsonIgnore
	public String getTitle() {
		return firstname;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public Map<String, String> getFavourite_todos() {
		return favourite_todos;
	}

	public void setFavourite_todos(Map<String, String> favourite_todos) {
		this.favourite_todos = favourite_todos;
	}

	/**
	 * Key, first name, surname and email as strings; unset fields are put as null values.
	 */
	@JsonIgnore
	public Map<String, String> getFlurryData() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("key", key);
		map.put("firstname", firstname);
		map.put("surname", surname);
		map.put("email", email);
		return map;
	}
	
	/**
	 * Same four fields as JSON; a JSONException is printed and the partly filled object is
	 * returned.
	 */
	@JsonIgnore
	public JSONObject getMixpanelData() {
		JSONObject map = new JSONObject();
		try {
			map.put("key", key);
			map.put("firstname", firstname);
			map.put("surname", surname);
			map.put("email", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	@JsonIgnore
	public String getSimplidayId() {
		return simplidayId;
	}

	@JsonIgnore
	public void setSimplidayId(String simplidayId) {
		this.simplidayId = simplidayId;
	}

	@JsonIgnore
	public long getCreated() {
		return created;
	}

	@JsonIgnore
	public void setCreated(long created) {
		this.created = created;
	}

	/**
	 * One line such as "User [firstname: A, surame: B, firebase: k, simpliday: s, email: e,
	 * created: 0]"; password, sessionToken, avatar and the maps are left out.
	 */
	@JsonIgnore
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("User [");
		builder.append("firstname: ").append(firstname).append(", ");
		builder.append("surame: ").append(surname).append(", ");
		builder.append("firebase: ").append(key).append(", ");
		builder.append("simpliday: ").append(simplidayId).append(", ");
		builder.append("email: ").append(email).append(", ");
		builder.append("created: ").append(created);
		builder.append("]");
		return builder.toString();
	}
}
