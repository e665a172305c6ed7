package de.obderex.STP;

import org.junit.jupiter.api.Test;

class ReadingTest extends StpTest {
	@Test
	void readsNumbersStringsCommentsAndPrefixes() {
		assertValue("1038", "(+ 0x10 0b11 0o7 0d10 1_000)");
		assertValue("-31", "-0x1F");
		assertValue("5/2", "2.5");
		assertValue("3/2", "6/4");
		assertValue("(97 9 10 65)", "(code-points \"a\\t\\n\\u0041\")");
		assertValue("3", "(+ 1 /* two */ 2)");
		assertValue("(a b)", "'(a b)");
		assertValue("(a 3)", "`(a ,(+ 1 2))");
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
	void textThatDoesNotParseIsAParseError() {
		assertError("Parse-Error", "(parse \"(+ 1\")");
		assertError("Parse-Error", "(parse \"(a . b c)\")");
		assertValue("false", "(is-valid-expression \"{x ->}\")");
		assertError("Invalid-Type", "(tokenize 5)");
	}
}
