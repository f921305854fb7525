package se.elvavia.android.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import se.elvavia.android.Analytics;
import se.elvavia.android.interfaces.FloObject;
import se.elvavia.android.interfaces.TimelineObject;

public class Todo implements FloObject, TimelineObject{
	
	/**
	 * Values for status; from() always sets NOT_STARTED.
	 */
	@JsonIgnore
	public static final int NOT_STARTED = 0;
	
	@JsonIgnore
	public static final int STARTED = 1;
	
	@JsonIgnore
	public static final int COMPLETED = 2;
	
	@JsonIgnore
	public static final int NOT_RECURRING = -1;

	@JsonIgnore
	public static final int EVERY_DAY = 0;
	
	@JsonIgnore
	public static final int EVERY_WEEK = 1;
	
	@JsonIgnore
	public static final int EVERY_TWO_WEEKS = 2;
	
	@JsonIgnore
	public static final int EVERY_MONTH = 3;
	
	@JsonIgnore
	public static final int EVERY_YEAR = 4;

	/**
	 * Reminder offsets count minutes, so REMINDER_1_HOUR is 60 and REMINDER_1_DAY is 24*60 = 1440;
	 * -1 means no reminder.
	 */
	@JsonIgnore
	public static final int REMINDER_NOT_SET = - 1;
	
	@JsonIgnore
	public static final int REMINDER_5_MIN = 5;
	
	@JsonIgnore
	public static final int REMINDER_10_MIN = 10;
	
	@JsonIgnore
	public static final int REMINDER_15_MIN = 15;
	
	@JsonIgnore
	public static final int REMINDER_1_HOUR = 60;
	
	@JsonIgnore
	public static final int REMINDER_1_DAY = 24*60;	
	
	private String title;
	/**
	 * Not serialized; it is filled by setKey, by copy or by from.
	 */
	@JsonIgnore
	private String key; //Not in FB
	private Long due;
	private long created;
	private int status;
	private long updated;
	/**
	 * Nullable like due; from() sets it to the meeting's end time.
	 */
	private Long expired;
	private String owner;
	private Map<String, Object> owner_participant;
	private String assignedto;
	private Map<String, Object> assignedto_participant;
	private boolean pending;
	private int reminder; // -1 = no reminder
	private String note;
	private ConcurrentHashMap<String,Asset> assets;


	
	/**
	 * Public and not serialized; isDeleted reports it, and copy() does not carry it over, so a
	 * copy starts with false.
	 */
	@JsonIgnore
	public boolean deleted; //Doesn't have this in FB
	
	//The following fields are transient!
	@JsonIgnore
	private boolean favourite;
	@JsonIgnore
	private Integer repeat;
	@JsonIgnore
	private boolean notified;
	
	/**
	 * Only its keys are read, by getMixpanelDataList; a null map yields an empty list there.
	 */
	@JsonIgnore
	private Map<String, Object> editedFieldsMap;
	
	public Todo(){		
	
	}

	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	@JsonIgnore
	public String getKey() {
		return key;
	}
	
	@Override
	@JsonIgnore
	public boolean isDeleted() {
		return deleted;
	}
	
	@Override
	@JsonIgnore
	public long getTimestamp() {
		return due != null ? due : 0; // no due time: 0, outside every day the timeline shows
	}

	@JsonIgnore
	public void setKey(String key) {
		this.key = key;
	}
	
	@JsonIgnore
	public boolean isFavourite() {
		return favourite;
	}

	@JsonIgnore
	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	@JsonIgnore
	public Integer getRepeat() {
		return repeat;
	}

	@JsonIgnore
	public void setRepeat(Integer repeat) {
		this.repeat = repeat;
	}

	@JsonIgnore
	public boolean isNotified() {
		return notified;
	}

