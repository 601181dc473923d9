/*
 * Unchecked exception taking only a message, with no cause.
 */
package fr.m2m.hal.exceptions;

public class HALInternalException extends RuntimeException {
	public HALInternalException(String message) {
		super(message);
	}
}
