/*
 * Integer held in an int with a fixed denominator of one. Every conversion is the numerator
 * itself, narrowed by a plain cast for byte and short, e.g. 300 gives 44 as a byte.
 */
package de.obderex.STP;

public class AtomRationalInt extends AtomRational {
	private int numerator = 1;

	@Override
	public int getNumerator() {
		return numerator;
	}

	@Override
	public int getDenominator() {
		return 1;
	}

	@Override
	public long getNumeratorL() {
		return numerator;
	}

	private AtomRationalInt(int num) {
		this.numerator = num;
	}

	/**
	 * Copy constructor used by AtomRational.createRational to duplicate this shape.
	 */
	public AtomRationalInt(AtomRationalInt o) {
		this.numerator = o.numerator;
	}

	public static AtomRationalInt create(int num) {
		return new AtomRationalInt(num);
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
		return numerator;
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
