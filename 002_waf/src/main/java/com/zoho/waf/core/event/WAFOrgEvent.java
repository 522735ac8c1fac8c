/*
 * Holds the common fields of an event: name, type, host address, creation time, and an optional
 * score, severity and attack label. An event is built from a DataFormat, from a JSONObject, or
 * from just a type and a name. getData writes the fields back under the EventField keys, which are
 * the same keys the DataFormat constructor reads. A score of -1 and a null severity or attack are
 * treated as unset and left out of the output. Subclasses fill the attack label through
 * resolveAttackType.
 */
package com.zoho.waf.core.event;

import com.zoho.waf.core.event.EventConstant.EventField;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import org.json.JSONObject;

public abstract class WAFOrgEvent {

	/**
	 * Severity is stored and read by ordinal (LOW 0, MEDIUM 1, HIGH 2), so reordering or inserting
	 * constants changes how stored events decode.
	 */
	public static enum SEVERITY_TYPE {
		LOW, MEDIUM, HIGH
	}
	private String name;
	private String type;
	private long createdTime;
	private String hostIPAddress; 
	private String attack;
	/**
	 * -1 marks an unset score, which getData then omits.
	 */
	private int score;
	private SEVERITY_TYPE severity;

	public WAFOrgEvent(DataFormat representationObject) {
		this.name = representationObject.getString(EventField.NAME.getName());
		this.type = representationObject.getString(EventField.TYPE.getName());
		this.hostIPAddress = representationObject.getString(EventField.HOST_IP_ADDRESS.getName());
		Object score = representationObject.get(EventField.SCORE.getName());
		// A missing score becomes the -1 marker; a present value must be an Integer for the cast
		// to succeed.
		this.score = score != null ? (int) score : -1;
		Object severity = representationObject.get(EventField.SEVERITY.getName());
		// Severity may arrive as an Integer ordinal or as its string form, so 2 and "2" both give
		// HIGH; any index outside 0..2 throws ArrayIndexOutOfBoundsException.
		if (severity != null) {
			this.severity = SEVERITY_TYPE.values()[severity instanceof Integer
					? (int) severity
					: Integer.parseInt((String) severity)];
		}
		// Created time must be present, because unboxing a null through the long cast throws
		// NullPointerException.
		this.createdTime = (long) representationObject.get(EventField.CREATED_TIME.getName());
	}

	/**
	 * Other fields keep Java defaults: score is 0 rather than -1, so getData writes it unless
	 * setScore(-1) is called, and created time stays 0 until setCreatedTime.
	 */
	public WAFOrgEvent(String type, String name) {
		this.name = name;
		this.type = type;
	}

	/**
	 * getInt and getLong throw when their key is absent; severity and attack are not read here and
	 * stay null.
	 */
	public WAFOrgEvent(JSONObject orgEventObj) {
		this.name = orgEventObj.getString(EventField.NAME.getName());
		this.type = orgEventObj.getString(EventField.TYPE.getName());
		this.hostIPAddress = orgEventObj.getString(EventField.HOST_IP_ADDRESS.getName());
		this.score = orgEventObj.getInt(EventField.SCORE.getName());
		this.createdTime = orgEventObj.getLong(EventField.CREATED_TIME.getName());
	}

	public final String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getScore() {
		return this.score;
	}

	public void setSeverity(SEVERITY_TYPE severity) {
		this.severity = severity;
	}

	public SEVERITY_TYPE getSeverity() {
		return this.severity;
	}

	public long getCreatedTime() {
		return this.createdTime;
	}

	public String getHostIPAddress() {
		return this.hostIPAddress;
	}

	public void setHostIPAddress(String hostIPAddress) {
		this.hostIPAddress = hostIPAddress;
	}

	/**
	 * Stamps the current wall-clock time in milliseconds; no setter takes an explicit time.
	 */
	public void setCreatedTime() {
		this.createdTime = System.currentTimeMillis();
	}

	public String getAttack() {
		return this.attack;
	}

	public void setAttack(String attack) {
		this.attack = attack;
	}

	public abstract void resolveAttackType();

	/**
	 * Fills a new instance from the given factory; severity is written as its ordinal so the
	 * DataFormat constructor can index it back.
	 */
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put(EventField.NAME.getName(), this.getName());
		data.put(EventField.TYPE.getName(), this.getType());
		data.put(EventField.CREATED_TIME.getName(), this.getCreatedTime());
		data.put(EventField.HOST_IP_ADDRESS.getName(), this.hostIPAddress);
		if (this.getScore() != -1) {
			data.put(EventField.SCORE.getName(), this.getScore());
		}
		if (this.getSeverity() != null) {
			data.put(EventField.SEVERITY.getName(), this.getSeverity().ordinal());
		}
		if (this.attack != null) {
			data.put(EventField.ATTACK.getName(), this.attack);
		}
		return data;
	}

}
