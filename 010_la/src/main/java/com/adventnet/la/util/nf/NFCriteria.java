package com.adventnet.la.util.nf;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One criteria of an alert profile (an LACriteria row): constraints on the attributes of a
 * notification, all of which must hold when matchAll is set, else any one.
 */
public class NFCriteria {

	private final String name;
	private final Object id;
	private boolean matchAll = false;

	/** Attribute name to its constraints, in the order they were added. */
	public Map<String, Set<AttributeConstraint>> constraints = new LinkedHashMap<String, Set<AttributeConstraint>>();

	public NFCriteria(String name, Object id) {
		this.name = name;
		this.id = id;
	}

	public String getNFCriteriaName() {
		return name;
	}

	public Object getNFCriteriaId() {
		return id;
	}

	/** null counts as false. */
	public void setMatchAll(Boolean matchAll) {
		this.matchAll = matchAll != null && matchAll.booleanValue();
	}

	public boolean matchAll() {
		return matchAll;
	}

	public void addConstraint(String attribute, int op, String value) {
		add(attribute, op, new AttributeValue(value));
	}

	public void addConstraint(String attribute, int op, boolean value) {
		add(attribute, op, new AttributeValue(value));
	}

	public void addConstraint(String attribute, int op, long value) {
		add(attribute, op, new AttributeValue(value));
	}

	public void addConstraint(String attribute, int op, Date value) {
		add(attribute, op, new AttributeValue(value));
	}

	private void add(String attribute, int op, AttributeValue value) {
		Set<AttributeConstraint> set = constraints.get(attribute);
		if (set == null) {
			set = new LinkedHashSet<AttributeConstraint>();
			constraints.put(attribute, set);
		}
		set.add(new AttributeConstraint(op, value));
	}

	public String toString() {
		return name;
	}
}
