package jopt.analysis.domains;

/**
 * Thrown when a function is undefined for an argument or cannot be built
 * from the given parts.
 */
public class FunctionException extends Exception {
	
	public FunctionException(String message) {
		super(message);
	}
	
}
