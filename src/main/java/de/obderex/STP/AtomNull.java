/*
 * Single shared null atom; it equals only that instance and prints as null both as a value and as
 * source code.
 */
package de.obderex.STP;

public class AtomNull implements Atom {
	public static AtomNull NULL = new AtomNull();

	private AtomNull() {
	}

	@Override
	public boolean equals(Object other) {
		return other == NULL;
	}

	@Override
	public String getType() {
		return "Null";
	}

	@Override
	public String getValueString() {
		return "null";
	}

	@Override
	public String getCodeString() {
		return "null";
	}

	@Override
	public String toString() {
		return getValueString();
	}
}
