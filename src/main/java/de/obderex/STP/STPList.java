/*
 * Holds an ordered sequence of Expressions that acts both as a data collection and as a call form:
 * element 0 is the operator and the rest are operands, and evaluating the list hands it to the
 * Context's callList. Element access comes in bounds-checked forms that yield AtomNull.NULL
 * instead of throwing and unchecked forms that index directly, each with a variant that evaluates
 * the element in a Context. The constructors taking a List, from and setElements keep the caller's
 * list as the backing store, while copyFrom and copyElements make shallow copies and copyDeep
 * copies every element. equals and hashCode both go element by element in order.
 */
package de.obderex.STP;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public class STPList implements Expression, STPCollection {
	
	/**
	 * Walks elems by index and reads the field on every call, so it follows size changes and a
	 * list swapped in by setElements; currentIndex starts at -1 so the first next() returns index
	 * 0.
	 */
	private class LIterator implements Iterator<Expression> {
		int currentIndex = -1;
		LIterator() {}
		@Override public boolean hasNext() {
			return currentIndex + 1 < elems.size();
		}
		@Override public Expression next() { return elems.get(++currentIndex); }
	}
	
	private List<Expression> elems = new ArrayList<>();
	
	public STPList add(Expression e) { elems.add(e); return this; }
	public STPList addAll(Expression... e) {
		for (Expression x : e) {
			elems.add(x);
		}
		return this;
	}
	
	public STPList add(int index, Expression e) { elems.add(index, e); return this; }
	public STPList remove(int index) { elems.remove(index); return this; }
	public STPList remove(Expression e) { elems.remove(elems.size() - 1); return this; }
	
	boolean isEmpty() { return elems.isEmpty(); }
	@Override public int size() { return elems.size(); }
	@Override public Expression get(int index) {
		// An out-of-range index and a stored null both become AtomNull.NULL, e.g. get(5) on a
		// three-element list returns NULL rather than throwing.
		var r = (index >= 0 && index < elems.size()) ? elems.get(index) : null;
		return (r != null) ? r : AtomNull.NULL;
	}
	
	@Override public Expression getUnchecked(int index) { return elems.get(index); }
	@Override public Expression get(int index, Context context) {
		// Same bounds check as get(int), but only an existing element is evaluated; a missing one
		// yields AtomNull.NULL unevaluated.
		var r = (index >= 0 && index < elems.size()) ? elems.get(index) : null;
		return (r != null) ? r.evaluate(context) : AtomNull.NULL;
	}
	@Override public Expression getUnchecked(int index, Context context) { return elems.get(index).evaluate(context); }
	
	/**
	 * The given list becomes the backing store without copying, so later changes to it show up in
	 * this STPList and the reverse.
	 */
	public STPList setElements(List<Expression> pelems) { elems = pelems; return this; }
	
	@Override public Expression  set(int index, Expression e) {
		elems.set(index, e);
		return this;
	}
	
	public List<Expression> copyElements() {
		List<Expression> list = new ArrayList<>();
		list.addAll(elems);
		return list;
	}
	
	public STPList() {}
	public STPList(List<Expression> exps) {
		elems = exps;
	}
	public STPList(String s, Expression... e) {
		this(AtomIdentifier.from(s));
		for (Expression x : e) {
			add(x);
		}
	}
	public STPList(Expression... e) {
		for (Expression x : e) {
			add(x);
		}
	}
	
	public static STPList copyFrom(List<Expression> exps) {
		STPList list = new STPList();
		list.elems = new ArrayList<>();
		
		for (Expression e : exps) {
			list.elems.add(e);
		}
		return list;
	}
	
	public static STPList copyFrom(STPList o) {
		return copyFrom(o.elems);
	}
	
	@Override public Expression copyDeep() {
		var list = new ArrayList<Expression>();
		int size = elems.size();
		for (int i = 0; i < size; i++) {
			list.add(elems.get(i).copyDeep());
		}
		return new STPList(list);
	}

	@Override public Expression getOperator() {
		return get(0);
	}
	/**
	 * The result for two or more elements is a subList view, so writes through it change this
	 * list; shorter lists get a fresh empty list.
	 */
	public List<Expression> getOperands() {
		if (elems.size() < 2) {
			return new ArrayList<>();
		}
		return elems.subList(1, elems.size());
	}
	
	/**
	 * Evaluates elements 1 to size-1 in order into a new list, e.g. (f a b) gives [a evaluated, b
	 * evaluated]; the operator itself is not evaluated.
	 */
	public List<Expression> evaluateOperands(Context c) {
		List<Expression> ret = new ArrayList<>();
		int size = elems.size();
		if (size >= 2) {
			for (int i = 1; i < size; i++) {
				ret.add(getUnchecked(i).evaluate(c));
			}
			return ret;
		} else {
			return ret;
		}
	}

	@Override public Expression evaluate(Context context) {
		return context.callList(this);
	}

	@Override public String getType() { return "List"; }
	
	/**
	 * Nested STPLists are searched recursively and edited in place instead of being compared to
	 * target, so a target that is itself a list is never replaced.
	 */
	public Expression replaceEvery(Expression target, Expression replacement) {
		var size = elems.size();
		for (int i = 0; i < size; i++) {
			var e = getUnchecked(i);
			if (e instanceof STPList) {
				((STPList) e).replaceEvery(target, replacement);
			} else if (e.equals(target)) {
				elems.set(i, replacement);
			}
		}
		return this;
	}

	@Override public int hashCode() {
		// Order-sensitive fold over the elements: for (a b) the result is 23 * (23 * 1 + hash(a))
		// + hash(b).
		int prime = 23;
		int result = 1;
		for (Expression e : elems) {
			result = prime * result + e.hashCode();
		}
		return result;
	}
	@Override public boolean equals(Object o) {
		if (o instanceof STPList) {
			var l = (STPList) o;
			int i = 0;
			int size = elems.size();
			if (l.elems.size() != size) {
				return false;
			}
			for (Expression e : l.elems) {
				if (i >= size) {
					return false;
				}
				if (!e.equals(getUnchecked(i))) {
					return false;
				}
				i++;
			}
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns null when STPFunction.from yields an empty Optional.
	 */
	@Override public STPFunction asFunction() {
		var f = STPFunction.from(elems);
		return f.isPresent() ? f.get() : null;
	}

	@Override public STPError  asError() { return STPError.from(getOperands()); }
	@Override public STPList  asList() { return this; }
	
	public static STPList from(List<Expression> list) {
		return new STPList(list);
	}

	@Override public Iterator<Expression> iterator() {
		return new LIterator();
	}

	public boolean isListOfOnlyFunctions() {
		for (Expression e : elems) {
			if (e.asFunction() == null) { return false; }
		}
		return true;
	}

	/**
	 * Builds a new list with every nested list recursively spliced in, e.g. (1 (2 (3)) 4) gives (1
	 * 2 3 4); this list is left unchanged.
	 */
	public STPList flatten() {
		var list = new ArrayList<Expression>();
		for (Expression e : elems) {
			if (e.isList()) {
				list.addAll(e.asList().flatten().elems);
			} else {
				list.add(e);
			}
		}
		return new STPList(list);
	}
	
	@Override public String getValueString() { return getCodeString(); }

	/**
	 * Joins the elements' toString forms with single spaces inside parentheses, e.g. (a b) becomes
	 * "(a b)"; the empty case is handled first because the loop below reads index size - 1.
	 */
	@Override public String getCodeString() {
		if (isEmpty()) { return "()"; }
		
		String result = "(";
		var size = elems.size();
		for (int i = 0; i < size - 1; i++) {
			result += getUnchecked(i) + " ";
		}
		result += getUnchecked(size - 1) + ")";
		return result;
	}
	@Override public String toString() { return getValueString(); }
	
}
