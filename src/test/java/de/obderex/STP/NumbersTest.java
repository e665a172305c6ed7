/*
 * Checks exact rational arithmetic, rounding, math functions and bit operations by comparing their
 * printed results.
 */
package de.obderex.STP;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class NumbersTest extends StpTest {
	@Test
	void rationalArithmetic() {
		assertValue("5/6", "(+ 1/2 1/3)");
		assertValue("2", "(* 2/3 3)");
		assertValue("5", "(- 10 4 1)");
		assertValue("1/3", "(/ 2 6)");
		assertValue("1024", "(power 2 10)");
		// mod takes the sign of the dividend: -7 = 3·(-2) + (-1).
		assertValue("-1", "(mod -7 3)");
		assertValue("2147483648", "(+ (max-int) 1)");
		assertValue("(3 2)", "(list (numerator 6/4) (denominator 6/4))");
		assertValue("0.25", "(decimal 1/4)");
		assertValue("0.3333333333333333", "(decimal 1/3)");
		// 65537·65536 exceeds the int range, yet the product still reduces exactly to 1, and
		// 2/65536 reduces to 1/32768.
		assertValue("(1/32768 1)", "(list (+ 1/65536 1/65536) (* 65537/65536 65536/65537))");
		assertValue("(1/2 1/3)", "(list (Rational \"0.5\") (Rational 1 3))");
		assertValue("(9223372036854775807 -9223372036854775808 -2147483648)", "(list (max-num) (min-num) (min-int))");
	}

	@Test
	void roundingAndExtremes() {
		// round sends 5/2 up to 3, and floor takes -1/2 down to -1 rather than toward zero.
		assertValue("(3 3 -1 1 3 5 1)",
				"(list (truncate 7/2) (round 5/2) (floor -1/2) (ceiling 1/2) (abs -3) (max 1 5 3) (min 4 1 2))");
		assertValue("-5/2", "-2.5");
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertValue("1000000000000", "(power 10 12)"));
	}

	@Test
	void arithmeticErrors() {
		assertError("Division-By-Zero", "(/ 1 0)");
		assertError("Division-By-Zero", "(mod 5 0)");
		assertError("Invalid-Type", "(+ 1 \"a\")");
		assertError("Invalid-Type", "(mod 1/2 2)");
		assertError("Invalid-Parameter-List-Length", "(truncate)");
		assertError("Invalid-Number-Format", "(Rational 1 0)");
	}

	@Test
	void trigonometryAndLogarithms() {
		assertValue("(0 1 0 0 0 0)", "(list (sin 0) (cos 0) (tan 0) (asin 0) (acos 1) (atan 0))");
		assertValue("(3 2)", "(list (log 2 8) (log 100))");
		assertError("Invalid-Number-Format", "(asin 2)");
		assertError("Invalid-Number-Format", "(log -1)");
		assertError("Invalid-Type", "(sin \"a\")");
	}

	@Test
	void bitOperations() {
		// With 5 = 101 and 3 = 011, nor is the complement of 111, giving -8, and eqv is the
		// complement of 110, giving -7.
		assertValue("(8 14 6 -8 -7)", "(list (bitand 12 10) (bitior 12 10) (bitxor 12 10) (bitnor 5 3) (biteqv 5 3))");
		// bitash of -8 by -1 keeps the sign and gives -4, while bitlsh shifts in a zero bit across
		// 64 bits.
		assertValue("(8 -4 9223372036854775804)", "(list (bitash 1 3) (bitash -8 -1) (bitlsh -8 -1))");
		// bitcount of a negative number counts zero bits: -8 ends in binary 000 with ones above,
		// giving 3.
		assertValue("(3 3 -1)", "(list (bitcount 7) (bitcount -8) (bitnot 0))");
		assertError("Invalid-Type", "(bitand 1/2 1)");
		assertError("Invalid-Parameter-List-Length", "(bitnot)");
	}
}
