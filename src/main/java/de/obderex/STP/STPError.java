/*
 * Represents an error as an ordinary value made of four parts: the failing function, an error type
 * name, a description and the source expression. An error evaluates to itself, so it can travel
 * through evaluation and stand in for a result, as in Expression.from. The named factories build
 * each kind from the offending call list and take the function name from its first element. The
 * collection methods don't reveal the parts; asList gives them as a list headed by Error.
 */
package de.obderex.STP;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class STPError implements Expression, STPCollection {
  /**
   * These defaults remain whenever from receives a shorter or ill-typed list.
   */
  private Expression func = AtomIdentifier.from(".unknown");
  public Expression getFunc() {return func;}


  private AtomIdentifier type = AtomIdentifier.from("Unknown");
  public AtomIdentifier getErrorType() {return type;}


  private AtomString desc = AtomString.from("Unknown");
  public AtomString getDesc() {return desc;}


  private Expression source = AtomVoid.VOID;
  public Expression getSource() {return source;}


  private STPError() {}
  private STPError(String func, String errorType, String desc, Expression expression) {
    if (func != null) {
      this.func = AtomIdentifier.from(func);
      this.type = AtomIdentifier.from(errorType);
      this.desc = AtomString.from(desc);
      this.source = expression;
    } else {
      // With a null func name the function is taken from the source expression's operator instead.
      this.func = expression.getOperator();
      this.type = AtomIdentifier.from(errorType);
      this.desc = AtomString.from(desc);
      this.source = expression;
    }
    evaluate(null);
  }
  private STPError(Expression f, AtomIdentifier t, AtomString d, Expression s) {
    this.func = f;
    this.type = t;
    this.desc = d;
    this.source = s;
  }


  public Expression copyDeep() {return new STPError(func.copyDeep(), (AtomIdentifier) type.copyDeep(), (AtomString) desc.copyDeep(), source.copyDeep());}



  /**
   * Fills the parts by position; an element of the wrong class at index 1 or 2 is ignored and the
   * default kept, e.g. a string at index 1 leaves the type as Unknown.
   */
  static public STPError from(List<Expression> list) {
    int size = list.size();
    STPError err = new STPError();


    if (size >= 1) {
      err.func = list.get(0);
    }

    if (size >= 2 && list.get(1) instanceof AtomIdentifier) {
      err.type = (AtomIdentifier) list.get(1);
    }

    if (size >= 3 && list.get(2) instanceof AtomString) {
      err.desc = (AtomString) list.get(2);
    }

    if (size >= 4) {
      err.source = list.get(3);
    }

    return err;
  }

  static public STPError fromFailedAssertion(STPList e) {
    return new STPError("assert", "Assertion-Failed", "The condition evaluated to false", e);
  }

  static public STPError fromParseError(String s, Expression e) {
    return new STPError("parse", "Parse-Error", s, e);
  }

  static public STPError fromParseError(String s) {
    return new STPError("parse", "Parse-Error", s, AtomVoid.VOID);
  }

  static public STPError fromInvalidParameterType(Expression.STPPrimitiveTypes expectedType, Expression evarg, STPList e) {
    // Factories taking a call list e use e.get(0).toString() as the function name, so e is
    // expected to be the whole call with its operator first.
    return new STPError(e.get(0).toString(), "Invalid-Type", "Expected " + expectedType + ", got " + evarg.getType() + "[" + evarg.getValueString() + "]", e);
  }

  static public STPError fromInvalidArgsLength(int minSize, STPList e) {
    return new STPError(e.get(0).toString(), "Invalid-Parameter-List-Length", "This functions requires " + minSize + " arguments", e);
  }

  static public STPError fromInvalidArgsLength(String desc, STPList e) {
    return new STPError(e.get(0).toString(), "Invalid-Parameter-List-Length", desc, e);
  }

  static public STPError fromUnsupportedOperation(String desc, STPList e) {
    // Unsupported-Operation records an empty function name rather than the operator of e.
    return new STPError("", "Unsupported-Operation", desc, e);
  }

  static public STPError fromMissingOverload(Expression id, Expression args, STPList e) {
    return new STPError(e.get(0).toString(), "Missing-Overload", "There exists no function identifiable by " + id + " where the predicates hold for the arguments " + args, e);
  }

  static public STPError fromNumberFormatException(String type, String source, STPList e) {
    return new STPError(e.get(0).toString(), "Invalid-Number-Format", source + " is not a valid representation of " + type, e);
  }

  static public STPError fromDivisionByZero(STPList e) {
    return new STPError(e.get(0).toString(), "Division-By-Zero", "The result of any number divided by 0 is undefined", e);
  }

  static public STPError fromIndexOutOfBounds(int index, int size, STPList e) {
    return new STPError(e.get(0).toString(), "Index-Out-Of-Bounds", "Index " + index + " is out of bounds for size " + size, e);
  }

  static public STPError fromIOException(String desc, STPList e) {
    return new STPError(e.get(0).toString(), "IO-Exception", desc, e);
  }



  @Override
  public boolean isError() {return true;}

  @Override
  public Expression evaluate(Context context) throws STPErrorException {
    return this;
  }

  @Override
  public String getType() {return "Error";}


  @Override
  public Expression getOperator() {return this;}

  @Override
  public STPList asList() {
    List<Expression> exps = new ArrayList<Expression>();
    exps.add(AtomIdentifier.from(this.getType()));
    exps.add(this.func);
    exps.add(this.type);
    exps.add(this.desc);
    exps.add(this.source);
    return new STPList(exps);
  }




  @Override
  public Iterator<Expression> iterator() {
    return null;
  }

  @Override
  public Expression set(int index, Expression e) {
    return STPError.fromUnsupportedOperation("This error is immutable", this.asList());
  }

  @Override
  public Expression get(int index) {
    return STPError.fromUnsupportedOperation("This error is immutable", this.asList());
  }

  @Override
  public Expression getUnchecked(int index) {
    return STPError.fromUnsupportedOperation("This error is immutable", this.asList());
  }

  @Override
  public int size() {return 0;}


  @Override
  public String getValueString() {
    // Also used as toString, so string concatenation of an error shows all four parts.
    return "Error(func: " + this.func.getValueString() + ", type: " + this.type.getValueString() + ", desc: " + this.desc.getValueString() + ", source: " + this.source.getValueString() + ")";
  }


  @Override
  public String getCodeString() {
    return this.asList().getCodeString();
  }

  @Override
  public String toString() {return this.getValueString();}
}
