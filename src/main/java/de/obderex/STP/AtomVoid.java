/*
 * Single shared void atom standing for the absent result of a value-less function. Unlike the
 * other atoms it cannot be evaluated: evaluate always throws an STP error, though it still prints
 * as void.
 */
package de.obderex.STP;

public class AtomVoid implements Atom {
	public static AtomVoid VOID = new AtomVoid();

	private AtomVoid() {
	}

	@Override
	public boolean equals(Object other) {
		return other == VOID;
	}

	@Override
	public String getType() {
		return "Void";
	}

	@Override
	public Expression evaluate(Context c) throws STPErrorException {
		throw new STPErrorException(
				"STP-Error at 'void', 'Missing-Value', 'A value from a value-less function was expected', 'void'");
	}

	@Override
	public String getValueString() {
		return "void";
	}

	@Override
	public String getCodeString() {
		return getValueString();
	}

	@Override
	public String toString() {
		return getValueString();
	}
}
