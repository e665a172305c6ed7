/*
 * Checks comparison, logic and control-flow primitives, covering both their values and the error
 * types they report.
 */
package de.obderex.STP;

import org.junit.jupiter.api.Test;

class LogicAndControlTest extends StpTest {
	@Test
	void comparisonAndLogic() {
		// (> 5 1 3) is true although 1 < 3, so the extra operands are not compared as a chain.
		assertValue("(true false true true false)", "(list (= 1 1 1) (!= 1 2 1) (> 5 1 3) (< \"a\" \"b\") (> 1 2))");
		assertValue("(false true false)", "(list (and (= 1 1) (= 1 2)) (or (= 1 2) (= 1 1)) (not (= 1 1)))");
		assertValue("true", "(assert (= 1 1))");
		assertValue("(true false)", "{(def l (list 1)) (list (is-identical l l) (is-identical l (list 1)))}");
	}

	@Test
	void comparisonErrors() {
		assertError("Assertion-Failed", "(assert (= 1 2))");
		assertError("Invalid-Type", "(and 1)");
		assertError("Invalid-Type", "(> 1 \"a\")");
		assertError("Invalid-Type", "(not 1)");
	}

	@Test
	void controlFlow() {
		assertValue("yes", "(if (= 1 1) \"yes\" \"no\")");
		// An if with a false condition and no else branch yields false.
		assertValue("false", "(if (= 1 2) 1)");
		assertValue("3", "{(def i 0) (while (< i 3) (overwrite 'i (+ i 1))) i}");
		// The sum is 0+1+2+3 = 6, so the body runs before each step; running the step first would
		// give 1+2+3+4 = 10.
		assertValue("6", "{(def s 0) (for (def i 0) (< i 4) (overwrite 'i (+ i 1)) (overwrite 's (+ s i))) s}");
		assertValue("2", "(cond ((= 1 2) 1) ((= 1 1) 2))");
		assertValue("5", "(return 5)");
		assertValue("void", "(ignore (+ 1 2))");
		assertValue("2", "(begin 1 2)");
	}

	@Test
	void controlFlowErrors() {
		assertError("Invalid-Type", "(if 1 2)");
		assertError("Invalid-Type", "(while 1 2)");
		assertError("Invalid-Parameter-List-Length", "(for 1 2)");
		assertError("Division-By-Zero", "(begin (/ 1 0) 5)");
	}
}
