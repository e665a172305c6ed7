/*
 * Wraps a HashMap from Expression keys to Expression values as a script-level map that evaluates
 * to itself. Property lookup checks this map first and then, when the "@prototype" key holds an
 * expression that evaluates to another map, continues along that chain of prototypes. Iteration,
 * asList and the string forms all walk the keys in HashMap order, which is unspecified.
 * Index-based access is refused with an STPError, and getKeys, getValues and getJavaMap hand out
 * the live backing collections.
 */
package de.obderex.STP;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class STPMap implements Expression, STPCollection {
	
	/**
	 * Yields each entry as a two-element STPList (key value), built over the live key set of the
	 * HashMap, whose iterator fails fast if the map is structurally changed while iterating.
	 */
	private class MIterator implements Iterator<Expression> {
		Iterator<Expression>       keyIterator;
		
		MIterator() {
			keyIterator = getKeys().iterator();
		}
		@Override public boolean hasNext() { return keyIterator.hasNext(); }
		@Override public Expression  next() {
			var key = keyIterator.next();
			return new STPList(key, get(key).get());
		}
		
	}
	
	public static AtomIdentifier PROTOTYPE_IDENTIFIER = AtomIdentifier.from("@prototype");
	private Map<Expression, Expression> map = new HashMap<>();
	
	public STPMap() {}
	/**
	 * Shallow copy: the new map gets its own HashMap but shares the key and value objects.
	 */
	public STPMap(STPMap o) {
		map.putAll(o.map);
	}
	private STPMap(Map<Expression, Expression> m) { map = m; }
	
	/**
	 * Reads the list as alternating keys and values, e.g. (k1 v1 k2 v2) gives {k1: v1, k2: v2}; an
	 * odd length returns an STPError, hence the Expression return type, and a repeated key keeps
	 * its later value.
	 */
	public static Expression from(List<Expression> list) {
		var size = list.size();
		if (size % 2 != 0) {
			return STPError.fromInvalidArgsLength("size % 2 == 0", new STPList(list));
		}
		var m = new STPMap();
		for (int i = 0; i < size; i += 2) {
			m.map.put(list.get(i), list.get(i + 1));
		}
		return m;
	}
	
	@Override public Expression copyDeep() {
		var m = new HashMap<Expression, Expression>();
		for (var key : map.keySet()) {
			var value = get(key).get();
			m.put(key.copyDeep(), value.copyDeep());
		}
		return new STPMap(m);
	}
	
	@Override public Expression evaluate(Context context) { return this; }
	
	@Override public String getType() { return "Map"; }
	
	@Override public Expression getOperator() { return this; }
	
	public STPMap put(Expression property, Expression value) { map.put(property, value); return this; }
	public STPMap remove(Expression property) { map.remove(property); return this; }
	public STPMap clear() { map.clear(); return this; }

	public Optional<Expression> get(Expression key) { return Optional.ofNullable(map.get(key)); }
	public boolean containsKey(Expression key) { return map.containsKey(key); }
	public Set<Expression> getKeys() { return map.keySet(); }
	public Collection<Expression> getValues() { return map.values(); }
	public Map<Expression, Expression> getJavaMap() { return map; }
	
	/**
	 * Derived from the backing map's hash, so maps that are equal under equals also hash alike.
	 */
	@Override public int hashCode() { return 31 * map.hashCode(); }
	@Override public boolean equals(Object other) {
		if (other == this) { return true; } 
		else if (other instanceof STPMap) {
			var m = (STPMap) other;
			return Objects.equals(map, m.map);
		}
		else { return false; }
	}
	
	/**
	 * Produces (Map k1 v1 k2 v2 ...), the type name as an identifier followed by key-value pairs
	 * in key iteration order.
	 */
	@Override public STPList  asList() {
		List<Expression> exps = new ArrayList<>();
		exps.add(AtomIdentifier.from(getType()));
		for (var key : getKeys()) {
			exps.add(key);
			exps.add(get(key).get());
		}
		return new STPList(exps);
	}
	
	public Optional<Expression> getPrototypeIdentifier() { return get(PROTOTYPE_IDENTIFIER); }
	
	/**
	 * When this map is the very Context passed in, a fresh Context replaces it for evaluating the
	 * prototype expression. An own value shadows any prototype value, and a prototype that does
	 * not evaluate to a map ends the search empty.
	 */
	public Optional<Expression> getPropertyValue(Expression property, Context ctx) {
		
		if (this == ctx) { ctx = new Context(); }
		
		var value = get(property);
		if (value.isPresent()) { return value; }
		
		var prototypeID = getPrototypeIdentifier();
		if (prototypeID.isPresent()) {
			var prototype = prototypeID.get().evaluate(ctx);
			if (prototype.isMap()) {
				return prototype.asMap().getPropertyValue(property, ctx);
			}
		}
		return Optional.empty();
	}
	
	/**
	 * Walks the same prototype chain as getPropertyValue but returns the map that holds the
	 * property rather than its value.
	 */
	public Optional<STPMap> getMapOf(Expression property, Context ctx) {
		
		if (this == ctx) { ctx = new Context(); }
		
		var value = get(property);
		if (value.isPresent()) { return Optional.of(this); }
		
		var prototypeID = getPrototypeIdentifier();
		if (prototypeID.isPresent()) {
			var prototype = prototypeID.get().evaluate(ctx);
			if (prototype.isMap()) {
				return prototype.asMap().getMapOf(property, ctx);
			}
		}
		return Optional.empty();
	}
	
	@Override public Iterator<Expression> iterator() {
		return new MIterator();
	}

	/**
	 * Maps have no positional order, so indexed set and get always return an STPError listing the
	 * map's contents.
	 */
	@Override public Expression  set(int i, Expression e) {
		return STPError.fromUnsupportedOperation("This map is unordered", asList());
	}
	@Override public Expression get(int i) {
		return STPError.fromUnsupportedOperation("This map is unordered", asList());
	}
	
	@Override public Expression getUnchecked(int i) { return get(i); }

	@Override public int size() { return getKeys().size(); }
	
	/**
	 * Writes entries as "key: value" separated by ", ", with counter spotting the last key to
	 * close the parenthesis, e.g. {a: 1, b: 2} becomes "Map(a: 1, b: 2)" in key iteration order.
	 */
	@Override public String getValueString() {
		if (getKeys().isEmpty()) { return "Map()"; }
		String s = "Map(";
		var counter = 0;
		var len = getKeys().size() - 1;
		for (var key : getKeys()) {
			var value = get(key).get();
			if (counter < len) {
				s += key.getValueString() + ": " + value.getValueString() + ", ";
			} else {
				s += key.getValueString() + ": " + value.getValueString() + ")";
			}
			counter++;
		}
		return s;
	}
	@Override public String getCodeString() { return getValueString(); }
	@Override public String toString() { return getValueString(); }
	
}
