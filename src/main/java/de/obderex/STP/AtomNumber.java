/*
 * Abstract numeric atom that is also a Java Number. It declares conversions, sign and zero tests,
 * and arithmetic that folds a collection of operands onto the receiver. Every factory delegates to
 * AtomRational, so all numbers created here are rationals. The float and double factories may be
 * empty when the value has no finite rational form.
 */
package de.obderex.STP;

import java.util.Collection;
import java.util.Optional;

public abstract class AtomNumber extends Number implements Atom {
	public abstract byte byteValue();

	public abstract short shortValue();

	public abstract int intValue();

	public abstract long longValue();

	public abstract float floatValue();

	public abstract double doubleValue();

	public abstract boolean hasIntValue();

	public abstract boolean isZero();

	public abstract boolean isNegative();

	public abstract AtomRational rationalValue();

	public abstract AtomNumber add(Collection<AtomNumber> operands);

	public abstract AtomNumber subtract(Collection<AtomNumber> operands);

	public abstract AtomNumber multiply(Collection<AtomNumber> operands);

	public abstract AtomNumber power(Collection<AtomNumber> operands);

	public abstract Optional<AtomNumber> divide(Collection<AtomNumber> operands);

	public static AtomNumber createNumber(int i) {
		return AtomRational.createRational(i);
	}

	public static AtomNumber createNumber(long l) {
		return AtomRational.createRational(l);
	}

	public static Optional<AtomNumber> createNumber(float f) {
		return Optional.ofNullable(AtomRational.createRational(f).orElse(null));
	}

	public static Optional<AtomNumber> createNumber(double d) {
		return Optional.ofNullable(AtomRational.createRational(d).orElse(null));
	}

	/**
	 * Only rationals are supported; any other subclass throws.
	 */
	public static AtomNumber createNumber(AtomNumber o) {
		if (o instanceof AtomRational) {
			return AtomRational.createRational((AtomRational) o);
		} else {
			throw new RuntimeException("Unknown Number");
		}
	}

	@Override
	public Expression copyDeep() {
		return createNumber(this);
	}
}
