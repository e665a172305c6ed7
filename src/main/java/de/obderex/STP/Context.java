/*
 * Holds the variable bindings of one STP evaluation scope as an STPMap and, through static
 * members, the single interpreter-wide table of primitives and the I/O settings that all scopes
 * share. Evaluating a call list goes through callList, which first evaluates the operator. It then
 * invokes a function, or the first matching function of an overload list. Failing that it returns
 * a property value, then runs the primitive registered under the evaluated operator, and otherwise
 * returns the list itself. registerDefaultPrimitives must run before scripts use the built-ins,
 * and because definePrimitive ignores names already present, anything registered earlier keeps its
 * place. Each primitive gets the whole call list, operator at index 0, plus the calling context,
 * and decides itself which operands to evaluate and when; this is how quote, if, while and the
 * binding forms work.
 */
package de.obderex.STP;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Each instance is one scope; child scopes made by createSubcontext point at their parent through
 * the prototype entry rather than copying its bindings.
 */
public class Context extends STPMap {
	/**
	 * The version number of the STP interpreter/repl: 0
	 */
	public static final long VERSION = 0;

	static {
		// Static initializers run in textual order, so this banner prints once at class load,
		// before outStream below is assigned; that is why it writes to System.out directly.
		System.out.println("STP - Smart Text Processor \u00a9 Example Author 2021-2022");
	}

	/**
	 * Joins the lines of text fetched by readPageString and readPageBytes; file reads keep their
	 * own line endings.
	 */
	public static String lineSeparator = "\n";
	/**
	 * Prepended by plain concatenation to every path given to io-exists, io-read-string and
	 * io-read-bytes, so a directory prefix needs its trailing separator: "lib/" + "a.stp" gives
	 * "lib/a.stp", while "lib" would give "liba.stp".
	 */
	public static String scriptsPath = "";
	/**
	 * Prepended the same way to the text of a (url ...) form before it is opened as a URL.
	 */
	public static String onlinePath = "";
	/**
	 * Read one byte at a time by (in readln); replace it to feed scripted input.
	 */
	public static InputStream inputStream = System.in;
	/**
	 * Targets of the out primitive: the print actions write to outStream, error and errorln to
	 * errorStream; both are read at each call, so reassigning them redirects output for every
	 * context.
	 */
	public static PrintStream outStream = System.out;
	public static PrintStream errorStream = System.err;

	/**
	 * Shared by all contexts; keys are identifier expressions, so lookup depends on their equals
	 * and hashCode, and a primitive defined here is visible from every scope.
	 */
	private static Map<Expression, Action> primitives = new HashMap<>();

	public Context() {
		super();
	}

	public Context(STPMap p) {
		super(p);
	}

	/**
	 * The child starts empty apart from the entry keyed by STPMap.PROTOTYPE_IDENTIFIER, so every
	 * put on it stays in the child and leaves the parent's own entries untouched.
	 */
	public static Context createSubcontext(Context parent) {
		Context c = new Context();
		c.put(STPMap.PROTOTYPE_IDENTIFIER, parent);
		return c;
	}

	public Context createSubcontext() {
		return Context.createSubcontext(this);
	}

	/**
	 * A null lookup means absent; definePrimitive always stores a non-null Action, so no name maps
	 * to null.
	 */
	public static boolean isPrimitiveDefined(Expression id) {
		return primitives.get(id) != null;
	}

	/**
	 * The first definition of a name wins and later calls are ignored without notice; to replace a
	 * primitive, call undefinePrimitive first.
	 */
	public static void definePrimitive(Expression id, BiFunction<STPList, Context, Expression> action) {
		if (!isPrimitiveDefined(id)) {
			primitives.put(id, new Action(action));
		}
	}

	/**
	 * Converts the name with AtomIdentifier.from so names given as strings and as identifiers
	 * share one key.
	 */
	public static void definePrimitive(String id, BiFunction<STPList, Context, Expression> action) {
		definePrimitive(AtomIdentifier.from(id), action);
	}

	public static void undefinePrimitive(Expression id) {
		primitives.remove(id);
	}

	public static void undefinePrimitive(String id) {
		undefinePrimitive(AtomIdentifier.from(id));
	}

	/**
	 * Returns null when the name has no primitive, so callers must check before invoking.
	 */
	public static Action getPrimitive(Expression id) {
		return primitives.get(id);
	}

	/**
	 * args goes to the primitive unchanged, and every default primitive reads its operands from
	 * index 1, so args has to start with the operator slot. An unknown name gives an STPError
	 * value instead of an exception, with an empty list as the call it came from.
	 */
	public Expression invokePrimitive(Expression primitiveID, STPList args) {
		if (isPrimitiveDefined(primitiveID)) {
			return primitives.get(primitiveID).invoke(args, this);
		} else {
			return STPError.fromMissingOverload(primitiveID, args, new STPList());
		}
	}

