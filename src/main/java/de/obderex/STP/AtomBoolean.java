/*
 * Boolean atoms exist as two shared instances, TRUE and FALSE, so identity equality is enough, and
 * from maps a Java boolean onto them.
 */
package de.obderex.STP;

public class AtomBoolean implements Atom {
	public static AtomBoolean FALSE = new AtomBoolean();
	public static AtomBoolean TRUE = new AtomBoolean();

	private AtomBoolean() {
	}

	public static AtomBoolean from(boolean other) {
		return other ? TRUE : FALSE;
	}

	public boolean getValue() {
		// Any instance other than FALSE counts as true.
		return this != FALSE;
	}

	@Override
	public String getType() {
		return "Boolean";
	}

	@Override
	public int hashCode() {
		return Boolean.hashCode(getValue());
	}

	@Override
	public boolean equals(Object other) {
		return other == this;
	}

	@Override
	public String getValueString() {
		return String.valueOf(getValue());
	}

	@Override
	public String getCodeString() {
		return String.valueOf(getValue());
	}

	@Override
	public String toString() {
		return getValueString();
	}
}
