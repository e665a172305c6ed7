/*
 * Integer held in a long for values outside int range, with a fixed denominator of one.
 * getNumerator and the narrow conversions truncate by cast, so only getNumeratorL and longValue
 * keep the full value.
 */
package de.obderex.STP;

public class AtomRationalLong extends AtomRational {
	private long numerator = 1;

	@Override
	public int getNumerator() {
		return (int) numerator;
	}

	@Override
	public int getDenominator() {
		return 1;
	}

	@Override
	public long getNumeratorL() {
		return numerator;
	}

	private AtomRationalLong(long num) {
		this.numerator = num;
	}

	/**
	 * Copy constructor used by AtomRational.createRational.
	 */
	public AtomRationalLong(AtomRationalLong o) {
		this.numerator = o.numerator;
	}

	public static AtomRationalLong create(long num) {
		return new AtomRationalLong(num);
	}

	@Override
	public byte byteValue() {
		return (byte) numerator;
	}

	@Override
	public short shortValue() {
		return (short) numerator;
	}

	@Override
	public int intValue() {
		return (int) numerator;
	}

	@Override
	public long longValue() {
		return numerator;
	}

	@Override
	public float floatValue() {
		return numerator;
	}

	@Override
	public double doubleValue() {
		return numerator;
	}
}