	@JsonIgnore
	public void setNotified(boolean notified) {
		this.notified = notified;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Long getDue() {
		return due;
	}

	public void setDue(Long due) {
		this.due = due;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getUpdated() {
		return updated;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public Long getExpired() {
		return expired;
	}

	public void setExpired(Long expired) {
		this.expired = expired;
	}
	
	

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Map<String, Object> getOwner_participant() {
		return owner_participant;
	}

	public void setOwner_participant(Map<String, Object> owner_participant) {
		this.owner_participant = owner_participant;
	}
	
	

	public String getAssignedto() {
		return assignedto;
	}

	public void setAssignedto(String assignedto) {
		this.assignedto = assignedto;
	}

	public Map<String, Object> getAssignedto_participant() {
		return assignedto_participant;
	}

	public void setAssignedto_participant(
			Map<String, Object> assignedto_participant) {
		this.assignedto_participant = assignedto_participant;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public int getReminder() {
		return reminder;
	}

	public void setReminder(int reminder) {
		this.reminder = reminder;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
	

	public ConcurrentHashMap<String, Asset> getAssets() {
		return assets;
	}

	public void setAssets(ConcurrentHashMap<String, Asset> assets) {
		this.assets = assets;
	}


	/**
	 * Builds a fresh map of nine fields each call; key, owner, both participant maps, note, assets
	 * and the transient fields are left out, and null due or expired are stored as null values.
	 */
	@JsonIgnore
	public Map<String, Object> getMap(){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", title);
		map.put("due", due);
		map.put("created", created);
		map.put("status", status);
		map.put("updated", updated);
		map.put("expired", expired);
		map.put("assignedto", assignedto);
		map.put("pending", pending);
		map.put("reminder", reminder);
		return map;
	}
	
	/**
	 * Starts from a new getMap() result, so adding assets here never changes a map returned
	 * earlier.
	 */
	@JsonIgnore
	public Map<String, Object> getMapWithLists(){
		Map<String, Object> map = this.getMap();
		map.put("assets", assets);
		return map;
	}
	
	/**
	 * All values are strings, e.g. created 1500 becomes "1500"; due is added only when non-null,
	 * while key, title or owner may be put as null values.
	 */
	@JsonIgnore
	public Map<String, String> getFlurryData() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("key", key);
		map.put("title", title);
		if(due != null){
			map.put("due", Long.toString(due));
		}
		map.put("created",Long.toString(created));
		map.put("owner", owner);
		return map;
	}
	
	/**
	 * Same fields as getFlurryData in a JSONObject; a JSONException is printed and the object
	 * built so far is returned.
	 */
	@JsonIgnore
	public JSONObject getMixpanelData() {
		JSONObject map = new JSONObject();
		try {
			map.put("key", key);
			map.put("title", title);
			if(due != null){
				map.put("due", Long.toString(due));
			}
			map.put("created",Long.toString(created));
			map.put("owner", owner);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}
	
	@JsonIgnore
	public List<JSONObject> getMixpanelDataList(){
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONObject tempObj;
		
		try {
		
			if(editedFieldsMap != null){
				Set<String> keys = editedFieldsMap.keySet();
				for (String s : keys) {
					if(s.equalsIgnoreCase("done")){
						tempObj = new JSONObject().put(Analytics.TODO__EDIT.field.toString(), Analytics.TODO_FIELDS.done.toString());
						list.add(tempObj);
					} else if(s.equalsIgnoreCase("favourite")){
						tempObj = new JSONObject().put(Analytics.TODO__EDIT.field.toString(), Analytics.TODO_FIELDS.favourite.toString());
						list.add(tempObj);
					}  else if(s.equalsIgnoreCase("title")){
						tempObj = new JSONObject().put(Analytics.TODO__EDIT.field.toString(), Analytics.TODO_FIELDS.title.toString());
						list.add(tempObj);
					} else if(s.equalsIgnoreCase("due")){
						tempObj = new JSONObject().put(Analytics.TODO__EDIT.field.toString(), Analytics.TODO_FIELDS.dueDate.toString());
						list.add(tempObj);
					} else if(s.equalsIgnoreCase("assignedto_participant")){
						tempObj = new JSONObject().put(Analytics.TODO__EDIT.field.toString(), Analytics.TODO_FIELDS.assignee.toString());
						list.add(tempObj);
					} else if(s.equalsIgnoreCase("reminder")){
						tempObj = new JSONObject().put(Analytics.TODO__EDIT.field.toString(), Analytics.TODO_FIELDS.reminder.toString());
						list.add(tempObj);
					} else if(s.equalsIgnoreCase("note")){
						tempObj = new JSONObject().put(Analytics.TODO__EDIT.field.toString(), Analytics.TODO_FIELDS.notes.toString());
						list.add(tempObj);
					}  
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	
	/**
	 * One "name:value" pair per line with no trailing newline after reminder; key, note, assets,
	 * favourite and notified are not printed.
	 */
	@JsonIgnore
	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("title:").append(title).append("\n");
		strBuilder.append("due:").append(due).append("\n");
		strBuilder.append("created:").append(created).append("\n");
		strBuilder.append("status:").append(status).append("\n");
		strBuilder.append("updated:").append(updated).append("\n");
		strBuilder.append("expired:").append(expired).append("\n");
		strBuilder.append("owner:").append(owner).append("\n");
		strBuilder.append("owner-participant:").append(printMap(owner_participant)).append("\n");
		strBuilder.append("assignedto:").append(assignedto).append("\n");
		strBuilder.append("assignedto-participant:").append(printMap(assignedto_participant)).append("\n");
		strBuilder.append("pending:").append(pending).append("\n");
		strBuilder.append("repeat:").append(this.repeat).append("\n");
		strBuilder.append("reminder:").append(reminder);
		return strBuilder.toString();
	}

	/**
	 * A null map prints "[]"; every entry, the last included, is followed by ", ", so {a=1} prints
	 * "[a:1, ]".
	 */
	@JsonIgnore
	private String printMap(Map<String, Object> map) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("[");
		if(map != null){
			for(Map.Entry<String, Object> entry : map.entrySet()){
				String key = entry.getKey();
				Object value = entry.getValue();
				strBuilder.append(key).append(":").append(value.toString()).append(", ");
			}
		}
		strBuilder.append("]");
		return strBuilder.toString();
	}

	/**
	 * Keeps the old key.
	 */
	@JsonIgnore
	public static Todo copy(Todo old) {
		return copy(old, null, false);
	}
	
	/**
	 * A null key keeps the old key; a non-null one replaces it.
	 */
	@JsonIgnore
	public static Todo copy(Todo old, String key){
		return copy(old, key, false);
	}
	
	/**
	 * Shallow copy: strings, boxed values and the assets and participant maps are shared by
	 * reference with old, while deleted and the edited-fields map stay at their defaults.
	 */
	@JsonIgnore
	public static Todo copy(Todo old, String key, boolean transId){
		Todo newTodo = new Todo();
		
		newTodo.setDue(old.getDue());
		newTodo.setFavourite(old.isFavourite());
		newTodo.setTitle(old.getTitle());
		
		// A supplied key wins over the old one, which lets a copy be stored under a new key.
		if(key != null){
			newTodo.setKey(key);
		} else {
			newTodo.setKey(old.getKey());
		}
		
		newTodo.setAssets(old.getAssets());
		newTodo.setAssignedto(old.getAssignedto());
		newTodo.setAssignedto_participant(old.getAssignedto_participant());
		newTodo.setCreated(old.getCreated());
		newTodo.setUpdated(old.getUpdated());
		newTodo.setNote(old.getNote());
		newTodo.setExpired(old.getExpired());
		newTodo.setStatus(old.getStatus());
		newTodo.setRepeat(old.getRepeat());
		newTodo.setReminder(old.getReminder());
		newTodo.setPending(old.isPending());
		newTodo.setOwner(old.getOwner());
		newTodo.setOwner_participant(old.getOwner_participant());
		newTodo.setNotified(old.isNotified());
		
		return newTodo;
	}
	
	public static Todo from(Meeting meeting, Map<String, Object> ownerParticipant){
		return from(meeting, meeting.getKey(), ownerParticipant);
	}
	
	/**
	 * Maps the meeting's title, start, description, assets, owner and end onto title, due, note,
	 * assets, owner and expired. Status is set to NOT_STARTED, while updated stays 0 and the
	 * assignee fields stay unset.
	 */
	public static Todo from(Meeting meeting, String key, Map<String, Object> ownerParticipant){
		Todo todo = new Todo();
		
		todo.setKey(key);
		
		// Read once and used only for created.
		long time = System.currentTimeMillis();
		
		todo.setTitle(meeting.getTitle());
		todo.setDue(meeting.getStart()); //Converting due to meeting.start time
		todo.setNote(meeting.getDescription());
		todo.setAssets(meeting.getAssets());
		todo.setOwner(meeting.getOwner());
		todo.setOwner_participant(ownerParticipant);
		todo.setStatus(NOT_STARTED);
		todo.setCreated(time);
		todo.setExpired(meeting.getEnd()); //Converting expired to meeting.end time
		
		return todo;
	}

}
