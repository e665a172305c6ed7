/*
 * Turns source text into the expression tree the interpreter evaluates, by recursive descent over
 * the token list from Tokenizer. parse resets the errors and the token cursor, then program reads
 * one prefixExpression and requires EOF. The fields tokens, token and currentToken form the cursor
 * that accept, expect and nextToken advance; each rule reads the current token and returns null on
 * failure, usually after recording a message in errors. Surface syntax becomes lists: blocks
 * become begin lists or STPFunction, brackets get, periods get-prop and prefix characters eval,
 * quote, quasiquote or unquote.
 */
package de.obderex.STP;

import java.util.List;

/* This is a parser from stp source code into (stp expressions -> stplisp-structure)
 *
 */
public class Parser {

  /**
   * Holds per-parse state in its fields; parse resets them, so each parse on this instance
   * discards the cursor and errors of the previous one.
   */
  public static Parser PARSER = new Parser();



  private List<Token> tokens = null;
  private Token token = null;
  private int currentToken = -1;

  private STPList errors = new STPList();
  private STPList getErrors() {return STPList.copyFrom(errors);}


  /* Create an internal list of tokens from an input string using the Tokenizer class
   */
  void generateTokenList(String s) {
    tokens = Tokenizer.tokenize(s);
    currentToken = 0;
    if (tokens.isEmpty()) {
      // An empty token list gets a synthetic EOF token, so program meets EOF at once.
      token = new Token(0, "", Token.Type.EOF);
    } else {
      token = tokens.get(currentToken);
    }
  }



  Token getToken(int index) {
    if (tokens.size() <= index) {
      // Reading past the end yields a fresh EOF token at column -1, so the cursor can keep
      // advancing without an index exception.
      return new Token(-1, "", Token.Type.EOF);
    } else {
      return tokens.get(index);
    }
  }


  Token nextToken() {
    return token = getToken(++currentToken);
  }


  boolean type(Token.Type t) {
    return token.type == t;
  }

  boolean errorUnexpectedToken(Token t, Token.Type et) {
    // Reports the current token's type, text and column; returns false so expect can pass it on
    // directly as its failure result.
    errors.add(STPError.fromParseError("Error: Unexpected token " + token.type + "[" + token.value + "] at column " + token.position + ". Expected " + et));
    return false;
  }

  boolean error(String s) {
    errors.add(STPError.fromParseError(s));
    return true;
  }



  /**
   * accept consumes only on a match and records nothing; expect records an error on a mismatch.
   */
  boolean accept(Token.Type t) {
    if (this.token.type == t) {
      nextToken();
      return true;
    } else {
      return false;
    }
  }

  boolean expect(Token.Type t) {
    if (this.token.type == t) {
      nextToken();
      return true;
    } else {
      return errorUnexpectedToken(this.token, t);
    }
  }


  boolean acceptSkipWhitespace(Token.Type t) {
    // Skips at most one WHITESPACE token before the match.
    accept(Token.Type.WHITESPACE);
    return accept(t);
  }


  boolean expectSkipWhitespace(Token.Type t) {
    accept(Token.Type.WHITESPACE);
    return expect(t);
  }


  /**
   * Returns null without consuming when the current token is not an atom type, so baseExpression
   * can fall through to it last.
   */
  Atom atom() {
    Atom r = null;

    if (this.token.type == Token.Type.IDENTIFIER) {
      // true and false are booleans; every other name stays an identifier.
      Atom literal = Atom.from(this.token.value);
      r = literal.isBoolean() ? literal : AtomIdentifier.from(this.token.value);
      nextToken();
    } else if (this.token.type == Token.Type.STRING) {
      r = Atom.from(this.token.value);
      nextToken();
    } else if (this.token.type == Token.Type.INTEGER) {
      // An integer token may carry a leading minus, a radix prefix 0b, 0d, 0o or 0x after it, and
      // underscores. Example: "-0x1_F" gives negative, start 3, radix 16, digits "1F" = 31, result
      // -31.
      boolean negative = this.token.value.charAt(0) == '-';
      int start = negative ? 1 : 0;
      int radix = 10;
      // The length check lets a lone "0" parse as decimal; any other second character leaves radix
      // 10 and start unchanged, so "012" parses as 12.
      if (this.token.value.charAt(start) == '0' && this.token.value.length() >= start + 2) {
        switch(this.token.value.charAt(start + 1)) {
          case 'b':
            radix = 2;
            start += 2;
            break;

          case 'd':
            radix = 10;
            start += 2;
            break;

          case 'o':
            radix = 8;
            start += 2;
            break;

          case 'x':
            radix = 16;
            start += 2;
            break;
        }
      }
      try {
        // parseInt throws for values outside int range, which is reported as "Invalid Integer"
        // with r left null.
        int i = Integer.parseInt(this.token.value.substring(start).replace("_", ""), radix);
        r = AtomNumber.createNumber(negative ? -i : i);
      } catch (NumberFormatException exc) {r = null; error("Invalid Integer");}
      // The token is consumed even on failure; the null r then makes the enclosing rule fail.
      nextToken();
    } else if (this.token.type == Token.Type.FLOAT) {
      try {
      // An empty Optional and an unparsable text both end up as "Invalid Decimal".
      r = AtomNumber.createNumber(Float.parseFloat(this.token.value)).orElse(null);
      } catch(NumberFormatException e) {}
      if (r == null) {error("Invalid Decimal");}
      nextToken();
    } else if (this.token.type == Token.Type.FRACTION) {
      // An invalid fraction gives null without a message of its own; the enclosing rule then
      // reports the missing expression.
      r = AtomRational.createRational(this.token.value).orElse(null);
      nextToken();
    }


    return r;
  }

