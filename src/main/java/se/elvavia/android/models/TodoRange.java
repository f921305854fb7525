package se.elvavia.android.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import se.elvavia.android.interfaces.FloObject;

public class TodoRange implements FloObject{
	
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

	private String key;
	private long created;
	private long lastmodified;
	private String owner;
	private long first_entry;
	private long ends;
	private int schema;
	private Todo base;
	private Map<String, Object> gen;
	
	public TodoRange(){
		
	}
	
	/**
	 * Stores each argument as given; base and gen are kept by reference, not copied.
	 */
	public TodoRange(String key, long created, long lastmodified,
			String owner, long first_entry, long ends, int schema, Todo base,
			Map<String, Object> gen) {
		this.key = key;
		this.created = created;
		this.lastmodified = lastmodified;
		this.owner = owner;
		this.first_entry = first_entry;
		this.ends = ends;
		this.schema = schema;
		this.base = base;
		this.gen = gen;
	}
	
	@Override
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public long getCreated() {
		return created;
	}
	public void setCreated(long created) {
		this.created = created;
	}
	public long getLastmodified() {
		return lastmodified;
	}
	public void setLastmodified(long lastmodified) {
		this.lastmodified = lastmodified;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public long getFirst_entry() {
		return first_entry;
	}
	public void setFirst_entry(long first_entry) {
		this.first_entry = first_entry;
	}
	public long getEnds() {
		return ends;
	}
	public void setEnds(long ends) {
		this.ends = ends;
	}
	public int getSchema() {
		return schema;
	}
	public void setSchema(int schema) {
		this.schema = schema;
	}
	public Todo getBase() {
		return base;
	}
	public void setBase(Todo base) {
		this.base = base;
	}
	public Map<String, Object> getGen() {
		return gen;
	}
	public void setGen(Map<String, Object> gen) {
		this.gen = gen;
	}

	@Override
	@JsonIgnore
	public String getTitle() {
		return base.getTitle();
	}
	
}
