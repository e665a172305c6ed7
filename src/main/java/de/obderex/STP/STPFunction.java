/*
 * Represents a user function as a parameter list and a body expression; Parser.block builds one
 * from {params -> body} and from builds one out of a list. matchesConstrains tests each
 * constrained parameter's predicate against the arguments, and invoke binds the arguments in a
 * subcontext of the caller's context and evaluates the body there. Both methods evaluate the
 * arguments in the calling context, so a caller that uses both evaluates each argument twice. A
 * function evaluates to itself.
 */
package de.obderex.STP;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class STPFunction implements Expression {

  private STPList parameters = new STPList();
  private Expression expression = new STPList();

  private STPFunction() {}


  public STPFunction(STPList parameters, Expression expression) {
    this.parameters = parameters;
    this.expression = expression;
  }


  /**
   * One element is the body with no parameters; with two or more, the first must be a list of
   * parameters (else empty) and the second is the body, the rest ignored; an empty list gives no
   * parameters and an empty body list.
   */
  static public Optional<STPFunction> from(List<Expression> list) {
    int size = list.size();
    STPFunction func = new STPFunction();

    if (size == 1) {
      func.expression = list.get(0);
      
    } else if (size >= 2) {
      if (!list.get(0).isList()) {return Optional.empty();}

      func.parameters = list.get(0).asList();
      func.expression = list.get(1);
    }

    return Optional.of(func);
  }


  public Expression copyDeep() {return new STPFunction(this.parameters.copyDeep().asList(), this.expression.copyDeep());}

  @Override
  public Expression evaluate(Context context) {
    return this;
  }

  @Override
  public String getType() {return "Function";}


  @Override
  public Expression getOperator() {return this;}

  @Override
  public STPList asList() {
    List<Expression> exps = new ArrayList<Expression>();
    exps.add(AtomIdentifier.from(this.getType()));
    exps.add(this.parameters);
    exps.add(this.expression);
    return new STPList(exps);
  }



  /**
   * Plain parameters always pass. For a list parameter (constrain x p), the argument is evaluated
   * in callingCtx and bound to x, and p evaluated there must give boolean true; any other list or
   * a non-boolean result fails. Bindings accumulate in one subcontext, so later predicates see
   * earlier parameters.
   */
  public boolean matchesConstrains(STPList args, Context callingCtx) {
    Context functionCtx = callingCtx.createSubcontext();
    int len = this.parameters.size();

    for (int i = 0; i < len; i++) {
      if (this.parameters.get(i).isList()) {
        STPList list = this.parameters.get(i).asList();

        if (!list.get(0).equals(AtomIdentifier.from("constrain"))) {return false;}
        functionCtx.put(list.get(1), args.get(i, callingCtx));
        Expression result = list.get(2).evaluate(functionCtx);

        if (!result.isBoolean()) {return false;}
        if (!result.asBoolean().getValue()) {return false;}
      }
    }

    return true;
  }

  public Expression invoke(STPList args, Context callingCtx) {
    Context functionCtx = callingCtx.createSubcontext();
    // The argument list as passed, before the loop below evaluates its elements, is bound to
    // @args.
    functionCtx.put(AtomIdentifier.from("@args"), args);
    int len = this.parameters.size();

    for (int i = 0; i < len; i++) {
      // Only the first parameters.size() arguments are bound by name; any extra ones are reachable
      // only through @args.
      Expression arg = args.get(i, callingCtx);

      // A constrained parameter (constrain name predicate) binds under its name.
      Expression parameter = this.parameters.get(i);
      functionCtx.put(parameter.isList() ? parameter.asList().get(1) : parameter, arg);
    }

    return this.expression.evaluate(functionCtx);
  }






  @Override
  public String getValueString() {
    return "Function(parameters: " + this.parameters.getValueString() + ", expression: " + this.expression.getValueString() + ")";
  }


  @Override
  public String getCodeString() {
    return this.getValueString();
  }

  @Override
  public String toString() {return this.getValueString();}
}
