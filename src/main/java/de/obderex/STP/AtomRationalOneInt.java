/*
 * Unit fraction 1/d stored as just the denominator, whose sign carries the value's sign.
 * getNumerator and getDenominator split it apart, so a stored -2 reads as -1 over 2. Integer
 * conversions go through the float 1/d, which truncates to zero whenever the denominator's
 * magnitude exceeds one.
 */
package de.obderex.STP;

import java.util.Optional;

public class AtomRationalOneInt extends AtomRational {
	private int denominator = 1;

	@Override
	public int getNumerator() {
		return denominator >= 0 ? 1 : -1;
	}

	@Override
	public int getDenominator() {
		return denominator >= 0 ? denominator : -denominator;
	}

	@Override
	public long getNumeratorL() {
		return denominator >= 0 ? 1 : -1;
	}

	private AtomRationalOneInt(int denom) {
		denominator = denom;
	}

	public AtomRationalOneInt(AtomRationalOneInt o) {
		this.denominator = o.denominator;
	}

	/**
	 * A zero denominator yields empty.
	 */
	public static Optional<AtomRationalOneInt> create(int denom) {
		return denom != 0 ? Optional.of(new AtomRationalOneInt(denom)) : Optional.empty();
	}

	@Override
	public byte byteValue() {
		return (byte) (1.0F / denominator);
	}

	@Override
	public short shortValue() {
		return (short) (1.0F / denominator);
	}

	@Override
	public int intValue() {
		return (int) (1.0F / denominator);
	}

	@Override
	public long longValue() {
		return (long) (1.0F / denominator);
	}

	@Override
	public float floatValue() {
		return 1.0F / denominator;
	}

	@Override
	public double doubleValue() {
		return 1.0 / denominator;
	}
}
