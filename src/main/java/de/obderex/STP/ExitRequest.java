package de.obderex.STP;

/*
 * This is not an exception, but an exit request. It indicates that this program needs to quit
*/
public class ExitRequest extends RuntimeException {}
