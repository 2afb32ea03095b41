package com.adventnet.la.util.nf;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/** Tests a notification against the constraints of one criteria. */
public class Evaluator {

	/**
	 * Each constraint tests the notification's attribute of its name by its Op: numbers and times
	 * by value, text ignoring case; a missing attribute fails. All constraints must hold when the
	 * criteria matches all, else one; a criteria without constraints matches.
	 */
	public static boolean apply(NFCriteria criteria, Notification n) {
		boolean any = false;
		boolean none = true;
		for (Iterator i = criteria.constraints.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			AttributeValue attribute = n.getAttribute((String) entry.getKey());
			for (Iterator c = ((Iterable) entry.getValue()).iterator(); c.hasNext();) {
				none = false;
				boolean result = attribute != null && test(attribute, (AttributeConstraint) c.next());
				if (criteria.matchAll() && !result) {
					return false;
				}
				any = any || result;
			}
		}
		return none || criteria.matchAll() || any;
	}

	private static boolean test(AttributeValue attribute, AttributeConstraint constraint) {
		String text = attribute.stringValue().toLowerCase();
		String wanted = constraint.value.stringValue().toLowerCase();
		switch (constraint.op) {
			case Op.EQUAL:
			case Op.IS:
				return compare(attribute, constraint.value) == 0;
			case Op.NOT_EQUAL:
			case Op.IS_NOT:
				return compare(attribute, constraint.value) != 0;
			case Op.GREATER:
				return compare(attribute, constraint.value) > 0;
			case Op.LESS:
				return compare(attribute, constraint.value) < 0;
			case Op.LESS_EQUAL:
				return compare(attribute, constraint.value) <= 0;
			case Op.GREATER_EQUAL:
				return compare(attribute, constraint.value) >= 0;
			case Op.STARTS_WITH:
				return text.startsWith(wanted);
			case Op.ENDS_WITH:
				return text.endsWith(wanted);
			case Op.CONTAINS:
				return text.contains(wanted);
			case Op.NOT_CONTAINS:
				return !text.contains(wanted);
			default:
				return false;
		}
	}

	/** Numbers as numbers when both read as one, times as times, else text ignoring case. */
	private static int compare(AttributeValue attribute, AttributeValue value) {
		Object a = attribute.getValue();
		Object b = value.getValue();
		if (a instanceof Number || b instanceof Number) {
			try {
				return Double.compare(Double.parseDouble(attribute.stringValue().trim()),
						Double.parseDouble(value.stringValue().trim()));
			} catch (NumberFormatException notNumbers) {
				// compared as text below
			}
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		return attribute.stringValue().compareToIgnoreCase(value.stringValue());
	}
}
