/*
 * Interns string atoms by content in a shared set. from returns the registered atom with equal
 * text or registers a new one, so repeated literals share an instance. Equality also accepts a
 * plain Java String with the same text. getCodeString wraps the text in double quotes for source
 * output.
 */
package de.obderex.STP;

import java.util.HashSet;
import java.util.Set;

public class AtomString implements Atom {
	static Set<AtomString> strings = new HashSet<>();

	private String value;

	public String getValue() {
		return value;
	}

	private AtomString(String other) {
		this.value = other;
		if (this.value == null) {
			this.value = "";
		}
	}

	public static AtomString from(String val) {
		for (AtomString stringAtom : strings) {
			if (stringAtom.value.equals(val)) {
				return stringAtom;
			}
		}
		AtomString newString = new AtomString(val);
		strings.add(newString);
		return newString;
	}

	public String asJavaString() {
		return value;
	}

	@Override
	public int hashCode() {
		int prime = 11;
		int result = 1;
		result = prime * result + ((value == null) ?
				0 :
				value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof AtomString) {
			if (value.equals(((AtomString) other).value)) {
				return true;
			}
		}
		// Lets a raw Java String with the same text compare equal to this atom.
		if (value.equals(other)) {
			return true;
		}
		return false;
	}

	@Override
	public String getType() {
		return "String";
	}

	@Override
	public String getValueString() {
		return value;
	}

	@Override
	public String getCodeString() {
		return '"' + value + '"';
	}

	@Override
	public String toString() {
		return getValueString();
	}
}
