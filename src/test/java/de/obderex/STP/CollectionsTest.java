/*
 * Exercises the list and map primitives of the STP language. Each case hands one source line to
 * the shared run helper, which evaluates it in a fresh context after stdlib.stp and then compares
 * the printed value or the error type. No variable outlives a line, so every case that needs one
 * defines it inside its own {...} block.
 */
package de.obderex.STP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CollectionsTest extends StpTest {
	@Test
	void lists() {
		assertValue("(3 2 (a b))", "(list (length (list 1 2 3)) (get (list 1 2) 1) (List a b))");
		// (add list value) appends and (add list index value) inserts before index, so (add (list
		// 1 2) 0 3) gives (3 1 2). A bare 5 as the first argument still yields the list (3 5).
		assertValue("((1 2 3) (3 1 2) (3 5))", "(list (add (list 1 2) 3) (add (list 1 2) 0 3) (add 5 0 3))");
		assertValue("((9 2) (2) (2 3))", "(list (set (list 1 2) 0 9) (remove (list 1 2) 0) (sublist (list 1 2 3 4) 1 3))");
		// Both ends of range are inclusive: (range 3) runs from 0 to 3, and (range 10 0 -5) steps
		// down through 5 to 0.
		assertValue("((0 1 2 3) (10 5 0) (5))", "(list (range 3) (range 10 0 -5) (range 5 2))");
		assertValue("((1 2) (2 1) (1 2 3))", "(list (append (list 1) 5 (list 2)) (reverse (list 1 2)) (flatten (list 1 (list 2 (list 3)))))");
		assertValue("(1 2 3)", "(sort (list 3 1 2) {a b -> (if (< a b) -1 (if (> a b) 1 0))})");
		// keep calls its predicate with the element, its index and the list. find returns the
		// index of the first match, 1 for the value 2, and -1 when nothing matches.
		assertValue("((2 3) 1 -1)", "(list (keep (list 1 2 3) {x i l -> (> x 1)}) (find (list 1 2 3) {x i l -> (= x 2)}) (find (list 1) {x i l -> (= x 2)}))");
		assertValue("(1 2)", "{(def a (list 1 2)) (def b (copy-deep a)) (set b 0 9) a}");
		assertValue("(Map)", "(as-list (Map))");
	}

	@Test
	void randomListsKeepTheirElements() {
		Expression picked = run("(random (list 1 2 3))");
		assertTrue(picked.isNumber() && picked.asNumber().intValue() >= 1 && picked.asNumber().intValue() <= 3);
		// The sorted result equals (1 2 3 4 5) only when shuffle returned each of the five
		// elements exactly once.
		assertEquals("(1 2 3 4 5)", run("(sort (shuffle (list 5 3 1 4 2)) {a b -> (if (< a b) -1 1)})").getValueString());
	}

	@Test
	void listErrors() {
		assertError("Index-Out-Of-Bounds", "(set (list 1) 5 2)");
		assertError("Index-Out-Of-Bounds", "(add (list 1 2) 9 3)");
		assertValue("Error(func: as-list, type: Invalid-Type, desc: Expected Structure, got Rational[5], source: (as-list 5))",
				"(as-list 5)");
		assertError("Index-Out-Of-Bounds", "(remove (list 1) 5)");
		assertError("Unsupported-Operation", "(range 0 5 0)");
		assertError("Invalid-Type", "(length 5)");
		assertError("Invalid-Type", "(keep (list 1) {x i l -> 1})");
		assertError("Invalid-Parameter-List-Length", "(get (list 1))");
	}

	@Test
	void mapsAndProperties() {
		assertValue("(2 1 null)", "{(def m (Map a 1)) (put-prop m (quote b) 2) (list (get-prop m (quote b)) m.a (get-prop m c))}");
		assertValue("Map()", "{(def m (Map a 1)) (remove-prop m (quote a))}");
		assertValue("1", "{(def p (Map x 1)) (def m (Map)) (put-prop m (quote @prototype) (quote p)) m.x}");
		assertValue("(5 4)", "(list (coalesce (get-prop (Map) a) 5) (coalesce 4 5))");
	}

	@Test
	void mapErrors() {
		assertError("Invalid-Type", "(put-prop 5 a 1)");
		assertError("Invalid-Type", "(get-prop 5 a)");
		assertError("Invalid-Parameter-List-Length", "(Map a)");
	}
}
