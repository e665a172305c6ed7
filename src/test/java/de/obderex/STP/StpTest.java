package de.obderex.STP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;

/**
 * Runs source the way Main joins the parts: the default primitives, a fresh context with version 1
 * for every line, and stdlib.stp loaded from the working directory before the line.
 */
abstract class StpTest {
	@BeforeAll
	static void registerPrimitives() {
		Context.registerDefaultPrimitives();
		Context.scriptsPath = "";
		Context.onlinePath = "";
	}

	static Expression run(String line) {
		Context context = new Context().setVersionProperty(1L);
		return Expression.from("{?(parse (io-read-string \"stdlib.stp\")) " + line + "}").evaluate(context);
	}

	static void assertValue(String expected, String line) {
		assertEquals(expected, run(line).getValueString(), line);
	}

	static void assertError(String type, String line) {
		Expression result = run(line);
		assertTrue(result.isError(), line + " gave " + result);
		assertEquals(type, result.asError().getErrorType().getValue(), line);
	}
}
