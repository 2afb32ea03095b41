package com.adventnet.la.util.nf;

/** One condition of a criteria: the attribute compared by op (an Op code) with value. */
public class AttributeConstraint {

	public int op;
	public AttributeValue value;

	public AttributeConstraint(int op, AttributeValue value) {
		this.op = op;
		this.value = value;
	}
}
