/*
 * Unchecked exception that carries only a message string.
 */
package de.obderex.STP;

public class STPErrorException extends RuntimeException {
  public STPErrorException(String message) {
    super(message);
  }
}
