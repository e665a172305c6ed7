/*
 * Fraction with a long numerator and an int denominator. The constructor moves any negative sign
 * onto the numerator, so the denominator stays non-negative, and create refuses a zero
 * denominator. Integer conversions divide with truncation toward zero, e.g. -7 over 2 gives -3,
 * while the floating conversions divide after widening.
 */
package de.obderex.STP;

import java.util.Optional;

public class AtomRationalLongInt extends AtomRational {
	private long numerator = 1;
	private int denominator = 1;

	@Override
	public int getNumerator() {
		// Casts the long numerator to int, so large numerators wrap.
		return (int) numerator;
	}

	@Override
	public int getDenominator() {
		return denominator;
	}

	@Override
	public long getNumeratorL() {
		return numerator;
	}

	public long getDenominatorL() {
		return denominator;
	}

	private AtomRationalLongInt(long n, int d) {
		// For 3 over -4 this stores -3 over 4.
		if (d >= 0) {
			numerator = n;
			denominator = d;
		} else {
			numerator = -n;
			denominator = -d;
		}
	}

	public AtomRationalLongInt(AtomRationalLongInt o) {
		this.numerator = o.numerator;
		this.denominator = o.denominator;
	}

	public static Optional<AtomRationalLongInt> create(long num, int denom) {
		return denom != 0 ? Optional.of(new AtomRationalLongInt(num, denom)) : Optional.empty();
	}

	@Override
	public byte byteValue() {
		return (byte) (numerator / denominator);
	}

	@Override
	public short shortValue() {
		return (short) (numerator / denominator);
	}

	@Override
	public int intValue() {
		return (int) (numerator / denominator);
	}

	@Override
	public long longValue() {
		return numerator / denominator;
	}

	@Override
	public float floatValue() {
		return (float) numerator / denominator;
	}

	@Override
	public double doubleValue() {
		return (double) numerator / denominator;
	}
}
