package se.elvavia.android.models;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import se.elvavia.android.R;
import se.elvavia.android.interfaces.FloObject;

public class Message implements FloObject {

    @JsonIgnore
    public static final String TYPE_ASSET_ADDED = "assetadded";
    @JsonIgnore
    public static final String TYPE_ASSET_DELETED = "assetdeleted";
    @JsonIgnore
    public static final String TYPE_TODO_ASSIGNED = "todoassigned";
    @JsonIgnore
    public static final String TYPE_TODO_EXPIRED = "todoexpired";
    @JsonIgnore
    public static final String TYPE_TODO_DELETED = "tododeleted";
    @JsonIgnore
    public static final String TYPE_TODO_CHANGED = "todochanged";
    @JsonIgnore
    public static final String TYPE_TODO_INVITE = "todoinvite";
    @JsonIgnore
    public static final String TYPE_MEETING_INVITE = "meetinginvite";
    @JsonIgnore
    public static final String TYPE_TODO_ACCEPTED = "todoaccepted";
    @JsonIgnore
    public static final String TYPE_TODO_DECLINED = "tododeclined";
    @JsonIgnore
    public static final String TYPE_MEETING_CHANGED = "meetingchanged";

    /**
     * Package-private, so other classes in this package can read and write them directly.
     */
    String key;
    /**
     * Declared as Map, but the constructor and setFrom accept only a HashMap.
     */
    Map<String, Object> from;
    String target;
    /**
     * Primitive, so an unset timestamp reads as 0, not null.
     */
    long timestamp;
    String type;
    String entitytype;
    String assetid;
    String title;

    public Message() {
    }

    public Message(String key, HashMap<String, Object> from, String target, long timestamp, String type, String entitytype, String assetid, String title) {
        this.key = key;
        this.from = from;
        this.target = target;
        this.timestamp = timestamp;
        this.type = type;
        this.entitytype = entitytype;
        this.assetid = assetid;
        this.title = title;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Map<String, Object> getFrom() {
        return from;
    }

    public void setFrom(HashMap<String, Object> from) {
        this.from = from;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntitytype() {
        return entitytype;
    }

    public void setEntitytype(String entitytype) {
        this.entitytype = entitytype;
    }

    public String getAssetid() {
        return assetid;
    }

    public void setAssetid(String assetid) {
        this.assetid = assetid;
    }

    @JsonIgnore
    @Override
    public String getTitle() {
        return title;
    }

    @JsonIgnore
    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessageTypeAsTitle(Context ctx) {
        String string;
        switch (type) {
            case Message.TYPE_ASSET_ADDED:
                string = ctx.getString(R.string.type_asset_added);
                break;
            case Message.TYPE_ASSET_DELETED:
                string = ctx.getString(R.string.type_asset_deleted);
                break;
            case Message.TYPE_TODO_ASSIGNED:
                string = ctx.getString(R.string.type_todo_assigned);
                break;
            case Message.TYPE_TODO_CHANGED:
                string = ctx.getString(R.string.type_todo_changed);
                break;
            case Message.TYPE_TODO_EXPIRED:
                string = ctx.getString(R.string.type_todo_expired);
                break;
            case Message.TYPE_TODO_DELETED:
                string = ctx.getString(R.string.type_todo_deleted);
                break;
            case Message.TYPE_TODO_INVITE:
                string = ctx.getString(R.string.type_todo_invite);
                break;
            case Message.TYPE_MEETING_INVITE:
                string = ctx.getString(R.string.type_meeting_invite);
                break;
            case Message.TYPE_TODO_ACCEPTED:
                string = ctx.getString(R.string.type_todo_accepted);
                break;
            case Message.TYPE_TODO_DECLINED:
                string = ctx.getString(R.string.type_todo_declined);
                break;
            case Message.TYPE_MEETING_CHANGED:
                string = ctx.getString(R.string.type_meeting_changed);
                break;
            default:
                string = ctx.getString(R.string.type_undefined);
                break;
        }
        return string;
    }

    public static String getTypeNode(String type) {
        String string = null;
        if (type.equals(Message.TYPE_TODO_DELETED)) {
            string = "todos";
        } else if (type.equals(Message.TYPE_TODO_ACCEPTED)) {
            string = "todos";
        } else if (type.equals(Message.TYPE_TODO_DECLINED)) {
            string = "todos";
        } else if (type.equals(Message.TYPE_TODO_ASSIGNED)) {
            string = "todos";
        } else if (type.equals(Message.TYPE_TODO_CHANGED)) {
            string = "todos";
        } else if (type.equals(Message.TYPE_TODO_EXPIRED)) {
            string = "todos";
        } else if (type.equals(Message.TYPE_TODO_INVITE)) {
            string = "todos";
        } else if (type.equals(Message.TYPE_MEETING_INVITE)) {
            string = "meetings";
        } else if (type.equals(Message.TYPE_MEETING_CHANGED)) {
            string = "meetings";
        } else if (type.equals("todos")) {
            string = "todos";
        } else if (type.equals("meetings")) {
            string = "meetings";
        }

        return string;
    }
}
