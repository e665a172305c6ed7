/*
 * Common behaviour for indivisible expressions: atoms copy as themselves, evaluate by looking
 * themselves up in the context, and act as their own operator. The static from turns a source
 * token into a boolean, string, number or identifier atom. It tries each literal form in turn and
 * falls back to an identifier when none of them parses.
 */
package de.obderex.STP;

import java.util.Optional;

public interface Atom extends Expression {

	@Override
	default Expression copyDeep() {
		return this;
	}

	/**
	 * Builds an atom of the same kind: booleans and strings come back as their shared instances,
	 * rationals as new copies, and any other atom yields null.
	 */
	public static Atom copyFrom(Atom other) {
		if (other instanceof AtomBoolean) {
			AtomBoolean otherBool = (AtomBoolean) other;
			return AtomBoolean.from(otherBool.getValue());
		} else if (other instanceof AtomString) {
			AtomString otherString = (AtomString) other;
			return AtomString.from(otherString.getValue());
		} else if (other instanceof AtomRational) {
			AtomRational otherRational = (AtomRational) other;
			return AtomRational.createRational(otherRational);
		}
		return null;
	}

	public static Atom from(String s) {
		if (s.equals("true")) {
			return AtomBoolean.TRUE;
		}
		if (s.equals("false")) {
			return AtomBoolean.FALSE;
		}
		// Needs at least two characters so that a lone quote is not read as a string; both quotes
		// are stripped.
		if (s.length() > 1 && s.endsWith("\"") && s.startsWith("\"")) {
			return AtomString.from(s.substring(1, s.length() - 1));
		}
		// Unparseable literals fall through to an identifier
		if (s.startsWith("0x")) {
			var vals = s.substring(2);
			try {
				int vali = Integer.parseInt(vals, 16);
				return AtomNumber.createNumber(vali);
			} catch (NumberFormatException e) {
			}
		} else if (s.startsWith("0b")) {
			var vals = s.substring(2);
			try {
				int vali = Integer.parseInt(vals, 2);
				return AtomNumber.createNumber(vali);
			} catch (NumberFormatException e) {
			}
		} else if (s.endsWith("o")) {
			var vals = s.substring(0, s.length() - 1);
			try {
				int vali = Integer.parseInt(vals, 8);
				return AtomNumber.createNumber(vali);
			} catch (NumberFormatException e) {
			}
		} else if (s.endsWith("f")) {
			var vals = s.substring(0, s.length() - 1);
			try {
				float vald = Float.parseFloat(vals);
				var num = AtomNumber.createNumber(vald).orElse(null);
				return num != null ? num : AtomVoid.VOID;
			} catch (NumberFormatException e) {
			}
		} else if (s.endsWith("i")) {
			var vals = s.substring(0, s.length() - 1);
			try {
				int vali = Integer.parseInt(vals);
				return AtomNumber.createNumber(vali);
			} catch (NumberFormatException e) {
			}
		} else {
			try {
				int vali = Integer.parseInt(s);
				return AtomNumber.createNumber(vali);
			} catch (NumberFormatException e) {
				// Decimal tokens that are not integers, such as 2.5, become approximated
				// rationals; tokens failing both parses end as identifiers.
				try {
					float valf = Float.parseFloat(s);
					var num = AtomNumber.createNumber(valf).orElse(null);
					return num != null ? num : AtomVoid.VOID;
				} catch (NumberFormatException e1) {
				}
			}
		}
		return AtomIdentifier.from(s);
	}

	@Override
	default Expression evaluate(Context context) throws STPErrorException {
		// A binding in the context replaces the atom; an unbound atom evaluates to itself.
		Optional<Expression> binding = context.getPropertyValue(this, context);
		return binding.isPresent() ? binding.get() : this;
	}

	@Override
	default Expression getOperator() {
		return this;
	}
}
