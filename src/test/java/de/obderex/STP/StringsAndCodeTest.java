/*
 * Checks string primitives, code-as-data forms and errors built as values, comparing their printed
 * results.
 */
package de.obderex.STP;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringsAndCodeTest extends StpTest {
	@Test
	void strings() {
		assertValue("(1 2)", "(String 1 2)");
		assertValue("a1b", "(join \"a\" 1 \"b\")");
		// Trailing empty fields are dropped, so "a,b,," splits into just a and b.
		assertValue("(a b)", "(split \"a,b,,\" \",\")");
		// regex replaces matches of the first argument with the second argument within the third,
		// and identifiers work there like strings.
		assertValue("(c-c cbc)", "(list (regex \"a\" \"-\" \"cac\") (regex a b \"cac\"))");
		assertValue("((a b) (104 105) hi)", "(list (chars \"ab\") (code-points \"hi\") (codes-to-string (list 104 105)))");
		assertValue("(AB ab)", "(list (to-uppercase \"aB\") (to-lowercase \"aB\"))");
		// value-string gives the bare text, while code-string gives the quoted literal.
		assertValue("(x \"x\")", "(list (value-string \"x\") (code-string \"x\"))");
	}

	@Test
	void stringErrors() {
		assertError("Invalid-Type", "(to-uppercase 5)");
		assertError("Invalid-Type", "(split \"a\" 5)");
		assertError("Invalid-Type", "(codes-to-string (list \"a\"))");
		assertError("Invalid-Parameter-List-Length", "(regex \"a\" \"b\")");
	}

	@Test
	void codeAsData() {
		assertValue("(+ 1 2)", "(quote (+ 1 2))");
		assertValue("3", "(eval (quote (+ 1 2)))");
		assertValue("(a 3)", "(quasiquote (a (unquote (+ 1 2))))");
		// Outside quasiquote, unquote simply evaluates its argument.
		assertValue("(3 true false)", "(list (unquote (+ 1 2)) (is-atom a) (is-atom (a)))");
		assertValue("(String true false)", "(list (type-of \"s\") (instanceof 1 \"Rational\") (instanceof 1 String))");
		assertValue("0", "(get-version)");
		assertTrue(run("(get-primitives)").asList().copyElements().contains(AtomIdentifier.from("get-primitives")));
		assertError("Invalid-Type", "(instanceof 1 2)");
	}

	@Test
	void errorsAreValues() {
		// Error accepts positional arguments in the order func, type, desc, source, or keyword
		// pairs. With no arguments it fills in default fields and a void source.
		assertValue("Error(func: f, type: Some-Type, desc: went wrong, source: (f 1))",
				"(Error f Some-Type \"went wrong\" (quote (f 1)))");
		assertValue("Error(func: f, type: T, desc: d, source: s)", "(Error func f type T desc \"d\" source s)");
		// A failed division is an ordinary value whose type is Error.
		assertValue("Error", "(type-of (/ 1 0))");
		assertValue("Error(func: .unknown, type: Unknown, desc: Unknown, source: void)", "(Error)");
	}
}
