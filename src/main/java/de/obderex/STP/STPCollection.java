/*
 * Indexed element access for collection values such as STPError; the Context overloads fetch an
 * element and evaluate it.
 */
package de.obderex.STP;

public interface STPCollection extends Iterable<Expression> {
  Expression set(int index, Expression e);
  Expression get(int index);

  Expression getUnchecked(int index);

  default Expression get(int index, Context context) {return get(index).evaluate(context);}
  default Expression getUnchecked(int index, Context context) {return getUnchecked(index).evaluate(context);}

  int size();
}
