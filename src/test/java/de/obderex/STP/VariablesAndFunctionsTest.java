/*
 * Checks binding forms, contexts and function calls, including overloads and pipes.
 */
package de.obderex.STP;

import org.junit.jupiter.api.Test;

class VariablesAndFunctionsTest extends StpTest {
	@Test
	void variablesAndScopes() {
		assertValue("3", "(def a 1 b 2 (+ a b))");
		// After the let, q is unbound again and evaluates to its own name.
		assertValue("(2 q)", "(list (let q 1 r (+ q 1) r) q)");
		// overwrite inside a subcontext changes the outer v, while def there binds a new w that
		// vanishes with the subcontext.
		assertValue("(2 1)", "{(def v 1 w 1) (new-subcontext (overwrite 'v 2)) (new-subcontext (def 'w 2)) (list v w)}");
		assertValue("true", "{(def u 1) (is-identical (context-of (quote u)) (get-context))}");
		assertValue("5", "(set-context (Map k 5) k)");
		assertValue("7", "{(set-context (list (quote k) 7)) k}");
		assertValue("1", "@version");
	}

	@Test
	void variableErrors() {
		assertError("Invalid-Parameter-List-Length", "(def a)");
		assertError("Invalid-Parameter-List-Length", "(let a 1)");
		assertError("Invalid-Type", "(set-context 5)");
	}

	@Test
	void functions() {
		assertValue("(2 2 42 8)",
				"{(def inc {x -> (+ x 1)}) (list inc(1) (inc 1) (call inc (list 41)) ((Function (x) (* x 2)) 4))}");
		// multi-call passes each element together with its index: 10+0 and 20+1.
		assertValue("(10 21)", "(multi-call {a i -> (+ a i)} (list 10 20))");
		// A nested list element is spread over x and y, while a plain element leaves y as Null.
		assertValue("(10 20 3)", "(foreach (list 1 2 (list 1 2)) {x y -> (if (instanceof y \"Null\") (* x 10) (+ x y))})");
	}

	@Test
	void overloadsBindTheirConstrainedParameters() {
		String overloads = "(overload (quote f) {x:(instanceof x \"Rational\") -> (+ x 1)}) "
				+ "(overload (quote f) {x:(instanceof x \"String\") -> (join x \"!\")}) ";
		assertValue("(2 a! 42)", "{" + overloads + "(list f(1) (f \"a\") (call f (list 41)))}");
		// An argument that satisfies no constraint finds no overload.
		assertError("Missing-Overload", "{" + overloads + "(call f (list (list 1)))}");
		assertValue("5", "{(def g {x:(instanceof x \"Rational\") -> x}) (g 5)}");
	}

	@Test
	void pipeStagesAreFunctionsOrBodiesOfX() {
		// A stage that is not a function is a body with x bound to the previous value: 3+1 = 4,
		// then 4·2 = 8.
		assertValue("8", "(pipe 3 (+ x 1) (* x 2))");
		assertValue("6", "(pipe 3 {y -> (* y 2)})");
	}

	@Test
	void functionErrors() {
		assertError("Invalid-Type", "(call 5 (list 1))");
		assertError("Invalid-Type", "(call {x -> x} 5)");
		assertError("Invalid-Type", "(foreach (list 1) 5)");
		assertError("Invalid-Type", "(overload (quote f) 5)");
	}
}
