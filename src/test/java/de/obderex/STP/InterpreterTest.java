package de.obderex.STP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class InterpreterTest extends StpTest {
	@Test
	void eachLineRunsInAFreshContextAfterTheStdlib() {
		assertValue("6", "(def x 5 (+ x 1))");
		// x was bound by the line before, in a context that is gone now.
		assertValue("x", "x");
	}

	@Test
	void aBlockOfSeveralLinesRunsAsOne() {
		// Main gathers "{", "(def y 2)", "(* y 21)" and closes the block with one more "}".
		Expression block = Expression.from("{?(parse (io-read-string \"stdlib.stp\")) {\n(def y 2)\n(* y 21)}}");
		assertEquals("42", block.evaluate(new Context().setVersionProperty(1L)).getValueString());
	}

	@Test
	void exitEndsTheScript() {
		assertThrows(ExitRequest.class, () -> run("(begin (exit) 1)"));
	}
}
