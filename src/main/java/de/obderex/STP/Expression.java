/*
 * Defines the common interface for every value the interpreter handles, covering both parsed code
 * and runtime results: each one can be evaluated, reports a type name and prints as code or as a
 * value. Expression.from turns source text into an expression through the shared Parser. The
 * default is/as methods test the runtime class; each as method returns null on a mismatch instead
 * of throwing, so callers check the matching is method first or handle null.
 */
package de.obderex.STP;

public interface Expression {

  static enum STPPrimitiveTypes {
    Array,
    Boolean,
    Rational,
    Identifier,
    JavaObject,
    Null,
    String,
    Void,
    Error,
    Function,
    List,
    Map,
    Pair,
    Structure,
    Collection,
    Atom,
    Number,
    Constrain,
    Integer,
    String_Or_Identifier
  }


  Expression evaluate(Context context) throws STPErrorException;
  String getType();
  Expression getOperator();
  /**
   * Shallow copies default to the same instance; every implementing type must supply copyDeep
   * itself.
   */
  default Expression copyShallow() {return this;}
  Expression copyDeep();


  static Expression from(String s) {
    // STPError is itself an Expression whose evaluate returns itself, so a parse failure comes
    // back as a value in place of the parsed tree rather than being thrown.
    Either<Expression, STPError> r = Parser.PARSER.parse(s);
    return r.hasLeft() ? r.getLeft() : r.getRight();
  }


  default boolean isNumber() {return this instanceof AtomNumber;}
  default boolean isAtom() {return this instanceof Atom;}
  default boolean isList() {return this instanceof STPList;}
  default boolean isFunction() {return this instanceof STPFunction;}
  default boolean isError() {return this instanceof STPError;}
  default boolean isMap() {return this instanceof STPMap;}
  default boolean isString() {return this instanceof AtomString;}
  default boolean isIdentifier() {return this instanceof AtomIdentifier;}
  default boolean isACollection() {return this instanceof STPCollection;}
  default boolean isBoolean() {return this instanceof AtomBoolean;}

  default boolean isStringOrIdentifier() {
    return isString() || isIdentifier();
  }

  /**
   * NULL and VOID are checked by reference against the shared instances, so only those exact
   * objects count.
   */
  default boolean isNull() {
    return this == AtomNull.NULL;
  }

  default boolean isVoid() {
    return this == AtomVoid.VOID;
  }

  /**
   * Each as method yields null when the type does not match, e.g. asNumber on a string atom.
   */
  default AtomNumber asNumber() {return isNumber() ? (AtomNumber) this : null;}
  default Atom asAtom() {return isAtom() ? (Atom) this : null;}
  default STPList asList() {return isList() ? (STPList) this : null;}
  default STPFunction asFunction() {return isFunction() ? (STPFunction) this : null;}
  default STPError asError() {return isError() ? (STPError) this : null;}
  default STPMap asMap() {return isMap() ? (STPMap) this : null;}
  default AtomString asString() {return isString() ? (AtomString) this : null;}
  default STPCollection asCollection() {return isACollection() ? (STPCollection) this : null;}
  default AtomBoolean asBoolean() {return isBoolean() ? (AtomBoolean) this : null;}



  String getCodeString();
  String getValueString();
}