  Expression bracketblock() {
    // Parses [a b ...] into a plain list; returns null without consuming when no LEFT_BRACKET is
    // current.
    if (accept(Token.Type.LEFT_BRACKET)) {
      STPList l = new STPList();
      accept(Token.Type.WHITESPACE);

      // At EOF prefixExpression returns null, so an unclosed bracket ends with an error here
      // rather than looping forever.
      while (this.token.type != Token.Type.RIGHT_BRACKET) {
        Expression e = prefixExpression();
        if (e == null) {error("Expected EXPRESSION or RIGHT_BRACKET. Column " + this.token.position); return null;}
        l.add(e);
        accept(Token.Type.WHITESPACE);
      }

      if (!expect(Token.Type.RIGHT_BRACKET)) {return null;}

      return l;
    } else {return null;}
  }



  Expression list() {
    // Parses (a b ...) into a list; returns null without consuming when no LEFT_PARANTHESE is
    // current.
    if (accept(Token.Type.LEFT_PARANTHESE)) {
      STPList l = new STPList();
      boolean expectPair = false;
      accept(Token.Type.WHITESPACE);

      // A period after the first element marks a pair
      for (int i = 0; this.token.type != Token.Type.RIGHT_PARANTHESE; i++) {

        // The period must be followed by whitespace; (1 . 2) is rebuilt through the two-argument
        // STPList constructor, while (1 . 2 3) fails as "This is a List, not a Pair".
        if (i == 1 && accept(Token.Type.PERIOD)) {
          expectPair = true;
          if (!expect(Token.Type.WHITESPACE)) {return null;}
        }

        Expression e = prefixExpression();
        if (e == null) {error("Expected EXPRESSION or RIGHT_PARANTHESE. Column " + this.token.position); return null;}
        l.add(e);
        accept(Token.Type.WHITESPACE);
      }

      if (!expect(Token.Type.RIGHT_PARANTHESE)) {return null;}

      if (expectPair) {

        if (l.size() == 2) {
          return new STPList(l.getUnchecked(0), l.getUnchecked(1));
        } else {
          error("This is a List, not a Pair. Column " + this.token.position);
          return null;}
      } else {
        return l;
      }
    } else {return null;}
  }


  Expression block() {
    // {a b} becomes a list with begin inserted before a and b; {x y -> e1 e2} becomes an
    // STPFunction with parameter list (x y) and as body the lambda list opened with "begin" and
    // holding e1 and e2.
    if (accept(Token.Type.LEFT_BRACE)) {
      STPList list = new STPList();
      STPList lambda = new STPList("begin");
      boolean isLambda = false;
      accept(Token.Type.WHITESPACE);

      while (this.token.type != Token.Type.RIGHT_BRACE) {
        // Only the first ARROW switches to the body, and it must be followed by whitespace.
        if (!isLambda && accept(Token.Type.ARROW)) {
          isLambda = true;
          if (!accept(Token.Type.WHITESPACE)) {error("Expected WHITESPACE after ARROW. Column " + this.token.position); return null;}
        }
        Expression e = prefixExpression();
        if (e == null) {error("Expected EXPRESSION or RIGHT_BRACE. Column " + this.token.position); return null;}
        (isLambda ? lambda : list).add(e);
        accept(Token.Type.WHITESPACE);
      }


      if (!expect(Token.Type.RIGHT_BRACE)) {return null;}

      return isLambda ? new STPFunction(list, lambda) : list.add(0, AtomIdentifier.from("begin"));
    } else {return null;}
  }


