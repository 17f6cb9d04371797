package jopt.analysis.domains;

/**
 * A function which, for all arguments, returns one constant value.
 */
public class ConstantFunction implements Function {
	
	
	// *** FIELDS *****************************************************************
	
	/**
	 * Holds implementations of abstract functions (delegation).
	 */
	protected Function.DefaultImplementations defaultImplementations = new Function.DefaultImplementations(this);
	
	/**
	 * The function's domain.
	 */
	protected Set domain = null;
	
	/**
	 * The function's range.
	 */
	protected Set range = null;
	
	/**
	 * Value to return.
	 */
	protected Element value = null;
	
	
	// *** CONSTRUCTORS ***********************************************************
	
	/**
	 * Creates new constant function which assigns each element of the domain the
	 * same value.
	 *
	 * @param domain Function domain.
	 * @param range Set of function values.
	 * @param value Value to assign for all elements of domain.
	 * @exception FunctionException If the value is not a member of
	 * the function's range.
	 */
	public ConstantFunction (Set domain, Set range, Element value)
	throws FunctionException {
		// value is checked against the range once, here, so apply() needs no check.
		if (!range.isElement(value))
			throw new FunctionException("value is not element of constant functions range");
		// domain is stored unchecked; apply() ignores its argument, so no domain membership is
		// enforced.
		this.domain = domain;
		this.range = range;
		this.value = value;
	}
	
	
	// *** FUNCTION ***************************************************************
	
	public Set getDomain()  {
		return domain;
	}
	
	public Set getRange()  {
		return range;
	}
	
	/**
	 * @param element Function argument.
	 * @return value to set for all arguments of the domain
	 */
	public Element apply(Element element)  {
		// The same instance is returned on every call, never a copy.
		return value;
	}
	
	/**
	 * Returns a string representation suitable for human user.
	 *
	 * @return String describing function.
	 */
	public String toString() {
		return defaultImplementations.toString();
	}
	
	public boolean equals(Object obj) {
		return defaultImplementations.equals(obj);
	}
	
	
	// *** MAIN *******************************************************************
	
	public static void main(String[] args) {
		CompleteLattice bitVector = new BitVectorLattice(2);
		try {
			// Maps every element of the 2-bit lattice to top, (1,1).
			Function f = new ConstantFunction(bitVector, bitVector, bitVector.top());
			System.err.println(f);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
	
}
