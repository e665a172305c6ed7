/*
 * Wraps a function from an argument list and a context to an expression, with optional declared
 * input types and return type. invoke applies the stored function. For a non-primitive action,
 * built from an expression, that function ignores its arguments and always returns the same
 * expression, which getExpression exposes.
 */
package de.obderex.STP;

import java.util.List;
import java.util.function.BiFunction;

public class Action {
	private boolean primitive = true;

	private List<String> inputTypes;
	private String returnType;

	private BiFunction<STPList, Context, Expression> action;

	Action(List<String> inputTypes, String returnType, BiFunction<STPList, Context, Expression> action) {
		this.inputTypes = inputTypes;
		this.returnType = returnType;
		this.action = action;
	}

	Action(List<String> inputTypes, BiFunction<STPList, Context, Expression> action) {
		this.inputTypes = inputTypes;
		this.returnType = null;
		this.action = action;
	}

	Action(BiFunction<STPList, Context, Expression> action) {
		this.inputTypes = null;
		this.returnType = null;
		this.action = action;
	}

	Action(Expression expr, Context ctx) {
		this.inputTypes = null;
		this.returnType = null;
		this.action = (l, c) -> {
			return expr;
		};
		this.primitive = false;
	}

	Expression invoke(STPList args, Context ctx) {
		return action.apply(args, ctx);
	}

	String getReturnType() {
		return returnType;
	}

	List<String> getInputTypes() {
		return inputTypes;
	}

	boolean isPrimitive() {
		return primitive;
	}

	BiFunction<STPList, Context, Expression> getAction() {
		return action;
	}

	/**
	 * Primitive actions give null. Otherwise the stored lambda is applied with null arguments,
	 * which it ignores, so the wrapped expression comes back.
	 */
	Expression getExpression() {
		if (primitive) {
			return null;
		} else {
			return action.apply(null, null);
		}
	}
}
