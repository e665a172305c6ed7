/*
 * Interns identifier atoms by name. from scans the shared set for an atom with the same text and
 * creates and registers one only when none exists, so repeated names share one instance. Equality
 * and hashing use the text, so lookups still match by name.
 */
package de.obderex.STP;

import java.util.HashSet;
import java.util.Set;

public class AtomIdentifier implements Atom {
	static Set<AtomIdentifier> identifiers = new HashSet<>();

	private String value;

	public String getValue() {
		return value;
	}

	private AtomIdentifier(String other) {
		this.value = other;
		if (this.value == null) {
			this.value = "";
		}
	}

	public static AtomIdentifier from(String val) {
		// Linear scan over every registered identifier. A null name never matches, so a new atom
		// with empty text is made.
		for (AtomIdentifier stpAtomIdentifier : identifiers) {
			if (stpAtomIdentifier.value.equals(val)) {
				return stpAtomIdentifier;
			}
		}
		AtomIdentifier newid = new AtomIdentifier(val);
		identifiers.add(newid);
		return newid;
	}

	@Override
	public int hashCode() {
		int prime = 3;
		int result = 1;
		result = prime * result + value.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof AtomIdentifier) {
			AtomIdentifier otherI = (AtomIdentifier) other;
			return otherI.value.equals(this.value);
		}
		return false;
	}

	@Override
	public String getType() {
		return "Identifier";
	}

	@Override
	public String getValueString() {
		return value;
	}

	@Override
	public String getCodeString() {
		return value;
	}

	@Override
	public String toString() {
		return getValueString();
	}
}
