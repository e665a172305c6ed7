/*
 * Exact fractions held in five concrete shapes: plain int, plain long, 1/d, int/int and long/int.
 * Factories reduce by the greatest common divisor and handle a value of one and a numerator of one
 * specially. A zero denominator gives an empty Optional. Arithmetic cross-multiplies through
 * getNumeratorL and getDenominator and feeds the result back through the long factory. power goes
 * through doubles and the approximation search.
 */
package de.obderex.STP;

import java.util.Collection;
import java.util.Optional;

public abstract class AtomRational extends AtomNumber {
	/**
	 * Euclid's algorithm. With Java's remainder the result can be negative, e.g. gcd(-2, 4) is -2,
	 * so dividing by it may flip both signs.
	 */
	private static int gcd(int a, int b) {
		return b == 0 ?
				a :
				gcd(b, a % b);
	}

	private static long gcd(long a, long b) {
		return b == 0 ?
				a :
				gcd(b, a % b);
	}

	public boolean hasLongNumerator() {
		return this instanceof AtomRationalLongInt;
	}

	public boolean isInteger() {
		return getDenominator() == 1;
	}

	@Override
	public boolean isZero() {
		return getNumeratorL() == 0;
	}

	@Override
	public boolean isNegative() {
		return getNumeratorL() < 0;
	}

	@Override
	public boolean hasIntValue() {
		return getDenominator() == 1;
	}

	public abstract int getNumerator();

	public abstract int getDenominator();

	public abstract long getNumeratorL();

	/**
	 * Builds 1/i; this is empty when i is zero.
	 */
	public static Optional<AtomRational> createReciprocal(int i) {
		return Optional.ofNullable(AtomRationalOneInt.create(i).orElse(null));
	}

	public static AtomRational createRational(int i) {
		return AtomRationalInt.create(i);
	}

	/**
	 * Values within int range use the int shape, larger ones the long shape.
	 */
	public static AtomRational createRational(long i) {
		if (i <= Integer.MAX_VALUE && i >= Integer.MIN_VALUE) {
			return AtomRationalInt.create((int) i);
		} else {
			return AtomRationalLong.create(i);
		}
	}

	/**
	 * Copies through the concrete type's copy constructor, so the copy keeps its shape; a subtype
	 * not listed here throws.
	 */
	public static AtomRational createRational(AtomRational rational) {
		if (rational instanceof AtomRationalInt) {
			return new AtomRationalInt((AtomRationalInt) rational);
		} else if (rational instanceof AtomRationalIntInt) {
			return new AtomRationalIntInt((AtomRationalIntInt) rational);
		} else if (rational instanceof AtomRationalLong) {
			return new AtomRationalLong((AtomRationalLong) rational);
		} else if (rational instanceof AtomRationalLongInt) {
			return new AtomRationalLongInt((AtomRationalLongInt) rational);
		} else if (rational instanceof AtomRationalOneInt) {
			return new AtomRationalOneInt((AtomRationalOneInt) rational);
		} else {
			throw new RuntimeException("Unregistered AtomRational-Subtype");
		}
	}

	/**
	 * Parses a/b with int parts, e.g. 6/4 gives 3/2; any other form, a bad part or a zero
	 * denominator yields empty.
	 */
	public static Optional<AtomRational> createRational(String source) {
		String[] parts = source.split("/");
		if (parts.length == 2) {
			int num;
			int denom;
			try {
				num = Integer.parseInt(parts[0]);
				denom = Integer.parseInt(parts[1]);
			} catch (NumberFormatException e) {
				return Optional.empty();
			}
			return createRational(num, denom);
		} else {
			return Optional.empty();
		}
	}

	/**
	 * After reduction, a value of one becomes the int 1 and a numerator of one becomes a
	 * reciprocal. Everything else, integers included, becomes long over int, e.g. 4/2 becomes 2
	 * over 1.
	 */
	public static Optional<AtomRational> createRational(long numerator, long denominator) {
		if (denominator == 0) {
			return Optional.empty();
		}
		long divisor = gcd(numerator, denominator);
		numerator /= divisor;
		denominator /= divisor;

		if (numerator == denominator) {
			return Optional.of(createRational(numerator));
		}
		if (numerator == 1) {
			return createReciprocal((int) denominator);
		}
		return Optional.ofNullable(AtomRationalLongInt.create(numerator, (int) denominator).orElse(null));
	}

	/**
	 * Same steps as the long version, but the general case uses the int-over-int shape.
	 */
	public static Optional<AtomRational> createRational(int numerator, int denominator) {
		if (denominator == 0) {
			return Optional.empty();
		}
		int divisor = gcd(numerator, denominator);
		numerator /= divisor;
		denominator /= divisor;

		if (numerator == denominator) {
			return Optional.of(createRational(numerator));
		}
		if (numerator == 1) {
			return createReciprocal(denominator);
		}
		return Optional.ofNullable(AtomRationalIntInt.create(numerator, denominator).orElse(null));
	}

