/*
 * Checks how source text is read: number prefixes and fractions, string escapes, comments, quote
 * prefixes, suffix forms and tokens.
 */
package de.obderex.STP;

import org.junit.jupiter.api.Test;

class ReadingTest extends StpTest {
	@Test
	void readsNumbersStringsCommentsAndPrefixes() {
		// 0x10, 0b11, 0o7, 0d10 and 1_000 read as 16, 3, 7, 10 and 1000, which sum to 1036.
		assertValue("1036", "(+ 0x10 0b11 0o7 0d10 1_000)");
		assertValue("-31", "-0x1F");
		assertValue("5/2", "2.5");
		assertValue("3/2", "6/4");
		assertValue("(97 9 10 65)", "(code-points \"a\\t\\n\\u0041\")");
		assertValue("3", "(+ 1 /* two */ 2)");
		assertValue("(a b)", "'(a b)");
		assertValue("(a 3)", "`(a ,(+ 1 2))");
		// ? evaluates the quoted form it prefixes, so the result is 3 rather than the list.
		assertValue("3", "?'(+ 1 2)");
		assertValue("(a b)", "'(a . b)");
	}

	@Test
	void parsesLambdasAndSuffixes() {
		assertValue("(begin (f x))", "(parse \"{f(x)}\")");
		assertValue("(constrain x (p x))", "(parse \"x:(p x)\")");
		assertValue("true", "(is-valid-expression \"{x -> (+ x 1)}\")");
	}

	@Test
	void indexAndPropertySuffixesChain() {
		assertValue("30", "{(def l (list 10 20 30)) l[2]}");
		// Suffixes nest from left to right, so the first property access ends up innermost.
		assertValue("(get-prop (get-prop m a) b)", "(parse \"m.a.b\")");
		assertValue("(get (get-prop m a) 1)", "(parse \"m.a[1]\")");
		assertValue("7", "{(def m (Map)) (put-prop m (quote a) (Map b 7)) m.a.b}");
	}

	@Test
	void trueAndFalseAreBooleans() {
		assertValue("(yes true Boolean Identifier)", "(list (if true \"yes\" \"no\") (not false) (type-of 'true) (type-of 'truth))");
		assertError("Unsupported-Operation", "(while false 1)");
	}

	@Test
	void tokensHoldTheirText() {
		// Each token prints as its type, its text and its start offset in the input, and the list
		// ends with an EOF token at offset 3.
		assertValue("((Token LEFT_PARANTHESE ( 0) (Token IDENTIFIER a 1) (Token RIGHT_PARANTHESE ) 2) (Token EOF EOF 3))",
				"(tokenize \"(a)\")");
	}

	@Test
	void malformedFractionsAreParseErrors() {
		assertError("Parse-Error", "(parse \"1/\")");
		// Underscore grouping is not accepted inside a fraction.
		assertError("Parse-Error", "(parse \"1_000/2\")");
	}

	@Test
	void textThatDoesNotParseIsAParseError() {
		assertError("Parse-Error", "(parse \"(+ 1\")");
		assertError("Parse-Error", "(parse \"(a . b c)\")");
		assertValue("false", "(is-valid-expression \"{x ->}\")");
		assertError("Invalid-Type", "(tokenize 5)");
	}
}
