/*
 * Holds one lexical token as a plain mutable record of its text, its kind and an integer position,
 * all public fields set by the single constructor.
 */
package de.obderex.STP;

public class Token {
	
	/**
	 * After ERROR, the single-character kinds run through the printable ASCII punctuation in
	 * code-point order from ! to ~; the kinds after TILDE cover identifiers, literals, end of
	 * input, whitespace and arrows.
	 */
	enum Type {
		ERROR,
		EXCLAMATION_MARK, // !
		DOUBLE_QUOTES,    // "
		NUMBER_SIGN,      // #
		DOLLAR_SIGN,      // $
		PERCENT_SIGN,     // %
		AMPERSAND,        // &
		APOSTROPHE,       // '
		LEFT_PARANTHESE,  // (
		RIGHT_PARANTHESE, // )
		ASTERISK,         // *
		PLUS_SIGN,        // +
		COMMA,            // ,
		MINUS_SIGN,       // -
		PERIOD,           // .
		SLASH,            // /
		COLON,            // :
		SEMICOLON,        // ;
		LESS_THAN,        // <
		EQUALS,           // =
		GREATER_THAN,     // >
		QUESTION_MARK,    // ?
		AT_SIGN,          // @
		LEFT_BRACKET,     // [
		BACKSLASH,        // \
		RIGHT_BRACKET,    // ]
		CARET,            // ^
		UNDERSCORE,       // _
		BACKTICK,         // `
		LEFT_BRACE,       // {
		PIPE,             // |
		RIGHT_BRACE,      // }
		TILDE,            // ~
		
		IDENTIFIER,
		STRING,
		INTEGER,
		FLOAT,
		FRACTION,
		EOF,
		WHITESPACE,
		ARROW,
		
	}
	
	public String value;
	public Type type;
	public int position;
	
	public Token(int position, String value, Type type) {
		this.value = value;
		this.type = type;
		this.position = position;
	}
	
}
