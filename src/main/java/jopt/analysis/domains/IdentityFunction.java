package jopt.analysis.domains;

/**
 * The function which returns its argument, on one set.
 */
public class IdentityFunction implements Function {
	
	
	// *** FIELDS *****************************************************************
	
	/**
	 * Domain and range of the function.
	 */
	protected Set set = null;
	
	
	// *** CONSTRUCTORS ***********************************************************
	
	public IdentityFunction(Set set) {
		this.set = set;
	}
	
	
	// *** FUNCTION ***************************************************************
	
	/**
	 * @return <code>element</code> itself, not a copy
	 */
	public Element apply(Element element) {
		return element;
	}
	
	public Set getDomain() {
		return set;
	}
	
	public Set getRange() {
		return set;
	}
	
}
