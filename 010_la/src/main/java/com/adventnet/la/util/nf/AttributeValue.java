package com.adventnet.la.util.nf;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One attribute of a notification, or the value of a criteria constraint: text, bytes, a number,
 * a flag or a time.
 */
public class AttributeValue implements Serializable {

	private final Object value;

	public AttributeValue(String value) {
		this.value = value;
	}

	public AttributeValue(byte[] value) {
		this.value = value == null ? null : value.clone();
	}

	public AttributeValue(long value) {
		this.value = Long.valueOf(value);
	}

	public AttributeValue(double value) {
		this.value = Double.valueOf(value);
	}

	public AttributeValue(boolean value) {
		this.value = Boolean.valueOf(value);
	}

	public AttributeValue(Date value) {
		this.value = value == null ? null : new Date(value.getTime());
	}

	public AttributeValue(AttributeValue other) {
		this(other.value);
	}

	private AttributeValue(Object value) {
		this.value = value instanceof byte[] ? ((byte[]) value).clone()
				: value instanceof Date ? new Date(((Date) value).getTime()) : value;
	}

	/** The value as stored: String, byte[], Long, Double, Boolean or Date. */
	Object getValue() {
		return value;
	}

	/** Times read "yyyy-MM-dd HH:mm:ss"; bytes are read as text; null gives "". */
	public String stringValue() {
		if (value == null) {
			return "";
		}
		if (value instanceof byte[]) {
			return new String((byte[]) value);
		}
		if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		return value.toString();
	}

	public String toString() {
		return stringValue();
	}
}
