/*
 * Splits source text into a flat list of typed tokens and can also express that list as nested
 * STPList expressions. tokenize makes one pass over the characters and tracks three kinds of
 * state: inside a string, nested comment depth, and a pending escape. It collects word characters
 * in a buffer and passes that buffer to getToken whenever it reaches a delimiter, whitespace, an
 * arrow or a comment boundary. getToken sorts each word into string, integer, float, fraction,
 * identifier or error. tokenizeToExpr runs tokenize and wraps every token as a four-element list.
 */
package de.obderex.STP;

import java.util.ArrayList;
import java.util.List;

import de.obderex.STP.Token.Type;

public class Tokenizer {

	private static int getUnicodeCodepoint(final String s) {
		int codepoint = 0xFFFD;
		if(s.length() >= 2
				&& (s.charAt(0) == '\\' || s.charAt(0) == '^')
				&& s.charAt(1) == 'u') {
			try {
				codepoint = Integer.parseInt(s.substring(2, 6), 16);
			} catch(final NumberFormatException | IndexOutOfBoundsException e) {}
		}
		return codepoint;
	}

	/**
	 * True only for an optional minus followed by one or more decimal digits, so "-12" passes
	 * while "", "-" and "1_0" fail; tokenize uses it to decide whether a period continues a
	 * number.
	 */
	private static boolean isDecimalInteger(final String s) {
		final int len = s.length();
		if(len < 1) {
			return false;
		}
		final char first = s.charAt(0);
		if(first == '-') {
			if(len == 1) {
				return false;
			}
		} else if(!Character.isDigit(first)) {
			return false;
		}
		for(int i = 1; i < len; ++i) {
			if(!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sorts one buffered word that starts at pos and returns null for an empty word, which lets
	 * callers flush the buffer unconditionally; error tokens keep the word and append a message to
	 * its value.
	 */
	public static Token getToken(final int pos, final String s) {
		if(s.length() < 1) {
			return null;
		}
		final char c = s.charAt(0);
		// A word that starts with a quote must also end with one, and a lone quote counts as an
		// error because its length is 1.
		if(s.startsWith("\"")) {
			if(s.length() > 1 && s.endsWith("\"")) {
				return new Token(pos, s, Type.STRING);
			}
			return new Token(pos, s + "<Expected STRING>", Type.ERROR);
		}
		// Because && binds tighter than ||, this means a minus followed by a digit, or any leading
		// digit; "-x" and "-" fall through to IDENTIFIER.
		if(c == '-'
				&& s.length() >= 2
				&& Character.digit(s.charAt(1), 10) != -1
				|| Character.digit(c, 10) != -1) {
			int start = 0;
			boolean fractionSlashEncountered = false,
					periodEncountered = false;
			if(c == '-') {
				start = 1;
			}
			final int len = s.length();
			int radix = 10;
			// A "0b", "0o", "0d" or "0x" prefix switches the radix and is skipped, so "0x1F" is
			// read from "1F" in base 16 and "0d" means base 10.
			if(s.length() >= start+1 && s.charAt(start) == '0'
					&& s.length() >= start+2) {
				switch(s.charAt(start+1)) {
				case 'b': radix = 2; start += 2; break;
				case 'd': radix = 10; start += 2; break;
				case 'o': radix = 8; start += 2; break;
				case 'x': radix = 16; start += 2; break;
				}
			}
			// A character that is not a digit in the radix may only be one '/', one '.', or an '_'
			// separator; "1_000" is INTEGER, "3/4" is FRACTION, "1.5/2" gives an Invalid FLOAT
			// error, and "0b12" gives Invalid INTEGER because 2 is not a binary digit.
			for(int i = start; i < len; ++i) {
				if(Character.digit(s.charAt(i), radix) == -1) {
					if(s.charAt(i) == '/') {
						if(fractionSlashEncountered) {
							return new Token(pos,
									s + "Invalid FRACTION", Type.ERROR);
						} else if(periodEncountered) {
							return new Token(pos,
									s + "Invalid FLOAT", Type.ERROR);
						}
						fractionSlashEncountered = true;
					} else if(s.charAt(i) == '.') {
						if(periodEncountered) {
							return new Token(pos,
									s + "Invalid FLOAT", Type.ERROR);
						} else if(fractionSlashEncountered) {
							return new Token(pos,
									s + "Invalid FRACTION", Type.ERROR);
						}
						periodEncountered = true;
					} else if(s.charAt(i) != '_') {
						return new Token(pos,
								s + "Invalid " + (fractionSlashEncountered
										? "FRACTION"
										: (periodEncountered
												? "FLOAT"
												: "INTEGER")),
										Type.ERROR);
					}
				}
			}
			if(fractionSlashEncountered) {
				return new Token(pos, s, Type.FRACTION);
			} else if(periodEncountered) {
				return new Token(pos, s, Type.FLOAT);
			}
			return new Token(pos, s, Type.INTEGER);
		}
		return new Token(pos, s, Type.IDENTIFIER);
	}

	/**
	 * Builds tokens in source order and ends with an EOF token at the text length. startOfStrToken
	 * holds the offset of the first buffered character and is moved past every delimiter, so each
	 * flushed word carries its own start position.
	 */
	public static List<Token> tokenize(final String s) {
		final List<Token> tokens = new ArrayList<>();
		boolean instring = false;
		int commentLevel = 0;
		int escapeLevel = 0;
		int startOfStrToken = 0;
		final StringBuilder strToken = new StringBuilder();
		final char[] characters = s.toCharArray();
		for(int pos = 0; pos < characters.length; ++pos) {
			int c = characters[pos];
			// A backslash or caret sets escapeLevel to 2, and it drops by one at the end of each
			// pass, so it is still positive only while the next character is handled. Listed
			// letters map to control characters; any other character passes through unchanged.
			if(escapeLevel > 0) {
				switch(c) {
				case 'b':  c = '\b';    escapeLevel = 0;
										break;
				case 'f':  c = '\f';    escapeLevel = 0;
										break;
				case 'l':  c = 0x85;    escapeLevel = 0;
										break;
				case 'n':  c = '\n';    escapeLevel = 0;
										break;
				case 'r':  c = '\r';    escapeLevel = 0;
										break;
				case 's':  c = ' ';     escapeLevel = 0;
										break;
				case 't':  c = '\t';    escapeLevel = 0;
										break;
				// The substring starts at the escape character so that getUnicodeCodepoint sees
				// its prefix, and pos then skips the four hex digits.
				case 'u':  if(pos+4 < characters.length) {
					c = getUnicodeCodepoint(
							s.substring(pos - 1, pos + 5));
					pos += 4;
					escapeLevel = 0;
				} else {
					tokens.add(new Token(pos, s.substring(pos-1, characters.length), Type.ERROR));
				}               break;
				}
			}
			// Every character inside a comment lands here, so comment text is never buffered.
			// Outside strings, runs of whitespace and comment text collapse into WHITESPACE
			// tokens.
			if(Character.isWhitespace(c) || commentLevel > 0) {
				if(instring) {
					strToken.appendCodePoint(c);
				} else {
					if(commentLevel > 0 && pos+1 < characters.length) {
						if(c == '*' && characters[pos+1] == '/'
								|| c == '/' && characters[pos+1] == '*') {
							if(c == '*' && characters[pos+1] == '/') {
								Token t = getToken(startOfStrToken,
										strToken.toString());
								if(t != null) tokens.add(t);
								strToken.setLength(0);
								startOfStrToken = pos + 2;
								--commentLevel;
								++pos;
							} else {
								Token t = getToken(startOfStrToken,
										strToken.toString());
								if(t != null) tokens.add(t);
								strToken.setLength(0);
								startOfStrToken = pos + 2;
								++commentLevel;
								++pos;
							}
							continue;
						}
					}
					Token t = getToken(startOfStrToken, strToken.toString());
					if(t != null) tokens.add(t);
					strToken.setLength(0);
					startOfStrToken = pos+1;
					// Only one WHITESPACE token is kept per run, and it holds the first whitespace
					// character of that run.
					if(tokens.isEmpty() || tokens.get(tokens.size() - 1).type != Type.WHITESPACE) {
						tokens.add(new Token(pos, new StringBuilder().appendCodePoint(c).toString(), Type.WHITESPACE));
					}
				}
			} else if(!instring) {
				if(escapeLevel == 0) {
					if(pos+1 < characters.length) {
						// These two-character checks run before the switches, so "->" and the
						// comment opener take priority over buffering '-' or '/' as word
						// characters.
						if(c == '-' && characters[pos+1] == '>') {
							Token t = getToken(startOfStrToken, strToken.toString());
							if(t != null) tokens.add(t);
							strToken.setLength(0);
							startOfStrToken = pos+2;
							tokens.add(new Token(pos, "->", Type.ARROW));
							++pos;
							continue;
						}
						else if(c == '/' && characters[pos+1] == '*') {
							Token t = getToken(startOfStrToken, strToken.toString());
							if(t != null) tokens.add(t);
							strToken.setLength(0);
							startOfStrToken = pos + 2;
							commentLevel = 1;
							++pos;
							continue;
						} else if(c == '*' && characters[pos+1] == '/') {
							tokens.add(new Token(pos, "*/", Type.ERROR));
							break;
						}
					}
					// Delimiters flush the pending word before the next switch adds their own
					// token, which keeps tokens in source order.
					switch(c) {
					case '\'':
					case '(':
					case ')':
					case ',':
					case ':':
					case ';':
					case '?':
					case '[':
					case ']':
					case '`':
					case '{':
					case '}': {
						Token t = getToken(startOfStrToken, strToken.toString());
						if(t != null) tokens.add(t);
						strToken.setLength(0);
						startOfStrToken = pos + 1;
					}
					}
					switch(c) {
					// The opening quote goes into the buffer rather than triggering a flush, and
					// later characters take the string branch until an unescaped closing quote.
					case '"':  instring = true;
							   strToken.appendCodePoint(c);
							   break;
					case '\'': tokens.add(new Token(pos, new StringBuilder().appendCodePoint(c).toString(), Type.APOSTROPHE));
							   break;
					case '(':  tokens.add(new Token(pos, new StringBuilder().appendCodePoint(c).toString(), Type.LEFT_PARANTHESE));
							   break;
					case ')':  tokens.add(new Token(pos, new StringBuilder().appendCodePoint(c).toString(), Type.RIGHT_PARANTHESE));
							   break;
					case ',':  tokens.add(new Token(pos, new StringBuilder().appendCodePoint(c).toString(), Type.COMMA));
							   break;
					// A period after a decimal integer stays in the word, so "3.14" becomes one
					// FLOAT. By contrast, "a.b" yields IDENTIFIER, PERIOD, IDENTIFIER, and "0x1.5"
					// splits into INTEGER, PERIOD, INTEGER because "0x1" is not decimal.
					case '.':  if(isDecimalInteger(strToken.toString())) {
						strToken.appendCodePoint(c);
					} else {
						Token t = getToken(startOfStrToken, strToken.toString());
						if(t != null) tokens.add(t);
						strToken.setLength(0);
						startOfStrToken = pos + 1;
						tokens.add(new Token(pos, new StringBuilder().appendCodePoint(c).toString(), Type.PERIOD));
					}               break;
					case ':':  tokens.add(new Token(pos, new StringBuilder().appendCodePoint(c).toString(), Type.COLON));
							   break;
					case ';':  tokens.add(new Token(pos, new StringBuilder().appendCodePoint(c).toString(), Type.SEMICOLON));
							   break;
					case '?':  tokens.add(new Token(pos, new StringBuilder().appendCodePoint(c).toString(), Type.QUESTION_MARK));
							   break;
					case '[':  tokens.add(new Token(pos, new StringBuilder().appendCodePoint(c).toString(), Type.LEFT_BRACKET));
							   break;
					case '\\':
					// The escape character itself is never buffered.
					case '^':  escapeLevel = 2;
							   break;
					case ']':  tokens.add(new Token(pos, new StringBuilder().appendCodePoint(c).toString(), Type.RIGHT_BRACKET));
							   break;
					case '`':  tokens.add(new Token(pos, new StringBuilder().appendCodePoint(c).toString(), Type.BACKTICK));
							   break;
					case '{':  tokens.add(new Token(pos, new StringBuilder().appendCodePoint(c).toString(), Type.LEFT_BRACE));
							   break;
					case '}':  tokens.add(new Token(pos, new StringBuilder().appendCodePoint(c).toString(), Type.RIGHT_BRACE));
							   break;
					default :  strToken.appendCodePoint(c);
					}
				} else {
					// Outside a string, an escaped character that is not whitespace is buffered
					// literally, so an escaped bracket becomes part of a word instead of its own
					// token.
					strToken.appendCodePoint(c);
				}
			} else if(c == '"') {
				if(escapeLevel == 0) {
					instring = false;
				}
				strToken.appendCodePoint(c);
			} else if(c != '\\' && c != '^') {
				strToken.appendCodePoint(c);
			} else if(escapeLevel == 0) {
				escapeLevel = 2;
			} else {
				strToken.appendCodePoint(c);
			}
			// an escape only applies to the character following it
			if(escapeLevel > 0) --escapeLevel;
		}
		// Flushes any word still buffered when the text ends; an unterminated string therefore
		// reaches getToken and comes back as an error.
		Token t = getToken(startOfStrToken, strToken.toString());
		if(t != null) tokens.add(t);
		tokens.add(new Token(characters.length, "EOF", Type.EOF));
		return tokens;
	}

	/**
	 * Turns each token into a list of the identifier Token, its type name, its value as a string
	 * and its position, and gathers these into one outer STPList. tlist is cleared after each
	 * copyFrom so it can be refilled for the next token.
	 */
	public static Expression tokenizeToExpr(final String s) {
		final List<Token> tokens = tokenize(s);
		final List<Expression> list = new ArrayList<>();
		final List<Expression> tlist = new ArrayList<>();
		for(final Token t : tokens) {
			tlist.add(AtomIdentifier.from("Token"));
			tlist.add(AtomIdentifier.from(t.type.toString()));
			tlist.add(AtomString.from(t.value));
			tlist.add(AtomNumber.createNumber(t.position));
			list.add(STPList.copyFrom(tlist));
			tlist.clear();
		}
		return new STPList(list);
	}
}
