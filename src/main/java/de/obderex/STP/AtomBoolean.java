package de.obderex.STP;

/**
 * The private constructor leaves only TRUE and FALSE, so equality by identity is enough.
 */
public class AtomBoolean implements Atom {
	public static AtomBoolean FALSE = new AtomBoolean();
	public static AtomBoolean TRUE = new AtomBoolean();

	private AtomBoolean() {
	}

	public static AtomBoolean from(boolean other) {
		return other ? TRUE : FALSE;
	}

	public boolean getValue() {
		return this != FALSE;
	}

	@Override
	public String getType() {
		return "Boolean";
	}

	@Override
	public int hashCode() {
		if (this == FALSE) {
			// These are the same values Boolean.hashCode gives for false and true.
			return 1237;
		} else {
			return 1231;
		}
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getValueString() {
		return new StringBuilder().append(getValue()).toString();
	}

	@Override
	public String getCodeString() {
		return new StringBuilder().append(getValue()).toString();
	}

	@Override
	public String toString() {
		return getValueString();
	}
}