	public static Optional<AtomRational> createRational(double ivalue) {
		// Inaccurate: approximates the value to within 1e-6
		if (!Double.isFinite(ivalue)) {
			return Optional.empty();
		}
		// The search below only climbs towards a positive target, so a negative one is mirrored.
		if (ivalue < 0) {
			// For -0.5 the search gives 1/2. Then -1 over 2 reduces through a divisor of -1 to 1
			// over -2, a reciprocal that reads as -1/2.
			AtomRational positive = createRational(-ivalue).orElseThrow();
			return createRational(-positive.getNumeratorL(), positive.getDenominator());
		}
		// Starts at 1/1. While below the target the numerator grows, by one or at once to the
		// floor of denominator times target; once above, the numerator is rounded against the old
		// denominator, which then grows. For 0.5: round(1 * 0.5) = 1 over 2.
		long numerator = 1;
		long denominator = 1;
		double rvalue = 1;
		// Stops within 1e-6 of the target; for 0.25 the pairs run 1/1, 0/2, 1/2, 1/3, 1/4.
		while (Math.abs(rvalue - ivalue) > 0.000001) {
			if (rvalue < ivalue) {
				numerator = Math.max(numerator + 1, (long) (denominator * ivalue));
			} else {
				numerator = Math.round(denominator++ * ivalue);
			}
			rvalue = (double) numerator / denominator;
		}
		return createRational(numerator, denominator);
	}

	@Override
	public String getType() {
		return "Rational";
	}

	@Override
	public AtomRational rationalValue() {
		return this;
	}

	/**
	 * Hash and equality use only the long numerator and the denominator, so the same value in
	 * different shapes matches, e.g. the int 2 and 2 over 1.
	 */
	@Override
	public int hashCode() {
		final int prime = 5;
		int result = 1;
		result = prime * result + Long.hashCode(getNumeratorL());
		result = 7 * result + Integer.hashCode(getDenominator());
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof AtomRational) {
			AtomRational o = (AtomRational) other;
			return o.getDenominator() == getDenominator() && o.getNumeratorL() == getNumeratorL();
		}
		return false;
	}

	public static AtomRational add(AtomRational a, AtomRational b) {
		// Brings both terms over the product of the denominators, e.g. 1/2 + 1/3 gives 5 over 6;
		// createRational then reduces the result.
		long newdenom = (long) a.getDenominator() * b.getDenominator();
		long newnum = (a.getNumeratorL() * (newdenom / a.getDenominator()) + b.getNumeratorL() * (newdenom / b
				.getDenominator()));
		return createRational(newnum, newdenom).orElseThrow();
	}

	public static AtomRational subtract(AtomRational a, AtomRational b) {
		long newdenom = (long) a.getDenominator() * b.getDenominator();
		long newnum = (a.getNumeratorL() * (newdenom / a.getDenominator()) - b.getNumeratorL() * (newdenom / b
				.getDenominator()));
		return createRational(newnum, newdenom).orElseThrow();
	}

	public static AtomRational multiply(AtomRational a, AtomRational b) {
		long newdenom = (long) a.getDenominator() * b.getDenominator();
		long newnum = a.getNumeratorL() * b.getNumeratorL();
		return createRational(newnum, newdenom).orElseThrow();
	}

	public static Optional<AtomRational> divide(AtomRational a, AtomRational b) {
		// Multiplies by the reciprocal; a zero divisor makes the new denominator zero and the
		// result empty.
		long newdenom = a.getDenominator() * b.getNumeratorL();
		long newnum = a.getNumeratorL() * b.getDenominator();
		return createRational(newnum, newdenom);
	}

	public static AtomRational power(AtomRational base, AtomRational exponent) {
		// Computed in doubles and approximated back into a fraction, so the result is inexact. A
		// non-finite power, such as 0 to a negative exponent, throws NoSuchElementException.
		return createRational(Math.pow(base.doubleValue(), exponent.doubleValue())).orElseThrow();
	}

	@Override
	public AtomNumber add(Collection<AtomNumber> operands) {
		// Each fold starts from a copy of the receiver and applies the operands left to right;
		// with no operands the copy is returned.
		AtomRational c = createRational(this);
		for (AtomNumber n : operands) {
			c = add(c, n.rationalValue());
		}
		return c;
	}

	@Override
	public AtomNumber subtract(Collection<AtomNumber> operands) {
		AtomRational c = createRational(this);
		for (AtomNumber n : operands) {
			c = subtract(c, n.rationalValue());
		}
		return c;
	}

	@Override
	public AtomNumber multiply(Collection<AtomNumber> operands) {
		AtomRational c = createRational(this);
		for (AtomNumber n : operands) {
			c = multiply(c, n.rationalValue());
		}
		return c;
	}

	@Override
	public Optional<AtomNumber> divide(Collection<AtomNumber> operands) {
		// Once a step divides by zero the Optional is empty; the next iteration returns early, and
		// a zero last operand also ends empty.
		Optional<AtomRational> c = Optional.of(createRational(this));
		for (AtomNumber n : operands) {
			if (c.isPresent()) {
				c = divide(c.get(), n.rationalValue());
			} else {
				return Optional.empty();
			}
		}
		return Optional.ofNullable(c.orElse(null));
	}

	@Override
	public AtomNumber power(Collection<AtomNumber> operands) {
		AtomRational c = createRational(this);
		for (AtomNumber n : operands) {
			c = power(c, n.rationalValue());
		}
		return c;
	}

	@Override
	public String getValueString() {
		if (getDenominator() == 1) {
			return String.valueOf(getNumeratorL());
		} else {
			return getNumeratorL() + "/" + getDenominator();
		}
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
