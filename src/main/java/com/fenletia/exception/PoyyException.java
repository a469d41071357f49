/*
 * A checked exception that carries only a message string.
 */
package com.fenletia.exception;

public class PoyyException extends Exception {
	private static final long serialVersionUID = 1L;

	public PoyyException(String message){
		super(message);
	}
}