  Expression expressionSuffix(Expression toBeWrapped) {
    // f(a b) becomes (f a b): the argument list is parsed and the callee inserted at its front.
    if (this.token.type == Token.Type.LEFT_PARANTHESE) {
      Expression e = list();
      if (e != null && e.isList()) {
        e.asList().add(0, toBeWrapped);
        return e;
      } else {return null;}

    } else if (this.token.type == Token.Type.LEFT_BRACKET) {
      Expression bracketblock = bracketblock();
      if (bracketblock != null) {
        // x[i] becomes (get x i) using only the first bracket element, and suffixes chain: a[1][2]
        // gives (get (get a 1) 2).
        Expression e = new STPList(AtomIdentifier.from("get"), toBeWrapped, bracketblock.asList().get(0));

        Expression nexte = expressionSuffix(e);
        return nexte != null ? nexte : e;

      } else {return null;}

    } else if (accept(Token.Type.COLON)) {
      if (accept(Token.Type.WHITESPACE)) {
        return toBeWrapped;
      } else {
        Expression constrainEx = expression();
        return new STPList("constrain", toBeWrapped, constrainEx);
      }

    } else if (this.token.type == Token.Type.COMMA && getToken(currentToken + 1).type == Token.Type.WHITESPACE) {
      expect(Token.Type.COMMA);
      expect(Token.Type.WHITESPACE);

    } else if (accept(Token.Type.PERIOD)) {
      // The property is a baseExpression, so a.b.c chains to (get-prop (get-prop a b) c).
      Expression property = baseExpression();
      if (property == null) {error("Expected EXPRESSION after PERIOD. Column " + this.token.position); return null;}
      Expression e = new STPList(AtomIdentifier.from("get-prop"), toBeWrapped, property);

      Expression nexte = expressionSuffix(e);
      return nexte != null ? nexte : e;
    }

    return toBeWrapped;
  }


  Expression baseExpression() {
    Expression e;

    // block and list return null without consuming when their opening token is absent, so trying
    // them first leaves the token for atom.
    e = block();
    if (e != null) {return e;}

    e = list();
    if (e != null) {return e;}

    return atom();
  }



  Expression prefixExpression() {
    // Prefix characters wrap the following expression in eval, quote, quasiquote or unquote

    if (accept(Token.Type.QUESTION_MARK)) {
      // Prefixes nest and apply to the whole suffixed expression after them, e.g. ?'a.b gives
      // (eval (quote (get-prop a b))).
      Expression inner = prefixExpression();
      if (inner != null) {
        return new STPList("eval", inner);
      } else {return null;}

    } else if (accept(Token.Type.APOSTROPHE)) {
      Expression inner = prefixExpression();
      if (inner != null) {
        return new STPList("quote", inner);
      } else {return null;}

    } else if (accept(Token.Type.BACKTICK)) {
      Expression inner = prefixExpression();
      if (inner != null) {
        return new STPList("quasiquote", inner);
      } else {return null;}

    } else if (accept(Token.Type.COMMA)) {
      Expression inner = prefixExpression();
      if (inner != null) {
        return new STPList("unquote", inner);
      } else {return null;}

    } else {
      return expression();
    }
  }


  Expression expression() {
    Expression e = baseExpression();
    return expressionSuffix(e);
  }


  Expression program() {
    // Any number of leading WHITESPACE tokens is skipped.
    while (accept(Token.Type.WHITESPACE)) {
    }

    Expression e = prefixExpression();

    if (e != null) {
      // A failed EOF check records two messages: the unexpected-token one from expect, then
      // "Expected EOF".
      if (!expect(Token.Type.EOF)) {
        error("Expected EOF");
        return null;
      } else {
        return e;
      }
    } else {
      return null;
    }
  }


  Either<Expression, STPError> parse(String s) {
    // Start the parser process
    errors = new STPList();
    generateTokenList(s);
    Expression programRes = program();


    if (programRes != null) {
      return Either.fromLeft(programRes);
    } else {
      // Only the earliest recorded error is attached, wrapped with the whole input text in a
      // Parse-Error.
      return Either.fromRight(STPError.fromParseError("Invalid expression: \"" + s + '"', new STPList(getErrors().get(0))));
    }
  }
}