	/**
	 * Decodes the body with the platform default charset, since the InputStreamReader is built
	 * without one, and rejoins its lines with lineSeparator. A final line break is dropped, so
	 * "a\r\nb\n" comes back as "a\nb". A malformed address surfaces as MalformedURLException, a
	 * subclass of the declared IOException.
	 */
	public static String readPageString(String strUrl) throws IOException {
		URL url = new URL(strUrl);

		try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
			return in.lines().collect(Collectors.joining(lineSeparator));
		}
	}

	/**
	 * Goes through the same line-based text reading as readPageString and then encodes with the
	 * default charset, so line endings in the bytes are replaced by lineSeparator and the last one
	 * is dropped.
	 */
	public static byte[] readPageBytes(String strUrl) throws IOException {
		URL url = new URL(strUrl);

		try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
			return in.lines().collect(Collectors.joining(lineSeparator)).getBytes();
		}
	}

	/**
	 * <pre>
	 * Calls the list:
	 * If the operator evaluates to a function, the function will be called with the operands as params
	 * If it evaluates to a list of functions, the first one whose constraints match the operands
	 * will be called (Polymorphism by order)
	 * 
	 * Otherwise:
	 * If the operator is a property, its value will be returned
	 * If it names a primitive, that primitive will be called with the list
	 * Otherwise the list will be returned
	 * </pre>
	 */
	public Expression callList(STPList list) {
		// The operator is evaluated in this context before anything else, and every later branch,
		// including the primitive lookup, works with that result rather than with the raw
		// operator.
		Expression id = list.getOperator().evaluate(this);

		// The callee receives only the operands, as written in the call; the operator is dropped
		// here, unlike the primitive path below, which passes the whole list.
		if (id.isFunction()) {
			return id.asFunction().invoke(new STPList(list.getOperands()), this);
		} else if (id.isList()) {
			STPList idl = id.asList();
			// A list that asFunction turns into one function is called directly, without any
			// constraint check.
			STPFunction idf = idl.asFunction();
			if (idf != null) {
				return idf.asFunction().invoke(new STPList(list.getOperands()), this);
			} else {
				// Otherwise the list counts as an overload set only if every element is a function
				// or converts to one; a single other element empties the set, and the call falls
				// through to the property and primitive lookup.
				List<Expression> elems = idl.copyElements();
				List<STPFunction> functions = new ArrayList<>();
				for (Expression e : elems) {
					if (e.isFunction()) {
						functions.add(e.asFunction());
					} else if (e.isList()) {
						STPFunction f = e.asList().asFunction();
						if (f == null) {
							functions.clear();
							break;
						} else {
							functions.add(f);
						}
					} else {
						functions.clear();
						break;
					}
				}

				if (!functions.isEmpty()) {
					STPList args = new STPList(list.getOperands());
					for (STPFunction f : functions) {
						// Overloads are tried in list order and the first whose constraints accept
						// the operands is called; with (f g) where both match, only f runs. If
						// none matches, the call falls through instead of failing.
						if (f.matchesConstrains(args, this)) {
							return f.invoke(args, this);
						}
					}
				}
			}
		}

		// Reached for any operator that is not callable, or for an overload set with no match. A
		// property value wins over a primitive of the same name, and when neither exists the list
		// is returned as it is, so a list whose head is neither callable, a property nor a
		// primitive stays plain data.
		Optional<Expression> propval = getPropertyValue(id, this);
		if (propval.isEmpty()) {
			Action action = primitives.get(id);
			if (action == null) {
				return list;
			} else {
				return action.invoke(list, this);
			}
		} else {
			return propval.get();
		}
	}

	/**
	 * Possible return values: The property doesn't exist: 0<br>
	 * The property is a number: Returns the long value
	 * 
	 * @return See above
	 */
	public long getVersionProperty() {
		// Reads the "@version" entry through get and falls back to 0 when it is missing, so a
		// fresh context reports 0 and one given setVersionProperty(2) reports 2.
		return get(AtomIdentifier.from("@version")).orElse(AtomNumber.createNumber(0L)).asNumber().longValue();
	}

	public Context setVersionProperty(long version) {
		// Overwrites any earlier value; returning this lets calls chain.
		put(AtomIdentifier.from("@version"), AtomNumber.createNumber(version));
		return this;
	}

	/**
	 * Walks the template: atoms come back unevaluated, a list whose operator is the identifier
	 * unquote is evaluated as a whole, which runs the unquote primitive on its operand, and any
	 * other list is rebuilt element by element into a new list. With b bound to 2, (a (unquote b)
	 * c) becomes (a 2 c), and nesting works at any depth because each element passes through this
	 * method again. Anything neither atom nor list becomes a failed-assertion error value.
	 */
	private Expression evalQuasiquote(Expression e) {
		if (e instanceof Atom) {
			return e;
		} else if (e instanceof STPList) {
			STPList l = (STPList) e;
			if (AtomIdentifier.from("unquote").equals(l.getOperator())) {
				return l.evaluate(this);
			} else {
				// Clone the entries of l into list, expand each entry
				List<Expression> list = new ArrayList<>();
				int size = l.size();
				for (int i = 0; i < size; ++i) {
					list.add(this.evalQuasiquote(l.get(i)));
				}
				return new STPList(list);
			}
		} else {
			return STPError.fromFailedAssertion(new STPList(AtomIdentifier.from("CRITICAL ERROR")));
		}
	}

	/**
	 * Each lambda receives e, the complete call list with the operator at index 0, and c, the
	 * calling context; so a check such as e.size() >= 2 means at least one operand. Operands are
	 * not evaluated beforehand, which lets each primitive choose what to evaluate.
	 */
	public static void registerDefaultPrimitives() throws ExitRequest {
		// Interpreter Info
		// ( get-version )
		definePrimitive("get-version", (e, c) -> {
			return AtomNumber.createNumber(Context.VERSION);
		});
		// ( date-and-time )
		definePrimitive("date-and-time", (e, c) -> {
			// Builds (Date-And-Time year month day hour minute second) from the system clock in
			// the default time zone, with month 1 to 12 and hour 0 to 23.
			return new STPList(AtomIdentifier.from("Date-And-Time"),
					AtomNumber.createNumber(LocalDate.now().getYear()),
					AtomNumber.createNumber(LocalDate.now().getMonthValue()),
					AtomNumber.createNumber(LocalDate.now().getDayOfMonth()),
					AtomNumber.createNumber(LocalTime.now().getHour()),
					AtomNumber.createNumber(LocalTime.now().getMinute()),
					AtomNumber.createNumber(LocalTime.now().getSecond()));
		});
		// ( current-time-millis )
		definePrimitive("current-time-millis", (e, c) -> {
			return AtomNumber.createNumber(System.currentTimeMillis());
		});
		// ( decimal x )
		definePrimitive("decimal", (e, c) -> {
			if (e.size() >= 2) {
				Expression exev = e.get(1).evaluate(c);
				if (exev.isNumber()) {
					// Appending to "" uses Java's double-to-string form, so a number 3 becomes
					// "3.0" and a half becomes "0.5".
					return AtomString.from(exev.asNumber().doubleValue() + "");
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, exev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( copy-deep expression )
		definePrimitive("copy-deep", (e, c) -> {
			if (e.size() >= 2) {
				return e.get(1, c).copyDeep();
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( coalesce expression else )
		definePrimitive("coalesce", (e, c) -> {
			if (e.size() >= 3) {
				Expression first = e.get(1, c);
				// The fallback is evaluated only when the first operand's value is null, so it
				// costs nothing otherwise.
				return first.isNull() ? e.get(2, c) : first;
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( tokenize string )
		definePrimitive("tokenize", (e, c) -> {
			if (e.size() >= 2) {
				Expression strexev = e.get(1).evaluate(c);
				if (strexev.isString()) {
					return Tokenizer.tokenizeToExpr(strexev.asString().getValue());
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.String, strexev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( is-valid-expression string )
		definePrimitive("is-valid-expression", (e, c) -> {
			if (e.size() >= 2) {
				Expression strexev = e.get(1).evaluate(c);
				if (strexev.isString()) {
					// Left holds a parsed expression and Right an error, so this is true exactly
					// when parsing succeeds; the text is never evaluated.
					return AtomBoolean.from(Parser.PARSER.parse(strexev.asString().getValue()).hasLeft());
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.String, strexev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( parse string )
		definePrimitive("parse", (e, c) -> {
			if (e.size() >= 2) {
				Expression strexev = e.get(1).evaluate(c);
				if (strexev.isString()) {
					Either<Expression, STPError> p = Parser.PARSER.parse(strexev.asString().getValue());
					// The parsed expression is returned unevaluated; a syntax error comes back as
					// the STPError value rather than being raised.
					return p.hasLeft() ? p.getLeft() : p.getRight();
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.String, strexev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( get-primitives )
		definePrimitive("get-primitives", (e, c) -> {
			List<Expression> ids = new ArrayList<>();
			// The names follow HashMap iteration order, which is unspecified and may differ
			// between runs.
			ids.addAll(primitives.keySet());
			return new STPList(ids);
		});
		// ( get-context )
		definePrimitive("get-context", (e, c) -> {
			// Returns the live calling context itself, so putting a property into the result
			// changes the caller's bindings.
			return c;
		});
		// ( set-context context expr )
		definePrimitive("set-context", (e, c) -> {
			if (e.size() >= 2) {
				Expression contextExpr = e.get(1).evaluate(c);
				STPMap contextExprMap = contextExpr.asMap();
				// Besides a map, a list is accepted if STPMap.from turns its elements into a map;
				// anything else gives a Map type error.
				if (contextExprMap == null && contextExpr.isList()) {
					Expression contextExprListElems = STPMap.from(contextExpr.asList().copyElements());
					if (contextExprListElems instanceof STPMap) {
						contextExprMap = (STPMap) contextExprListElems;
					}
				}
				if (contextExprMap != null) {
					// With no body, the calling context is emptied and refilled with the given
					// entries in place. With a body, the entries go into a fresh Context that
					// starts with only those entries, the body is evaluated there, and the caller
					// keeps its bindings.
					if (e.size() == 2) {
						c.clear();
						for (Expression property : contextExprMap.getKeys()) {
							c.put(property, contextExprMap.get(property).get());
						}
						return AtomVoid.VOID;
					} else {
						Context context = new Context();
						for (Expression property : contextExprMap.getKeys()) {
							context.put(property, contextExprMap.get(property).get());
						}
						return e.get(2).evaluate(context);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Map, contextExpr, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( new-subcontext )
		definePrimitive("new-subcontext", (e, c) -> {
			// Evaluates the first operand in a new child of the caller, so bindings made there go
			// into the child rather than the caller.
			Context subContext = c.createSubcontext();
			return e.getOperands().get(0).evaluate(subContext);
		});
		// ( put-prop map property value )
		definePrimitive("put-prop", (e, c) -> {
			if (e.size() >= 4) {
				// All three operands are evaluated, left to right, before the map check; the
				// result is whatever STPMap.put returns.
				Expression mexev = e.get(1).evaluate(c);
				Expression idexev = e.get(2).evaluate(c);
				Expression valexev = e.get(3).evaluate(c);
				if (mexev.isMap()) {
					return mexev.asMap().put(idexev, valexev);
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Map, mexev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(3, e);
			}
		});
		// ( remove-prop map property )
		definePrimitive("remove-prop", (e, c) -> {
			if (e.size() >= 3) {
				Expression mexev = e.get(1).evaluate(c);
				Expression idexev = e.get(2).evaluate(c);
				if (mexev.isMap()) {
					return mexev.asMap().remove(idexev);
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Map, mexev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( get-prop map property )
		definePrimitive("get-prop", (e, c) -> {
			if (e.size() >= 3) {
				Expression mexev = e.get(1, c);
				// A null target gives null instead of a type error, and a missing property gives
				// null too, so lookups can be chained without checks.
				if (mexev.isNull()) {
					return AtomNull.NULL;
				}
				if (mexev.isMap()) {
					Optional<Expression> val = mexev.asMap().getPropertyValue(e.get(2, c), c);
					return val.isPresent() ? val.get() : AtomNull.NULL;
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Map, mexev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( context-of object )
		definePrimitive("context-of", (e, c) -> {
			if (e.size() >= 2) {
				Expression idexev = e.get(1, c);
				// Returns the map that getMapOf reports for the evaluated key, or null when it
				// reports none.
				Optional<STPMap> mapOrNone = c.getMapOf(idexev, c);
				return mapOrNone.isPresent() ? mapOrNone.get() : AtomNull.NULL;
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});

		// Expression primitives
		// ( list [...] )
		definePrimitive("list", (e, c) -> {
			// Evaluates each operand in order, unlike the List constructor, which keeps them as
			// written.
			List<Expression> jlist = new ArrayList<>();
			for (Expression el : e.getOperands()) {
				jlist.add(el.evaluate(c));
			}
			return new STPList(jlist);
		});
		// ( quote expression )
		definePrimitive("quote", (e, c) -> {
			return e.get(1);
		});
		// ( eval expression )
		definePrimitive("eval", (e, c) -> {
			// Two evaluations: the first gives the operand's value, the second runs that value as
			// code, so (eval (quote (+ 1 2))) first yields (+ 1 2) and then 3.
			return e.get(1).evaluate(c).evaluate(c);
		});
		// ( quasiquote expression )
		definePrimitive("quasiquote", (e, c) -> {
			return c.evalQuasiquote(e.get(1));
		});
		// ( unquote expression )
		definePrimitive("unquote", (e, c) -> {
			// evalQuasiquote reaches this primitive when it evaluates an (unquote x) list inside a
			// template.
			return e.get(1).evaluate(c);
		});
		// ( ignore expression )
		definePrimitive("ignore", (e, c) -> {
			// The operands are never evaluated, so any side effects they would have do not happen.
			return AtomVoid.VOID;
		});
		// ( is-atom expression )
		definePrimitive("is-atom", (e, c) -> {
			// Inspects the operand as written, without evaluating it, so an identifier counts as
			// an atom whatever it is bound to.
			return AtomBoolean.from(e.get(1).isAtom());
		});
		// ( type-of expression )
		definePrimitive("type-of", (e, c) -> {
			return AtomString.from(e.get(1).evaluate(c).getType());
		});
		// ( instanceof expression type )
		definePrimitive("instanceof", (e, c) -> {
			if (e.size() >= 3) {
				Expression exev = e.get(1).evaluate(c);
				Expression typeexev = e.get(2).evaluate(c);
				// The type may be given as a string or an identifier, and is compared by its value
				// string with the name getType reports.
				if (typeexev.isStringOrIdentifier()) {
					return AtomBoolean.from(typeexev.getValueString().equals(exev.getType()));
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.String, typeexev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});

		// Flow primitives
		// ( begin expr [...] )
		definePrimitive("begin", (e, c) -> {
			if (e.size() >= 2) {
				// All operands but the last run in order, and the first one yielding an error
				// stops the sequence and is returned; the last operand's result is returned
				// whether or not it is an error.
				for (int i = 0; i < e.getOperands().size() - 1; i++) {
					Expression res = e.getOperands().get(i).evaluate(c);
					if (res.isError()) {
						return res;
					}
				}
				return e.getOperands().get(e.getOperands().size() - 1).evaluate(c);
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( return expression )
		definePrimitive("return", (e, c) -> {
			// Only evaluates its operand; it does not leave an enclosing begin, loop or function
			// early.
			return e.get(1, c);
		});
		// ( exit )
		definePrimitive("exit", (e, c) -> {
			// ExitRequest propagates out of every evaluation step to whatever catches it; no value
			// is produced.
			throw new ExitRequest();
		});

		// Variable primitives
		// ( def [[ id val ] & {...} expr]|[id val expr] )
		definePrimitive("def", (e, c) -> {
			// Odd size means only id-value pairs: (def a 1 b 2) has size 5, applies both pairs and
			// returns 2. Even size means pairs followed by a body: (def a 1 body) applies the pair
			// and then returns the body's value. The key operands are evaluated too, and bindings
			// go into the calling context itself, so they outlive the call, unlike let.
			if (e.size() % 2 == 1 && e.size() >= 3) {
				// Only a placeholder; with at least one pair the loop always replaces it before it
				// can be returned.
				Expression value = STPError.fromUnsupportedOperation("No-Such-Element", e);
				for (int i = 1; i < e.size(); i += 2) {
					Expression key = e.get(i).evaluate(c);
					value = e.get(i + 1).evaluate(c);
					c.put(key, value);
				}
				return value;
			} else if (e.size() % 2 == 0 && e.size() >= 4) {
				for (int i = 1; i < e.size() - 1; i += 2) {
					Expression key = e.get(i).evaluate(c);
					Expression value = e.get(i + 1).evaluate(c);
					c.put(key, value);
				}
				return e.get(e.size() - 1).evaluate(c);
			} else {
				return STPError.fromInvalidArgsLength(
						"This function requires an argument list whose size is even and at least 4 OR whose size is odd and at least 3",
						e);
			}
		});
		// ( overwrite [[ id val ] & {...} expr]|[id val expr] )
		definePrimitive("overwrite", (e, c) -> {
			if (e.size() % 2 == 1 && e.size() >= 3) {
				Expression value = STPError.fromUnsupportedOperation("No-Such-Element", e);
				for (int i = 1; i < e.size(); i += 2) {
					Expression key = e.get(i).evaluate(c);
					value = e.get(i + 1).evaluate(c);
					// Finds the map that getMapOf reports for the key, such as an enclosing scope,
					// and updates the binding there; only when none is reported does the value go
					// into the calling context.
					Optional<STPMap> map = c.getMapOf(key, c);
					if (map.isPresent()) {
						map.get().put(key, value);
					} else {
						c.put(key, value);
					}
				}
				return value;
			} else if (e.size() % 2 == 0 && e.size() >= 4) {
				for (int i = 1; i < e.size() - 1; i += 2) {
					Expression key = e.get(i).evaluate(c);
					Expression value = e.get(i + 1).evaluate(c);
					Optional<STPMap> map = c.getMapOf(key, c);
					if (map.isPresent()) {
						map.get().put(key, value);
					} else {
						c.put(key, value);
					}
				}
				return e.get(e.size() - 1).evaluate(c);
			} else {
				return STPError.fromInvalidArgsLength(
						"This function requires an argument list whose size is even and at least 4 OR whose size is odd and at least 3",
						e);
			}
		});
		// ( overload [[ id val ] & {...} expr]|[id val expr] )
		definePrimitive("overload", (e, c) -> {
			// Each value must evaluate to a function, else the call stops with a type error and
			// the pairs before it stay applied. A key bound to one function becomes the list (old
			// new), and a key bound to a list has the new function appended in place, so callList
			// tries the oldest overload first. An unbound key gets a plain binding.
			if (e.size() % 2 == 1 && e.size() >= 3) {
				Expression value = STPError.fromUnsupportedOperation("No-Such-Element", e);
				for (int i = 1; i < e.size(); i += 2) {
					Expression key = e.get(i).evaluate(c);
					value = e.get(i + 1).evaluate(c);
					if (value.isFunction()) {
						Optional<STPMap> map = c.getMapOf(key, c);
						if (map.isPresent()) {
							Optional<Expression> ex = map.get().get(key);
							if (ex.isPresent() && ex.get().isFunction()) {
								map.get().put(key, new STPList(ex.get(), value));
							} else if (ex.isPresent() && ex.get().isList()) {
								ex.get().asList().add(value);
								map.get().put(key, ex.get());
							}
						} else {
							c.put(key, value);
						}
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Function, value, e);
					}
				}
				return value;
			} else if (e.size() % 2 == 0 && e.size() >= 4) {
				for (int i = 1; i < e.size() - 1; i += 2) {
					Expression key = e.get(i).evaluate(c);
					Expression value = e.get(i + 1).evaluate(c);
					if (value.isFunction()) {
						Optional<STPMap> map = c.getMapOf(key, c);
						if (map.isPresent()) {
							Optional<Expression> ex = map.get().get(key);
							if (ex.isPresent() && ex.get().isFunction()) {
								map.get().put(key, new STPList(ex.get(), value));
							} else if (ex.isPresent() && ex.get().isList()) {
								ex.get().asList().add(value);
								map.get().put(key, ex.get());
							}
						} else {
							c.put(key, value);
						}
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Function, value, e);
					}
				}
				return e.get(e.size() - 1).evaluate(c);
			} else {
				return STPError.fromInvalidArgsLength(
						"This function requires an argument list whose size is even and at least 4 OR whose size is odd and at least 3",
						e);
			}
		});
		// ( let [[ id val ] & {...} expr] )
		definePrimitive("let", (e, c) -> {
			// Bindings go into a new child context and each key and value is evaluated there, so
			// later pairs see earlier ones. The child is used only for this call, so the pairs are
			// not put into the caller's scope.
			if (e.size() % 2 == 0 && e.size() >= 4) {
				Context c2 = Context.createSubcontext(c);
				for (int i = 1; i < e.size() - 1; i += 2) {
					Expression key = e.get(i).evaluate(c2);
					Expression value = e.get(i + 1).evaluate(c2);
					c2.put(key, value);
				}
				return e.get(e.size() - 1).evaluate(c2);
			} else {
				return STPError.fromInvalidArgsLength(
						"This function requires an argument list whose size is even and at least 4", e);
			}
		});

		// Function primitives
		// ( call function [...] )
		definePrimitive("call", (e, c) -> {
			if (e.size() >= 3) {
				// Both the callee and the argument list are evaluated here; the elements of the
				// argument list are then passed on without being evaluated again here.
				Expression funcExEv = e.get(1).evaluate(c);
				Expression args = e.get(2).evaluate(c);
				if (args.isList()) {
					if (funcExEv.isFunction()) {
						return funcExEv.asFunction().invoke(args.asList(), c);
					} else if (funcExEv.isList()) {
						STPFunction fnc = funcExEv.asFunction();
						if (fnc == null) {
							// An overload list is searched in order for the first function whose
							// constraints accept the arguments; unlike callList, finding none is
							// reported as a missing-overload error instead of falling through.
							if (funcExEv.asList().isListOfOnlyFunctions()) {
								for (Expression element : funcExEv.asList()) {
									fnc = element.asFunction();
									if (fnc.matchesConstrains(args.asList(), c)) {
										return fnc.invoke(args.asList(), c);
									}
								}
								return STPError.fromMissingOverload(e.get(1), args.asList(), e);
							} else {
								return STPError.fromInvalidParameterType(STPPrimitiveTypes.Function, funcExEv, e);
							}
						} else {
							return fnc.invoke(args.asList(), c);
						}
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Function, funcExEv, e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.List, args, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});

		// Constructors
		// ( Error identifier&string details [position] )
		definePrimitive("Error", (e, c) -> {
			// With nine or more items, only operands 2, 4, 6 and 8 are evaluated and kept, so
			// positions 1, 3, 5 and 7 act as labels and are ignored; (Error k a k b k c k d)
			// builds from a, b, c and d. Shorter calls pass all evaluated operands to
			// STPError.from.
			if (e.size() >= 9) { // Allow origin
				List<Expression> list = new ArrayList<>();
				list.add(e.get(2, c));
				list.add(e.get(4, c));
				list.add(e.get(6, c));
				list.add(e.get(8, c));
				return STPError.from(list);
			} else if (e.size() >= 1) {
				return STPError.from(e.evaluateOperands(c));
			} else {
				return STPError.fromInvalidArgsLength(4, e);
			}
		});
		// ( Function params body params2 body2 [...] )
		definePrimitive("Function", (e, c) -> {
			// The long form takes its parameters from position 2 and its body from position 4,
			// skipping positions 1 and 3; the short form uses positions 1 and 2. The parameters
			// are evaluated and a single non-list parameter is wrapped into a one-element list;
			// the body is stored unevaluated. Positions past 4 are not read.
			if (e.size() >= 5) {
				Expression paramsEx = e.get(2, c);
				STPList paramsList = null;
				if (paramsEx.isList()) {
					paramsList = paramsEx.asList();
				} else {
					paramsList = new STPList(paramsEx);
				}
				Expression bodyEx = e.get(4);
				return new STPFunction(paramsList, bodyEx);
			} else if (e.size() >= 3) {
				Expression paramsEx = e.get(1, c);
				STPList paramsList = null;
				if (paramsEx.isList()) {
					paramsList = paramsEx.asList();
				} else {
					paramsList = new STPList(paramsEx);
				}
				Expression bodyEx = e.get(2);
				return new STPFunction(paramsList, bodyEx);
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( Map id [id v] ... )
		definePrimitive("Map", (e, c) -> {
			// The operands reach STPMap.from as written, without being evaluated here.
			return STPMap.from(e.getOperands());
		});
		// ( List [...] )
		definePrimitive("List", (e, c) -> {
			return STPList.from(e.getOperands());
		});
		// ( Rational ratio )
		definePrimitive("Rational", (e, c) -> {
			// One operand: a number is converted through rationalValue, and a string is parsed as
			// a double first. An unparsable string gives a Double format error, and an empty
			// Optional from createRational gives a Rational format error. Two operands form first
			// divided by second, with a failed division reported as a format error naming
			// "first/second". No operands, or more than two, give 0.
			if (e.size() == 2) {
				Expression evex = e.get(1).evaluate(c);
				if (evex.isNumber()) {
					return AtomRational.createRational(evex.asNumber().rationalValue());
				} else if (evex.isString()) {
					try {
						AtomRational r = AtomRational.createRational(Double.parseDouble(evex.asString().getValue()))
								.orElse(null);
						return r != null ? r
								: STPError.fromNumberFormatException("Rational", evex.asString().getValue(), e);
					} catch (NumberFormatException exc) {
						return STPError.fromNumberFormatException("Double", evex.asString().getValue(), e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, evex, e);
				}
			} else if (e.size() == 3) {
				Expression first = e.get(1).evaluate(c);
				Expression second = e.get(2).evaluate(c);
				if (first.isNumber()) {
					if (second.isNumber()) {
						Optional<AtomRational> quotient = AtomRational.divide(first.asNumber().rationalValue(),
								second.asNumber().rationalValue());
						if (quotient.isPresent()) {
							return quotient.get();
						} else {
							return STPError.fromNumberFormatException("Rational", first + "/" + second, e);
						}
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, second, e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, first, e);
				}
			} else {
				return AtomRational.createRational(0);
			}
		});
		// ( as-list structure )
		definePrimitive("as-list", (e, c) -> {
			Expression exev = e.get(1).evaluate(c);
			Expression struct = exev.asList();
			// asList yields null for values that are not structures, which becomes a Structure
			// type error.
			return struct != null ? struct
					: STPError.fromInvalidParameterType(STPPrimitiveTypes.Structure, exev, e);
		});
		// ( String [...] )
		definePrimitive("String", (e, c) -> {
			// The operands are wrapped into one list and that list is evaluated as a whole, not
			// each operand separately; the text is the toString of that result.
			Expression evaluatedArg = new STPList(e.getOperands()).evaluate(c);
			return AtomString.from(evaluatedArg.toString());
		});

		// IO primitives
		// ( io-exists path [...] )
		definePrimitive("io-exists", (e, c) -> {
			// Checks each path in order and stops at the first missing one with false, or at the
			// first non-string with an error; with no paths at all it returns true.
			// Files.notExists is false when existence cannot be determined, so such a path counts
			// as present.
			for (int i = 1; i < e.size(); i++) {
				Expression exev = e.get(i, c);
				if (exev.isString()) {
					String name = scriptsPath + exev.asString().getValue();
					if (Files.notExists(Paths.get(name))) {
						return AtomBoolean.FALSE;
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.String, exev, e);
				}
			}
			return AtomBoolean.TRUE;
		});
		// ( io-read-string path )
		definePrimitive("io-read-string", (e, c) -> {
			if (e.size() >= 2) {
				Expression pathex = e.get(1).evaluate(c);
				if (pathex.isString()) {
					String name = scriptsPath + pathex.asString().getValue();
					String content = null;
					try {
						// The bytes are decoded with the platform default charset.
						// OutOfMemoryError and SecurityException are caught alongside I/O
						// failures, so a file too large to load or a denied read also becomes an
						// error value.
						content = new String(Files.readAllBytes(Paths.get(name)));
					} catch (InvalidPathException | IOException | OutOfMemoryError
							| java.lang.SecurityException exc) {
						return STPError.fromIOException(exc.getMessage(), e);
					}
					return AtomString.from(content);
				} else if (pathex.isList()) {
					if (pathex.asList().size() >= 2) {
						if (pathex.asList().getOperator().equals(AtomIdentifier.from("url"))) {
							Expression urlexev = pathex.asList().get(1, c);
							if (urlexev.isString()) {
								String content = null;
								try {
									content = readPageString(onlinePath + urlexev.asString().getValue());
								} catch (IOException exc) {
									return STPError.fromIOException(exc.getMessage(), e);
								}
								return AtomString.from(content);
							} else {
								return STPError.fromInvalidParameterType(STPPrimitiveTypes.String, urlexev, e);
							}
						} else {
							return STPError.fromInvalidParameterType(STPPrimitiveTypes.String, pathex, e);
						}
					} else {
						// A url form without an address part is reported against the url list
						// itself, not the whole call.
						return STPError.fromInvalidArgsLength(2, pathex.asList());
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.String, pathex, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( io-read-bytes path )
		definePrimitive("io-read-bytes", (e, c) -> {
			if (e.size() >= 2) {
				Expression pathex = e.get(1).evaluate(c);
				if (pathex.isString()) {
					String name = scriptsPath + pathex.asString().getValue();
					byte[] content = null;
					try {
						content = Files.readAllBytes(Paths.get(name));
					} catch (InvalidPathException | IOException | OutOfMemoryError
							| java.lang.SecurityException exc) {
						return STPError.fromIOException(exc.getMessage(), e);
					}
					STPList bytes = new STPList();
					// Java bytes are signed, so each element lies between -128 and 127; a byte
					// 0xFF becomes -1.
					for (byte b : content) {
						bytes.add(AtomNumber.createNumber(b));
					}
					return bytes;
				} else if (pathex.isList()) {
					if (pathex.asList().size() >= 2) {
						if (pathex.asList().getOperator().equals(AtomIdentifier.from("url"))) {
							Expression urlexev = pathex.asList().get(1, c);
							if (urlexev.isString()) {
								byte[] content = null;
								try {
									// readPageBytes goes through text lines, so these are the
									// re-encoded characters with lineSeparator between lines, not
									// the raw response bytes.
									content = readPageBytes(onlinePath + urlexev.asString().getValue());
								} catch (IOException exc) {
									return STPError.fromIOException(exc.getMessage(), e);
								}
								STPList bytes = new STPList();
								for (byte b : content) {
									bytes.add(AtomNumber.createNumber(b));
								}
								return bytes;
							} else {
								return STPError.fromInvalidParameterType(STPPrimitiveTypes.String, urlexev, e);
							}
						} else {
							return STPError.fromInvalidParameterType(STPPrimitiveTypes.String, pathex, e);
						}
					} else {
						return STPError.fromInvalidArgsLength(2, pathex.asList());
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.String, pathex, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( in action )
		definePrimitive("in", (e, c) -> {
			if (e.size() >= 2) {
				Expression first = e.get(1, c);
				if (first.isStringOrIdentifier()) {
					final String firstVal = first.getValueString();
					switch (firstVal) {
					case "readln":
						// Reads byte by byte up to the line break, so nothing past it is taken from
						// the stream. The end of the input with nothing read yields null.
						ByteArrayOutputStream line = new ByteArrayOutputStream();
						int b;
						try {
							// Stops at '\n' without storing it; a '\r' before it stays in the
							// line, so a CRLF line "ab\r\n" yields "ab\r".
							while ((b = inputStream.read()) != -1 && b != '\n') {
								line.write(b);
							}
						} catch (IOException exc) {
							return STPError.fromIOException(exc.getMessage(), e);
						}
						// b is -1 only when the stream ended, so an empty line, which ends with b
						// == '\n', still returns "".
						if (b == -1 && line.size() == 0) {
							return AtomNull.NULL;
						}
						// The collected bytes are decoded with the platform default charset.
						return AtomString.from(line.toString());
					}
					// Only readln is known; any other action name is reported as unsupported.
					return STPError.fromUnsupportedOperation("Unknown action: " + firstVal, e);
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.String_Or_Identifier, first, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( out action expression )
		definePrimitive("out", (e, c) -> {
			if (e.size() >= 2) {
				Expression first = e.get(1, c);
				if (first.isStringOrIdentifier()) {
					final String firstVal = first.getValueString();
					// print, printv and their ln forms write the value string to outStream, printc
					// and printcln write the code string, and error and errorln write the value
					// string to errorStream. print and printv produce the same output, as do
					// println and printvln. Every action returns the value it printed, so out can
					// sit inside a larger expression.
					switch (firstVal) {
					case "print":
						Expression ex = e.get(2, c);
						outStream.print(ex.getValueString());
						return ex;
					case "println":
						ex = e.get(2, c);
						outStream.println(ex.getValueString());
						return ex;
					case "printc":
						ex = e.get(2, c);
						outStream.print(ex.getCodeString());
						return ex;
					case "printcln":
						ex = e.get(2, c);
						outStream.println(ex.getCodeString());
						return ex;
					case "printv":
						ex = e.get(2, c);
						outStream.print(ex.getValueString());
						return ex;
					case "printvln":
						ex = e.get(2, c);
						outStream.println(ex.getValueString());
						return ex;
					case "error":
						ex = e.get(2, c);
						errorStream.print(ex.getValueString());
						return ex;
					case "errorln":
						ex = e.get(2, c);
						errorStream.println(ex.getValueString());
						return ex;
					}
					return STPError.fromUnsupportedOperation("Unknown action: " + firstVal, e);
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.String_Or_Identifier, first, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});

		// Control primitives
		// ( cond [[cond val] & {...}] )
		definePrimitive("cond", (e, c) -> {
			// Each clause operand is evaluated first and must yield a two-element list. The first
			// pair whose condition is true yields its second element, and later clauses are never
			// evaluated. A non-boolean condition gives an error, and when no condition holds the
			// result is false.
			for (Expression elem : e.getOperands()) {
				Expression elemEv = elem.evaluate(c);
				if (elemEv.isList() && elemEv.asList().size() == 2) {
					STPList clause = elemEv.asList();
					Expression clauseConditionEv = clause.get(0, c);
					if (clauseConditionEv.isBoolean()) {
						if (clauseConditionEv.asBoolean().getValue()) {
							return clause.get(1, c);
						}
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Boolean, clauseConditionEv, e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Pair, elemEv, e);
				}
			}
			return AtomBoolean.FALSE;
		});
		// ( if cond then [else] )
		definePrimitive("if", (e, c) -> {
			if (e.size() >= 3) {
				// Only the chosen branch is evaluated; a false condition without an else branch
				// gives false.
				Expression conditionEvex = e.get(1).evaluate(c);
				if (conditionEvex.isBoolean()) {
					if (conditionEvex.asBoolean().getValue()) {
						return e.get(2).evaluate(c);
					} else {
						return e.size() == 3 ? AtomBoolean.FALSE : e.get(3).evaluate(c);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Boolean, conditionEvex, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( while conditional function )
		definePrimitive("while", (e, c) -> {
			if (e.size() >= 3) {
				// The condition is kept unevaluated and re-evaluated before every pass; the body
				// is likewise evaluated as an expression each time, not called as a function.
				Expression conditionalEx = e.get(1);
				Expression conditionalExEv;
				// Returned when the condition is false from the start, so a loop that never runs
				// yields this error value rather than void.
				Expression lastResult = STPError.fromUnsupportedOperation("No-Such-Element", e);
				while (true) {
					conditionalExEv = conditionalEx.evaluate(c);
					if (conditionalExEv instanceof AtomBoolean) {
						if (((AtomBoolean) conditionalExEv).getValue()) {
							lastResult = e.get(2).evaluate(c);
						} else {
							break;
						}
					} else {
						// A non-boolean condition ends the loop with an error even after earlier
						// passes succeeded.
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Boolean, conditionalExEv, e);
					}
				}
				return lastResult;
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( for start conditional post code )
		definePrimitive("for", (e, c) -> {
			if (e.size() >= 5) {
				// The start expression runs once in the calling context, with no new scope, so
				// anything it binds there stays visible after the loop.
				e.get(1).evaluate(c);
				Expression conditionalEx = e.get(2);
				Expression postEx = e.get(3);
				Expression codeEx = e.get(4);
				Expression conditionalExEv;
				Expression lastResult = STPError.fromUnsupportedOperation("No-Such-Element", e);
				while (true) {
					// Each pass runs condition, body, then post, in that order; with a condition
					// that holds three times, body and post each run three times and the third
					// body result is returned.
					conditionalExEv = conditionalEx.evaluate(c);
					if (conditionalExEv.isBoolean()) {
						if (((AtomBoolean) conditionalExEv).getValue()) {
							lastResult = codeEx.evaluate(c);
							postEx.evaluate(c);
						} else {
							break;
						}
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Boolean, conditionalExEv, e);
					}
				}
				return lastResult;
			} else {
				return STPError.fromInvalidArgsLength(4, e);
			}
		});
		// ( foreach list function )
		definePrimitive("foreach", (e, c) -> {
			if (e.size() == 3) {
				Expression clExEv = e.get(1).evaluate(c);
				Expression fnExEv = e.get(2).evaluate(c);
				// The function is checked before the collection, so a bad function is reported
				// first.
				if (fnExEv.isFunction()) {
					if (clExEv.isACollection()) {
						List<Expression> results = new ArrayList<>();
						for (Expression x : clExEv.asCollection()) {
							// Each element decides the argument list. For a collection whose
							// elements are (1 2) and 3, f is called with 1 and 2, then with 3: a
							// list is passed as the arguments, and an atom becomes a single
							// argument. Another collection is spread into a new list. The results
							// are collected in element order.
							if (x.isList()) {
								results.add(fnExEv.asFunction().invoke(x.asList(), c));
							} else if (x.isAtom()) {
								results.add(fnExEv.asFunction().invoke(new STPList(x), c));
							} else if (x.isACollection()) {
								STPList args = new STPList();
								for (Expression expr : x.asCollection()) {
									args.add(expr);
								}
								results.add(fnExEv.asFunction().invoke(args, c));
							} else {
								// An element of any other kind stops the loop, and the error names
								// the whole collection.
								return STPError.fromInvalidParameterType(STPPrimitiveTypes.List, clExEv, e);
							}
						}
						return new STPList(results);
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Collection, clExEv, e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Function, fnExEv, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( pipe expression [functions] )
		definePrimitive("pipe", (e, c) -> {
			if (e.size() >= 2) {
				// The value is threaded left to right: each later operand is called with the
				// current value as its only argument, and its result becomes the new value.
				Expression res = e.get(1, c);
				Expression func;
				int len = e.size();
				for (int i = 2; i < len; ++i) {
					func = e.get(i, c);
					if (!func.isFunction()) {
						// An operand that does not evaluate to a function becomes the body of a
						// one-parameter function of x, built from the operand as written; starting
						// from 3, (+ x 1) and then (* x 2) yield 4 and then 8. Such an operand has
						// already been evaluated once in the caller's context above.
						func = new STPFunction(new STPList(AtomIdentifier.from("x")), e.get(i));
					}
					res = func.asFunction().invoke(new STPList(res), c);
				}
				return res;
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( multi-call function & {args_1 ... args_n} )
		definePrimitive("multi-call", (e, c) -> {
			if (e.size() >= 2) {
				Expression funcExev = e.get(1, c);
				if (funcExev.isFunction()) {
					STPFunction func = funcExev.asFunction();
					ArrayList<Expression> results = new ArrayList<>();
					ArrayList<STPList> argumentLists = new ArrayList<>();
					Expression arglistexev;

					STPList clist;
					int len = e.size();
					// Calls are made as many times as the longest argument list is long.
					int maximumArgumentListLength = 0;
					for (int i = 2; i < len; ++i) {
						arglistexev = e.get(i, c);
						if (arglistexev.isList()) {
							clist = arglistexev.asList();
							argumentLists.add(clist);
							if (maximumArgumentListLength < clist.size()) {
								maximumArgumentListLength = clist.size();
							}
						} else {
							return STPError.fromInvalidParameterType(STPPrimitiveTypes.List, arglistexev, e);
						}
					}
					ArrayList<Expression> args;
					// Call i gets the i-th element of each argument list followed by i itself.
					// With argument lists (1 2) and (a b), f is called with 1 a 0 and then with 2
					// b 1, and both results are returned in a list.
					for (int i = 0; i < maximumArgumentListLength; ++i) {
						args = new ArrayList<>();
						for (STPList list : argumentLists) {
							args.add(list.get(i));
						}
						args.add(AtomNumber.createNumber(i));
						results.add(func.invoke(new STPList(args), c));
					}
					return new STPList(results);
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Function, funcExev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});

		// Math primitives
		// ( + number [...] )
		definePrimitive("+", (e, c) -> {
			List<AtomNumber> numbers = new ArrayList<>();
			// All operands are evaluated before the first type check, so side effects of later
			// operands happen even when an earlier one is not a number. With no operands the sum
			// is 0, and the product below is 1.
			for (Expression exev : e.evaluateOperands(c)) {
				if (exev.isNumber()) {
					numbers.add(exev.asNumber());
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, exev, e);
				}
			}
			return AtomNumber.createNumber(0).add(numbers);
		});
		// ( - number [...] )
		definePrimitive("-", (e, c) -> {
			List<AtomNumber> numbers = new ArrayList<>();
			List<Expression> expressions = e.evaluateOperands(c);
			// The first operand is the one the rest are taken from; its type is checked before the
			// others.
			Expression first = expressions.get(0);
			if (first.isNumber()) {
				for (int i = 1, len = expressions.size(); i < len; ++i) {
					if (expressions.get(i).isNumber()) {
						numbers.add(expressions.get(i).asNumber());
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, expressions.get(i), e);
					}
				}
				return first.asNumber().subtract(numbers);
			} else {
				return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, first, e);
			}
		});
		// ( * number [...] )
		definePrimitive("*", (e, c) -> {
			List<AtomNumber> numbers = new ArrayList<>();
			for (Expression exev : e.evaluateOperands(c)) {
				if (exev.isNumber()) {
					numbers.add(exev.asNumber());
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, exev, e);
				}
			}
			return AtomNumber.createNumber(1).multiply(numbers);
		});
		// ( / number [...] )
		definePrimitive("/", (e, c) -> {
			List<AtomNumber> numbers = new ArrayList<>();
			List<Expression> expressions = e.evaluateOperands(c);
			Expression first = expressions.get(0);
			if (first.isNumber()) {
				for (int i = 1, len = expressions.size(); i < len; ++i) {
					if (expressions.get(i).isNumber()) {
						numbers.add(expressions.get(i).asNumber());
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, expressions.get(i), e);
					}
				}
				// An empty result, as from a zero divisor, is reported as a division-by-zero
				// error.
				Optional<AtomNumber> result = first.asNumber().divide(numbers);
				if (result.isPresent()) {
					return result.get();
				} else {
					return STPError.fromDivisionByZero(e);
				}
			} else {
				return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, first, e);
			}
		});
		// ( power number [...] )
		definePrimitive("power", (e, c) -> {
			List<AtomNumber> numbers = new ArrayList<>();
			List<Expression> expressions = e.evaluateOperands(c);
			Expression first = expressions.get(0);
			if (first.isNumber()) {
				for (int i = 1, len = expressions.size(); i < len; ++i) {
					if (expressions.get(i).isNumber()) {
						numbers.add(expressions.get(i).asNumber());
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, expressions.get(i), e);
					}
				}
				return first.asNumber().power(numbers);
			} else {
				return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, first, e);
			}
		});
		// ( truncate number )
		definePrimitive("truncate", (e, c) -> {
			if (e.size() >= 2) {
				Expression exev = e.get(1).evaluate(c);
				if (exev.isNumber()) {
					// Converts through longValue and builds a new number from that long, so the
					// result is always an integer number.
					return AtomNumber.createNumber(exev.asNumber().longValue());
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, exev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( sin number )
		definePrimitive("sin", (e, c) -> {
			if (e.size() >= 2) {
				Expression exev = e.get(1).evaluate(c);
				if (exev.isNumber()) {
					// The argument is taken as radians after conversion to double. An empty
					// Optional from createNumber is reported as a NaN format error; Math.asin and
					// Math.acos, for instance, return NaN for inputs outside -1 to 1.
					Optional<AtomNumber> result = AtomNumber.createNumber(Math.sin(exev.asNumber().doubleValue()));
					return result.isPresent() ? result.get()
							: STPError.fromNumberFormatException("Double", "NaN", e);
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, exev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( cos number )
		definePrimitive("cos", (e, c) -> {
			if (e.size() >= 2) {
				Expression exev = e.get(1).evaluate(c);
				if (exev.isNumber()) {
					Optional<AtomNumber> result = AtomNumber.createNumber(Math.cos(exev.asNumber().doubleValue()));
					return result.isPresent() ? result.get()
							: STPError.fromNumberFormatException("Double", "NaN", e);
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, exev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( tan number )
		definePrimitive("tan", (e, c) -> {
			if (e.size() >= 2) {
				Expression exev = e.get(1).evaluate(c);
				if (exev.isNumber()) {
					Optional<AtomNumber> result = AtomNumber.createNumber(Math.tan(exev.asNumber().doubleValue()));
					return result.isPresent() ? result.get()
							: STPError.fromNumberFormatException("Double", "NaN", e);
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, exev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( asin number )
		definePrimitive("asin", (e, c) -> {
			if (e.size() >= 2) {
				Expression exev = e.get(1).evaluate(c);
				if (exev.isNumber()) {
					Optional<AtomNumber> result = AtomNumber.createNumber(Math.asin(exev.asNumber().doubleValue()));
					return result.isPresent() ? result.get()
							: STPError.fromNumberFormatException("Double", "NaN", e);
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, exev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( acos number )
		definePrimitive("acos", (e, c) -> {
			if (e.size() >= 2) {
				Expression exev = e.get(1).evaluate(c);
				if (exev.isNumber()) {
					Optional<AtomNumber> result = AtomNumber.createNumber(Math.acos(exev.asNumber().doubleValue()));
					return result.isPresent() ? result.get()
							: STPError.fromNumberFormatException("Double", "NaN", e);
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, exev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( atan number )
		definePrimitive("atan", (e, c) -> {
			if (e.size() >= 2) {
				Expression exev = e.get(1).evaluate(c);
				if (exev.isNumber()) {
					Optional<AtomNumber> result = AtomNumber.createNumber(Math.atan(exev.asNumber().doubleValue()));
					return result.isPresent() ? result.get()
							: STPError.fromNumberFormatException("Double", "NaN", e);
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, exev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( abs number )
		definePrimitive("abs", (e, c) -> {
			if (e.size() >= 2) {
				Expression exev = e.get(1).evaluate(c);
				if (exev.isNumber()) {
					// The absolute value is computed on the double form, as are ceiling and floor
					// below.
					Optional<AtomNumber> result = AtomNumber.createNumber(Math.abs(exev.asNumber().doubleValue()));
					return result.isPresent() ? result.get()
							: STPError.fromNumberFormatException("Double", "NaN", e);
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, exev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( ceiling number )
		definePrimitive("ceiling", (e, c) -> {
			if (e.size() >= 2) {
				Expression exev = e.get(1).evaluate(c);
				if (exev.isNumber()) {
					Optional<AtomNumber> result = AtomNumber.createNumber(Math.ceil(exev.asNumber().doubleValue()));
					return result.isPresent() ? result.get()
							: STPError.fromNumberFormatException("Double", "NaN", e);
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, exev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( floor number )
		definePrimitive("floor", (e, c) -> {
			if (e.size() >= 2) {
				Expression exev = e.get(1).evaluate(c);
				if (exev.isNumber()) {
					Optional<AtomNumber> result = AtomNumber.createNumber(Math.floor(exev.asNumber().doubleValue()));
					return result.isPresent() ? result.get()
							: STPError.fromNumberFormatException("Double", "NaN", e);
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, exev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( log base number )
		definePrimitive("log", (e, c) -> {
			if (e.size() >= 2) {
				Expression firstExev = e.get(1, c);
				double base = 10;
				double value;
				// One operand means base 10; with two, the first is the base and the second the
				// value.
				if (e.size() == 2) {
					if (firstExev.isNumber()) {
						value = firstExev.asNumber().doubleValue();
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, firstExev, e);
					}
				} else {
					Expression secondExev = e.get(2, c);
					if (firstExev.isNumber()) {
						base = firstExev.asNumber().doubleValue();
						if (secondExev.isNumber()) {
							value = secondExev.asNumber().doubleValue();
						} else {
							return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, secondExev, e);
						}
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, firstExev, e);
					}
				}
				// Uses the change-of-base rule, so (log 2 8) computes log10(8) / log10(2), which
				// is 3 up to floating-point rounding.
				Optional<AtomNumber> result = AtomNumber
						.createNumber(Math.log10(value) / Math.log10(base));
				return result.isPresent() ? result.get()
						: STPError.fromNumberFormatException("Double", "NaN", e);
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( round number )
		definePrimitive("round", (e, c) -> {
			if (e.size() >= 2) {
				Expression exev = e.get(1).evaluate(c);
				if (exev.isNumber()) {
					// Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
					return AtomNumber.createNumber(Math.round(exev.asNumber().doubleValue()));
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, exev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( max number [...] )
		definePrimitive("max", (e, c) -> {
			if (e.size() >= 2) {
				Expression exev = e.get(1).evaluate(c);
				if (exev.isNumber()) {
					// Values are compared as doubles, but the result is built from the winning
					// AtomNumber itself rather than from its double. The comparison is strict, so
					// among equal values the earliest operand wins; min below works the same way.
					AtomNumber max = exev.asNumber();
					double maxD = max.doubleValue();
					double cxvd;
					Expression cexev;
					int len = e.size();
					for (int i = 2; i < len; ++i) {
						cexev = e.get(i).evaluate(c);
						if (cexev.isNumber()) {
							cxvd = cexev.asNumber().doubleValue();
							if (cxvd > maxD) {
								max = AtomNumber.createNumber(cexev.asNumber());
								maxD = cxvd;
							}
						} else {
							return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, cexev, e);
						}
					}
					return max;
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, exev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( min number [...] )
		definePrimitive("min", (e, c) -> {
			if (e.size() >= 2) {
				Expression exev = e.get(1).evaluate(c);
				if (exev.isNumber()) {
					AtomNumber min = exev.asNumber();
					double minD = min.doubleValue();
					double cxvd;
					Expression cexev;
					int len = e.size();
					for (int i = 2; i < len; ++i) {
						cexev = e.get(i).evaluate(c);
						if (cexev.isNumber()) {
							cxvd = cexev.asNumber().doubleValue();
							if (cxvd < minD) {
								min = AtomNumber.createNumber(cexev.asNumber());
								minD = cxvd;
							}
						} else {
							return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, cexev, e);
						}
					}
					return min;
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, exev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( mod integer integer )
		definePrimitive("mod", (e, c) -> {
			if (e.size() >= 3) {
				Expression first = e.get(1).evaluate(c);
				Expression second = e.get(2).evaluate(c);
				if (first.isNumber() && first.asNumber().hasIntValue()) {
					if (second.isNumber() && second.asNumber().hasIntValue()) {
						// Both operands must be integers, and a zero divisor is caught first.
						// Java's % takes the sign of the dividend, so (mod -7 3) gives -1 and (mod
						// 7 -3) gives 1.
						if (second.asNumber().isZero()) {
							return STPError.fromDivisionByZero(e);
						}
						return AtomNumber.createNumber(first.asNumber().longValue() % second.asNumber().longValue());
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, second, e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, first, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( max-num )
		definePrimitive("max-num", (e, c) -> {
			// These four give the bounds of Java long and int.
			return AtomNumber.createNumber(Long.MAX_VALUE);
		});
		// ( min-num )
		definePrimitive("min-num", (e, c) -> {
			return AtomNumber.createNumber(Long.MIN_VALUE);
		});
		// ( max-int )
		definePrimitive("max-int", (e, c) -> {
			return AtomNumber.createNumber(Integer.MAX_VALUE);
		});
		// ( min-int )
		definePrimitive("min-int", (e, c) -> {
			return AtomNumber.createNumber(Integer.MIN_VALUE);
		});
		// ( numerator rational )
		definePrimitive("numerator", (e, c) -> {
			if (e.size() >= 2) {
				Expression num = e.get(1, c);
				if (num.isNumber()) {
					return AtomNumber.createNumber(num.asNumber().rationalValue().getNumeratorL());
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Rational, num, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( denominator rational )
		definePrimitive("denominator", (e, c) -> {
			if (e.size() >= 2) {
				Expression num = e.get(1, c);
				if (num.isNumber()) {
					return AtomNumber.createNumber(num.asNumber().rationalValue().getDenominator());
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Rational, num, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( bitand number number )
		definePrimitive("bitand", (e, c) -> {
			if (e.size() >= 3) {
				Expression fexev = e.get(1).evaluate(c);
				if (fexev.isNumber() && fexev.asNumber().hasIntValue()) {
					Expression sexev = e.get(2).evaluate(c);
					if (sexev.isNumber() && sexev.asNumber().hasIntValue()) {
						// The bitwise primitives work on the 64-bit two's-complement long form of
						// integer operands.
						return AtomNumber.createNumber(fexev.asNumber().longValue() & sexev.asNumber().longValue());
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, sexev, e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, fexev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( bitior number number )
		definePrimitive("bitior", (e, c) -> {
			if (e.size() >= 3) {
				Expression fexev = e.get(1).evaluate(c);
				if (fexev.isNumber() && fexev.asNumber().hasIntValue()) {
					Expression sexev = e.get(2).evaluate(c);
					if (sexev.isNumber() && sexev.asNumber().hasIntValue()) {
						return AtomNumber.createNumber(fexev.asNumber().longValue() | sexev.asNumber().longValue());
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, sexev, e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, fexev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( bitxor number number )
		definePrimitive("bitxor", (e, c) -> {
			if (e.size() >= 3) {
				Expression fexev = e.get(1).evaluate(c);
				if (fexev.isNumber() && fexev.asNumber().hasIntValue()) {
					Expression sexev = e.get(2).evaluate(c);
					if (sexev.isNumber() && sexev.asNumber().hasIntValue()) {
						return AtomNumber.createNumber(fexev.asNumber().longValue() ^ sexev.asNumber().longValue());
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, sexev, e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, fexev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( bitnor number number )
		definePrimitive("bitnor", (e, c) -> {
			if (e.size() >= 3) {
				Expression fexev = e.get(1).evaluate(c);
				if (fexev.isNumber() && fexev.asNumber().hasIntValue()) {
					Expression sexev = e.get(2).evaluate(c);
					if (sexev.isNumber() && sexev.asNumber().hasIntValue()) {
						// Negated OR: (bitnor 0 0) gives -1 and (bitnor 5 3) gives -8.
						return AtomNumber
								.createNumber(~(fexev.asNumber().longValue() | sexev.asNumber().longValue()));
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, sexev, e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, fexev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( biteqv number number )
		definePrimitive("biteqv", (e, c) -> {
			if (e.size() >= 3) {
				Expression fexev = e.get(1).evaluate(c);
				if (fexev.isNumber() && fexev.asNumber().hasIntValue()) {
					Expression sexev = e.get(2).evaluate(c);
					if (sexev.isNumber() && sexev.asNumber().hasIntValue()) {
						// Negated XOR, which sets a bit wherever both inputs agree: (biteqv 5 5)
						// gives -1.
						return AtomNumber
								.createNumber(~(fexev.asNumber().longValue() ^ sexev.asNumber().longValue()));
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, sexev, e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, fexev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( bitash number number )
		definePrimitive("bitash", (e, c) -> {
			if (e.size() >= 3) {
				Expression fexev = e.get(1).evaluate(c);
				if (fexev.isNumber() && fexev.asNumber().hasIntValue()) {
					Expression sexev = e.get(2).evaluate(c);
					if (sexev.isNumber() && sexev.asNumber().hasIntValue()) {
						long integer = fexev.asNumber().longValue();
						long count = sexev.asNumber().longValue();
						// A positive count shifts left and a negative one shifts right keeping the
						// sign: (bitash 1 3) gives 8 and (bitash -8 -1) gives -4. Java uses only
						// the low six bits of a long shift count, so a count of 64 shifts by 0.
						return AtomNumber
								.createNumber(count < 0 ? integer >> -count : integer << count);
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, sexev, e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, fexev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( bitlsh number number )
		definePrimitive("bitlsh", (e, c) -> {
			if (e.size() >= 3) {
				Expression fexev = e.get(1).evaluate(c);
				if (fexev.isNumber() && fexev.asNumber().hasIntValue()) {
					Expression sexev = e.get(2).evaluate(c);
					if (sexev.isNumber() && sexev.asNumber().hasIntValue()) {
						long integer = fexev.asNumber().longValue();
						long count = sexev.asNumber().longValue();
						// Same as bitash, except that a right shift fills with zeros, so (bitlsh
						// -8 -1) gives 9223372036854775804.
						return AtomNumber
								.createNumber(count < 0 ? integer >>> -count : integer << count);
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, sexev, e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, fexev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( bitcount number )
		definePrimitive("bitcount", (e, c) -> {
			if (e.size() >= 2) {
				Expression fexev = e.get(1).evaluate(c);
				if (fexev.isNumber() && fexev.asNumber().hasIntValue()) {
					long i = fexev.asNumber().longValue();
					// Counts one bits for non-negative numbers and zero bits for negative ones,
					// that is, the bits that differ from the sign bit: 7 gives 3 and -8 gives 3,
					// since ~(-8) is 7.
					return AtomNumber.createNumber(Long.bitCount(i >= 0 ? i : ~i));
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, fexev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( bitnot number )
		definePrimitive("bitnot", (e, c) -> {
			if (e.size() >= 2) {
				Expression fexev = e.get(1).evaluate(c);
				if (fexev.isNumber() && fexev.asNumber().hasIntValue()) {
					return AtomNumber.createNumber(~fexev.asNumber().longValue());
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, fexev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});

		// Comparison
		// ( = expression [...] )
		definePrimitive("=", (e, c) -> {
			Expression first = e.get(1).evaluate(c);
			Expression evex;
			for (int i = 2; i < e.size(); ++i) {
				evex = e.get(i).evaluate(c);
				// Every later operand is compared with the first through equals; with a single
				// operand the result is true.
				if (!(evex.equals(first))) {
					return AtomBoolean.FALSE;
				}
			}
			return AtomBoolean.TRUE;
		});
		// ( != expression [...] )
		definePrimitive("!=", (e, c) -> {
			Expression first = e.get(1).evaluate(c);
			for (int i = 2; i < e.size(); ++i) {
				Expression evex = e.get(i).evaluate(c);
				// Only the first operand is compared with each of the others, so (!= 1 2 2) is
				// true even though the last two are equal.
				if (evex.equals(first)) {
					return AtomBoolean.FALSE;
				}
			}
			return AtomBoolean.TRUE;
		});
		// ( > expression [...] )
		definePrimitive(">", (e, c) -> {
			Expression first = e.get(1).evaluate(c);
			Expression evex;
			// Numbers compare by their double value, strings by String.compareTo on toString. The
			// first operand is compared with each other operand rather than pairwise along the
			// chain, so (> 5 1 3) is true. Mixing the two kinds gives a type error, and the <
			// primitive below follows the same rules.
			if (first.isNumber()) {
				double fval = first.asNumber().doubleValue();
				for (int i = 2; i < e.size(); ++i) {
					evex = e.get(i).evaluate(c);
					if (evex.isNumber()) {
						if (!(fval > evex.asNumber().doubleValue())) {
							return AtomBoolean.FALSE;
						}
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, evex, e);
					}
				}
				return AtomBoolean.TRUE;
			} else if (first instanceof AtomString) {
				String fstr = first.toString();
				for (int i = 2; i < e.size(); ++i) {
					evex = e.get(i).evaluate(c);
					if (evex instanceof AtomString) {
						if (!(fstr.compareTo(evex.toString()) > 0)) {
							return AtomBoolean.FALSE;
						}
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.String, evex, e);
					}
				}
				return AtomBoolean.TRUE;
			} else {
				return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, first, e);
			}
		});
		// ( < expression [...] )
		definePrimitive("<", (e, c) -> {
			Expression first = e.get(1).evaluate(c);
			Expression evex;
			if (first.isNumber()) {
				double fval = first.asNumber().doubleValue();
				for (int i = 2; i < e.size(); ++i) {
					evex = e.get(i).evaluate(c);
					if (evex.isNumber()) {
						if (!(fval < evex.asNumber().doubleValue())) {
							return AtomBoolean.FALSE;
						}
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, evex, e);
					}
				}
				return AtomBoolean.TRUE;
			} else if (first instanceof AtomString) {
				String fstr = first.toString();
				for (int i = 2; i < e.size(); ++i) {
					evex = e.get(i).evaluate(c);
					if (evex instanceof AtomString) {
						if (!(fstr.compareTo(evex.toString()) < 0)) {
							return AtomBoolean.FALSE;
						}
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.String, evex, e);
					}
				}
				return AtomBoolean.TRUE;
			} else {
				return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, first, e);
			}
		});
		// ( and expression [...] )
		definePrimitive("and", (e, c) -> {
			Expression ev;
			// Operands are evaluated in order and the first false stops evaluation; a non-boolean
			// gives an error, and with no operands the result is true. or mirrors this, stopping
			// at the first true and returning false when there are none.
			for (Expression ex : e.getOperands()) {
				ev = ex.evaluate(c);
				if (ev instanceof AtomBoolean) {
					if (!((AtomBoolean) ev).getValue()) {
						return AtomBoolean.FALSE;
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Boolean, ev, e);
				}
			}
			return AtomBoolean.TRUE;
		});
		// ( or expression [...] )
		definePrimitive("or", (e, c) -> {
			Expression ev;
			for (Expression ex : e.getOperands()) {
				ev = ex.evaluate(c);
				if (ev instanceof AtomBoolean) {
					if (((AtomBoolean) ev).getValue()) {
						return AtomBoolean.TRUE;
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Boolean, ev, e);
				}
			}
			return AtomBoolean.FALSE;
		});
		// ( not expression )
		definePrimitive("not", (e, c) -> {
			if (e.size() >= 2) {
				Expression evex = e.get(1).evaluate(c);
				if (evex instanceof AtomBoolean) {
					return AtomBoolean.from(!(((AtomBoolean) evex).getValue()));
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Boolean, evex, e);
				}
			} else if (e.size() == 1) {
				return AtomBoolean.FALSE;
			} else {
				return STPError.fromInvalidArgsLength(0, e);
			}
		});
		// ( assert expression )
		definePrimitive("assert", (e, c) -> {
			Expression condition = e.get(1).evaluate(c);
			if (condition instanceof AtomBoolean) {
				// A failed assertion is returned as an error value, not thrown, so it only stops
				// evaluation where the caller checks for errors, as begin does.
				return ((AtomBoolean) condition).getValue() ? AtomBoolean.TRUE : STPError.fromFailedAssertion(e);
			} else {
				return STPError.fromInvalidParameterType(STPPrimitiveTypes.Boolean, condition, e);
			}
		});

		// Memory info
		// ( is-identical obj& [...] )
		definePrimitive("is-identical", (e, c) -> {
			if (e.size() >= 2) {
				Expression first = e.get(1, c);
				// Identity uses ==, not equals; the evaluated operands include the first one as
				// well, so its value is compared with the one obtained just before.
				for (Iterator<Expression> it = e.evaluateOperands(c).iterator(); it.hasNext();) {
					if (first != it.next()) {
						return AtomBoolean.from(false);
					}
				}
				return AtomBoolean.from(true);
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});

		// List primitives
		// ( get list element )
		definePrimitive("get", (e, c) -> {
			if (e.size() >= 3) {
				int index = 0;
				Expression listEvex = e.get(1).evaluate(c);
				if (listEvex instanceof STPList) {
					STPList list = (STPList) listEvex;
					Expression indexEvex = e.get(2).evaluate(c);
					if (indexEvex.isNumber()) {
						index = indexEvex.asNumber().intValue();
						return list.get(index);
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, indexEvex, e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.List, listEvex, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( length list )
		definePrimitive("length", (e, c) -> {
			if (e.size() >= 2) {
				Expression evex = e.get(1).evaluate(c);
				if (evex.isList()) {
					return AtomNumber.createNumber(((STPList) evex).size());
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.List, evex, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( add list element ) or ( add list index element )
		definePrimitive("add", (e, c) -> {
			// With three items the element is appended in place and the same list is returned, so
			// every holder of that list sees the change. A non-list first operand instead gives a
			// new two-element list of it and the element.
			if (e.size() == 3) {
				Expression evex = e.get(1).evaluate(c);
				if (evex instanceof STPList) {
					STPList list = (STPList) evex;
					list.add(e.get(2).evaluate(c));
					return list;
				} else {
					List<Expression> list = new ArrayList<>();
					list.add(evex);
					list.add(e.get(2).evaluate(c));
					return new STPList(list);
				}
			} else if (e.size() >= 4) {
				// With four or more items the element is inserted at the index, and an index the
				// list rejects with IndexOutOfBoundsException becomes an index error. A non-list
				// first operand is wrapped into a one-element ArrayList, where only 0 and 1 are
				// accepted.
				Expression listEvex = e.get(1).evaluate(c);
				Expression indexEvex = e.get(2).evaluate(c);
				int index = -1;
				if (indexEvex.isNumber() && indexEvex.asNumber().hasIntValue()) {
					index = indexEvex.asNumber().intValue();
					if (listEvex instanceof STPList) {
						STPList list = (STPList) listEvex;
						try {
							list.add(index, e.get(3).evaluate(c));
							return list;
						} catch (IndexOutOfBoundsException ioobe) {
							return STPError.fromIndexOutOfBounds(index, list.size(), e);
						}
					} else {
						List<Expression> list = new ArrayList<>();
						try {
							list.add(listEvex);
							list.add(index, e.get(3).evaluate(c));
							return new STPList(list);
						} catch (IndexOutOfBoundsException ioobe) {
							return STPError.fromIndexOutOfBounds(index, list.size(), e);
						}
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, indexEvex, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( set list index newElem )
		definePrimitive("set", (e, c) -> {
			if (e.size() >= 4) {
				Expression listEvex = e.get(1).evaluate(c);
				Expression indexEvex = e.get(2).evaluate(c);
				int index = -1;
				if (indexEvex.isNumber() && indexEvex.asNumber().hasIntValue()) {
					index = indexEvex.asNumber().intValue();
					if (listEvex.isList()) {
						STPList list = listEvex.asList();
						try {
							// Replaces the element in place and returns the same list. A non-list
							// first operand is wrapped into a one-element list, so only index 0
							// works, and it yields a list of just the new element.
							list.set(index, e.get(3).evaluate(c));
							return list;
						} catch (IndexOutOfBoundsException ioobe) {
							return STPError.fromIndexOutOfBounds(index, list.size(), e);
						}
					} else {
						List<Expression> list = new ArrayList<>();
						try {
							list.add(listEvex);
							list.set(index, e.get(3).evaluate(c));
							return new STPList(list);
						} catch (IndexOutOfBoundsException ioobe) {
							return STPError.fromIndexOutOfBounds(index, list.size(), e);
						}
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, indexEvex, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(3, e);
			}
		});
		// ( remove list index )
		definePrimitive("remove", (e, c) -> {
			if (e.size() >= 3) {
				Expression listEvex = e.get(1).evaluate(c);
				Expression indexEvex = e.get(2).evaluate(c);
				int index = -1;
				if (indexEvex.isNumber() && indexEvex.asNumber().hasIntValue()) {
					index = indexEvex.asNumber().intValue();
					if (listEvex.isList()) {
						STPList list = listEvex.asList();
						try {
							// Removes in place and returns the same list; a non-list first operand
							// gives an empty list for index 0.
							list.remove(index);
							return list;
						} catch (IndexOutOfBoundsException ioobe) {
							return STPError.fromIndexOutOfBounds(index, list.size(), e);
						}
					} else {
						List<Expression> list = new ArrayList<>();
						try {
							list.add(listEvex);
							list.remove(index);
							return new STPList(list);
						} catch (IndexOutOfBoundsException ioobe) {
							return STPError.fromIndexOutOfBounds(index, list.size(), e);
						}
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, indexEvex, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( sublist list start end )
		definePrimitive("sublist", (e, c) -> {
			if (e.size() >= 4) {
				int start = 0, end = 0;
				Expression listEvex = e.get(1).evaluate(c);
				Expression startEvex = e.get(2).evaluate(c);
				if (startEvex.isNumber() && startEvex.asNumber().hasIntValue()) {
					start = startEvex.asNumber().intValue();
					Expression endEvex = e.get(3).evaluate(c);
					if (endEvex.isNumber() && endEvex.asNumber().hasIntValue()) {
						end = endEvex.asNumber().intValue();
						if (listEvex.isList()) {
							STPList list = listEvex.asList();
							// Java subList is half-open, so (sublist (a b c d) 1 3) gives (b c).
							return new STPList(list.copyElements().subList(start, end));
						} else {
							return STPError.fromInvalidParameterType(STPPrimitiveTypes.List, listEvex, e);
						}
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, endEvex, e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.Integer, startEvex, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(3, e);
			}
		});
		// ( random list )
		definePrimitive("random", (e, c) -> {
			if (e.size() >= 2) {
				Expression exev = e.get(1).evaluate(c);
				if (exev.isList()) {
					// Picks one element uniformly by index, with a new Random each call.
					return exev.asList().get((new Random()).nextInt(exev.asList().size()));
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.List, exev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( range [[begin] end [steps]] )
		definePrimitive("range", (e, c) -> {
			if (e.size() >= 2) {
				AtomNumber start = AtomNumber.createNumber(0), end = AtomNumber.createNumber(1),
						steps = AtomNumber.createNumber(1);
				Expression startExev, endExev, stepsExev;
				// One operand is the end, with start 0. Two are start and end. Three or more are
				// start, end and step, and extra operands are ignored. The step defaults to 1.
				if (e.size() == 2) {
					endExev = e.get(1, c);
					if (endExev.isNumber()) {
						end = endExev.asNumber();
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, endExev, e);
					}
				} else if (e.size() == 3) {
					startExev = e.get(1, c);
					if (startExev.isNumber()) {
						start = startExev.asNumber();
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, startExev, e);
					}
					endExev = e.get(2, c);
					if (endExev.isNumber()) {
						end = endExev.asNumber();
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, endExev, e);
					}
				} else {
					startExev = e.get(1, c);
					if (startExev.isNumber()) {
						start = startExev.asNumber();
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, startExev, e);
					}
					endExev = e.get(2, c);
					if (endExev.isNumber()) {
						end = endExev.asNumber();
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, endExev, e);
					}
					stepsExev = e.get(3, c);
					if (stepsExev.isNumber()) {
						steps = stepsExev.asNumber();
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, stepsExev, e);
					}
				}
				// A zero step would never move toward the end, so it is rejected before the loops.
				if (steps.isZero()) {
					return STPError.fromUnsupportedOperation("Steps must not be zero", e);
				}
				// The start is always the first element, even when it lies past the end, and the
				// end is inclusive: (range 3) gives (0 1 2 3), (range 5 1 -2) gives (5 3 1), and
				// (range 5 1) gives (5).
				AtomNumber currentValue = AtomNumber.createNumber(start);
				ArrayList<Expression> resultlist = new ArrayList<>();
				resultlist.add(currentValue);
				ArrayList<AtomNumber> augment = new ArrayList<>();
				augment.add(steps);
				// The step's sign picks the stop test, so a positive step counts up to the end and
				// a negative one counts down to it.
				if (steps.doubleValue() > 0) {
					while (true) {
						currentValue = currentValue.add(augment);
						if (currentValue.doubleValue() <= end.doubleValue()) {
							resultlist.add(currentValue);
						} else {
							break;
						}
					}
				} else {
					while (true) {
						currentValue = currentValue.add(augment);
						if (currentValue.doubleValue() >= end.doubleValue()) {
							resultlist.add(currentValue);
						} else {
							break;
						}
					}
				}
				return new STPList(resultlist);
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( append list [...] )
		definePrimitive("append", (e, c) -> {
			// Concatenates the list operands in order and skips any non-list operand: (append (1
			// 2) 3 (4)) gives (1 2 4).
			ArrayList<Expression> list = new ArrayList<>();
			for (Expression exev : e.evaluateOperands(c)) {
				if (exev.isList()) {
					list.addAll(exev.asList().copyElements());
				}
			}
			return new STPList(list);
		});
		// ( sort list function )
		definePrimitive("sort", (e, c) -> {
			if (e.size() >= 3) {
				Expression listExev = e.get(1, c);
				if (listExev.isList()) {
					Expression funcExev = e.get(2, c);
					if (funcExev.isFunction()) {
						Comparator<? super Expression> comparator = (a, b) -> {
							// The function receives both elements and must return exactly -1, 0 or
							// 1. Any other number, or a non-number, throws ExitRequest, the same
							// signal exit uses, which aborts the sort.
							Expression compRes = funcExev.asFunction().invoke(new STPList(a, b), c);
							if (compRes.isNumber()) {
								final int intv = compRes.asNumber().intValue();
								switch (intv) {
								case -1:
									return -1;
								case 0:
									return 0;
								case 1:
									return 1;
								default:
									throw new ExitRequest();
								}
							} else {
								throw new ExitRequest();
							}
						};
						// The sort runs on the list returned by copyElements, not on the source
						// STPList directly.
						List<Expression> list = listExev.asList().copyElements();
						list.sort(comparator);
						return new STPList(list);
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Function, funcExev, e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.List, listExev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( shuffle list )
		definePrimitive("shuffle", (e, c) -> {
			if (e.size() >= 2) {
				Expression listExev = e.get(1, c);
				if (listExev.isList()) {
					STPList list = STPList.copyFrom(listExev.asList());
					int len = list.size();
					int other;
					Expression otherElement;
					// Seeded from the current millisecond, so two shuffles started within the same
					// millisecond produce the same permutation.
					Random random = new Random(System.currentTimeMillis());
					for (int i = 0; i < len; ++i) {
						// Fisher–Yates on the list made by STPList.copyFrom: position i swaps with
						// a random index from i to len - 1, which makes every permutation equally
						// likely.
						other = i + random.nextInt(len - i);
						otherElement = list.getUnchecked(other);
						list.set(other, list.getUnchecked(i));
						list.set(i, otherElement);
					}
					return list;
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.List, listExev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( reverse list )
		definePrimitive("reverse", (e, c) -> {
			if (e.size() >= 2) {
				Expression listExev = e.get(1, c);
				if (listExev.isList()) {
					ArrayList<Expression> list = new ArrayList<>();
					for (Expression ex : listExev.asList()) {
						// Inserting each element at the front builds the reversed order in a new
						// list; the source is only read.
						list.add(0, ex);
					}
					return new STPList(list);
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.List, listExev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( flatten list )
		definePrimitive("flatten", (e, c) -> {
			if (e.size() >= 2) {
				Expression listExev = e.get(1, c);
				if (listExev.isList()) {
					return listExev.asList().flatten();
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.List, listExev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( keep list function )
		definePrimitive("keep", (e, c) -> {
			if (e.size() >= 3) {
				Expression listExev = e.get(1, c);
				if (listExev.isList()) {
					Expression funcExev = e.get(2, c);
					if (funcExev.isFunction()) {
						STPFunction func = funcExev.asFunction();
						STPList list = listExev.asList();
						Expression current, res;
						ArrayList<Expression> result = new ArrayList<>();
						for (int index = 0; index < list.size(); ++index) {
							current = list.get(index);
							// The predicate receives the element, its index and the whole list,
							// and must return a boolean; any other result stops the call with a
							// type error. Kept elements keep their original order.
							res = func.invoke(new STPList(current, AtomNumber.createNumber(index), list), c);
							if (res.isBoolean()) {
								if (res.asBoolean().getValue()) {
									result.add(current);
								}
							} else {
								return STPError.fromInvalidParameterType(STPPrimitiveTypes.Function, res, e);
							}
						}
						return new STPList(result);
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Function, funcExev, e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.List, listExev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( find list function )
		definePrimitive("find", (e, c) -> {
			if (e.size() >= 3) {
				Expression listExev = e.get(1, c);
				if (listExev.isList()) {
					Expression funcExev = e.get(2, c);
					if (funcExev.isFunction()) {
						STPFunction func = funcExev.asFunction();
						STPList list = listExev.asList();
						Expression res;
						for (int index = 0; index < list.size(); ++index) {
							// Same call shape as keep; returns the index of the first element the
							// predicate accepts, or -1 when none does.
							res = func.invoke(new STPList(list.get(index), AtomNumber.createNumber(index), list),
									c);
							if (res.isBoolean()) {
								if (res.asBoolean().getValue()) {
									return AtomNumber.createNumber(index);
								}
							} else {
								return STPError.fromInvalidParameterType(STPPrimitiveTypes.Function, res, e);
							}
						}
						return AtomNumber.createNumber(-1);
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.Function, funcExev, e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.List, listExev, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});

		// String primitives
		// ( code-points string )
		definePrimitive("code-points", (e, c) -> {
			if (e.size() >= 2) {
				Expression evex = e.get(1).evaluate(c);
				if (evex.isString()) {
					List<Expression> chars = new ArrayList<Expression>();
					String str = evex.asString().getValue();
					int length = str.length();
					int codePoint;
					// Steps by code point, so a character outside the Basic Multilingual Plane
					// gives one number, not two UTF-16 halves; "A" gives (65).
					for (int offset = 0; offset < length; offset += Character.charCount(codePoint)) {
						codePoint = str.codePointAt(offset);
						chars.add(AtomNumber.createNumber(codePoint));
					}
					return new STPList(chars);
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.String, evex, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( codes-to-string list )
		definePrimitive("codes-to-string", (e, c) -> {
			if (e.size() >= 2) {
				Expression evex = e.get(1).evaluate(c);
				if (evex.isList()) {
					StringBuilder builder = new StringBuilder();
					for (Expression ex : evex.asList()) {
						if (ex.isNumber()) {
							// The inverse of code-points: each number is appended as one code
							// point.
							builder.appendCodePoint(ex.asNumber().intValue());
						} else {
							return STPError.fromInvalidParameterType(STPPrimitiveTypes.Number, ex, e);
						}
					}
					return AtomString.from(builder.toString());
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.String, evex, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( to-uppercase string )
		definePrimitive("to-uppercase", (e, c) -> {
			if (e.size() >= 2) {
				Expression evex = e.get(1).evaluate(c);
				if (evex.isString()) {
					// toUpperCase and toLowerCase use the JVM's default locale, so the result can
					// depend on it; in a Turkish locale, for example, "i" does not uppercase to
					// "I".
					return AtomString.from(evex.asString().getValue().toUpperCase());
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.String, evex, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( to-lowercase string )
		definePrimitive("to-lowercase", (e, c) -> {
			if (e.size() >= 2) {
				Expression evex = e.get(1).evaluate(c);
				if (evex.isString()) {
					return AtomString.from(evex.asString().getValue().toLowerCase());
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.String, evex, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( chars expr )
		definePrimitive("chars", (e, c) -> {
			if (e.size() >= 2) {
				Expression evex = e.get(1).evaluate(c);
				if (evex.isStringOrIdentifier()) {
					List<Expression> chars = new ArrayList<Expression>();
					// Splits by UTF-16 char, so, unlike code-points, a character outside the Basic
					// Multilingual Plane becomes two one-char strings.
					for (char ch : evex.getValueString().toCharArray()) {
						chars.add(AtomString.from(ch + ""));
					}
					return new STPList(chars);
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.String_Or_Identifier, evex, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( value-string expression )
		definePrimitive("value-string", (e, c) -> {
			if (e.size() >= 2) {
				Expression exev = e.get(1, c);
				// value-string gives the printed value and code-string below gives the source
				// form, the same two renderings out uses for print and printc.
				return AtomString.from(exev.getValueString());
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( code-string expression )
		definePrimitive("code-string", (e, c) -> {
			if (e.size() >= 2) {
				Expression exev = e.get(1, c);
				return AtomString.from(exev.getCodeString());
			} else {
				return STPError.fromInvalidArgsLength(1, e);
			}
		});
		// ( join [...] )
		definePrimitive("join", (e, c) -> {
			String concatenation = "";
			for (int i = 1, len = e.size(); i < len; ++i) {
				// Concatenates value strings with no separator; with no operands the result is the
				// empty string.
				concatenation += e.get(i).evaluate(c).getValueString();
			}
			return AtomString.from(concatenation);
		});
		// ( split string regex )
		definePrimitive("split", (e, c) -> {
			if (e.size() >= 3) {
				Expression evex = e.get(1).evaluate(c);
				Expression regexEx = e.get(2).evaluate(c);
				if (evex.isStringOrIdentifier()) {
					if (regexEx.isStringOrIdentifier()) {
						String string = evex.getValueString();
						String regex = regexEx.getValueString();
						List<Expression> strings = new ArrayList<Expression>();
						// String.split takes a regular expression and drops trailing empty
						// strings, so splitting "a,b,," on "," gives ("a" "b").
						for (String substring : string.split(regex)) {
							strings.add(AtomString.from(substring));
						}
						return new STPList(strings);
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.String_Or_Identifier, regexEx,
								e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.String_Or_Identifier, evex, e);
				}
			} else {
				return STPError.fromInvalidArgsLength(2, e);
			}
		});
		// ( regex match replace text )
		definePrimitive("regex", (e, c) -> {
			if (e.size() >= 4) {
				Expression matchEvex = e.get(1).evaluate(c);
				Expression replaceEvex = e.get(2).evaluate(c);
				Expression textEvex = e.get(3).evaluate(c);
				if (matchEvex.isStringOrIdentifier()) {
					if (replaceEvex.isStringOrIdentifier()) {
						if (textEvex.isStringOrIdentifier()) {
							String match = matchEvex.getValueString();
							String replace = replaceEvex.getValueString();
							String text = textEvex.getValueString();
							// replaceAll treats the pattern as a regular expression and gives $
							// and \ special meaning in the replacement, so "$1" inserts the first
							// captured group.
							return AtomString.from(text.replaceAll(match, replace));
						} else {
							return STPError.fromInvalidParameterType(STPPrimitiveTypes.String_Or_Identifier,
									textEvex, e);
						}
					} else {
						return STPError.fromInvalidParameterType(STPPrimitiveTypes.String_Or_Identifier,
								replaceEvex, e);
					}
				} else {
					return STPError.fromInvalidParameterType(STPPrimitiveTypes.String_Or_Identifier, matchEvex,
							e);
				}
			} else {
				return STPError.fromInvalidArgsLength(3, e);
			}
		});
	}
}
