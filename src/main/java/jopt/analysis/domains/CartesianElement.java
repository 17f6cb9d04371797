package jopt.analysis.domains;

/**
 * An element of a Cartesian product of sets: one component per set.
 */
public class CartesianElement implements Element {
	
	
	// *** FIELDS *****************************************************************
	
	/**
	 * The components, in the order of the sets of the product.
	 */
	protected Element[] elements = null;
	
	
	// *** CONSTRUCTORS ***********************************************************
	
	/**
	 * @param elements the components; the array is copied, so the caller may
	 * reuse it (as <code>CartesianElementEnumeration</code> does)
	 */
	public CartesianElement(Element[] elements) {
		this.elements = elements.clone();
	}
	
	
	// *** ELEMENT ****************************************************************
	
	/**
	 * The components in parentheses, e.g. <code>((0,0),(0,0,0))</code>.
	 */
	public String toString() {
		String result = "(";
		for (int i=0; i<elements.length; i++)
			result += (i==0? "" : ",") + elements[i];
		return result + ")";
	}
	
}
