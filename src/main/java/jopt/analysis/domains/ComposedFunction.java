package jopt.analysis.domains;

/**
 * A composition of two functions.<br>
 * If <code>F = f o g</code>, then <code>ran g == dom f</code>, and
 * <code>F: dom g &rarr; ran f</code> with
 * <div align="center">
 * <code>&forall; element &isin; dom(F): F(element) = f(g(element))</code>
 * </div>
 */
public class ComposedFunction implements Function {
	
	
	// *** FIELDS *****************************************************************
	
	/**
	 * The first function.
	 */
	protected Function f = null;
	
	/**
	 * The second function.
	 */
	protected Function g = null;
	
	/**
	 * Holds implementations of abstract methods.
	 */
	protected Function.DefaultImplementations defaultImplementations = new Function.DefaultImplementations(this);
	
	
	// *** CONSTRUCTORS ***********************************************************
	
	/**
	 * Creates new function by composition of two functions
	 *
	 * @param f First function to use.
	 * @param g Second function to use.
	 * @exception FunctionException If g's range is not f's domain.
	 */
	public ComposedFunction(Function f, Function g) throws FunctionException {
		// Sets are compared with equals(Object). BitVectorLattice does not override it, so the
		// same lattice instance is needed; two separately built BitVectorLattice(2) objects do not
		// match.
		if (!g.getRange().equals(f.getDomain()))
			throw new FunctionException("g's range must be the same as f's domain");
		this.f = f;
		this.g = g;
	}
	
	
	// *** FUNCTION ***************************************************************
	
	/**
	 * Calls the functions f(g(element)).
	 *
	 * @param element Function argument.
	 * @return Function result.
	 * @exception FunctionException If function is undefined for 
	 * the given argument.
	 */
	public Element apply(Element element) throws FunctionException {
		// g runs first; an exception from g propagates and f is never called.
		return f.apply(g.apply(element));
	}
	
	public Set getDomain() {
		// The composition accepts what g accepts and yields what f yields.
		return g.getDomain();
	}
	
	public Set getRange() {
		return f.getRange();
	}
	
	/**
	 * Only contains equal functions.
	 *
	 * @param obj Object to compare to.
	 * @return True iff <code>obj</code> is also a function and they are equal.
	 * @see Function
	 */	
	public boolean equals(Object obj) {
		return defaultImplementations.equals(obj);
	}
	
	/**
	 * Returns a string representation suitable for human user.
	 *
	 * @return String describing the function.
	 * f o g
	 */
	public String toString() {
		// Printed in math order: f appears first even though g is applied first.
		return f.toString() + " o " + g.toString();
	}
	
	// *** MAIN *******************************************************************
	
	/**
	 * For testing only.
	 */
	public static void main(String[] args) {
		CompleteLattice bitVector = new BitVectorLattice(2);
		try {
			Function top = new ConstantFunction(bitVector, bitVector, bitVector.top());
			Function bottom = new ConstantFunction(bitVector, bitVector, bitVector.bottom());
			// bottom o top: every argument maps to the all-zero element.
			System.err.println(new ComposedFunction(bottom, top));
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
}
