package jopt.analysis.domains;

/**
 * A complete partially ordered set resulting from a Cartesian product of
 * CPOs.
 */
public class CartesianProductCompletePartiallyOrderedSet
	extends CartesianProductPartiallyOrderedSet
	implements CompletePartiallyOrderedSet {
	
	
	// *** CARTESIANPRODUCTCOMPLETEPARTIALLYORDEREDSET ***************************
	
	/**
	 * Creates a set which is the Cartesian product of complete partial orders.
	 * @param sets complete partially ordered sets for fields in <code>CartesianElement</code>s
	 */
	public CartesianProductCompletePartiallyOrderedSet(CompletePartiallyOrderedSet[] sets) {
		// Only complete partial orders are accepted here, which is what lets bottom() cast each
		// entry of sets back.
		super(sets);
	}
	
	// *** SHORT-CUT-FORMS ********************************************************
	
	public CartesianProductCompletePartiallyOrderedSet(CompletePartiallyOrderedSet set1, CompletePartiallyOrderedSet set2) {
		// Short forms wrap their arguments into an array in the given order.
		this(new CompletePartiallyOrderedSet[] { set1, set2 } );
	}
	public CartesianProductCompletePartiallyOrderedSet(CompletePartiallyOrderedSet set1, CompletePartiallyOrderedSet set2, CompletePartiallyOrderedSet set3) {
		this(new CompletePartiallyOrderedSet[] { set1, set2, set3 } );
	}
	public CartesianProductCompletePartiallyOrderedSet(CompletePartiallyOrderedSet set1, CompletePartiallyOrderedSet set2, CompletePartiallyOrderedSet set3, CompletePartiallyOrderedSet set4) {
		this(new CompletePartiallyOrderedSet[] { set1, set2, set3, set4 } );
	}
	public CartesianProductCompletePartiallyOrderedSet(CompletePartiallyOrderedSet set1, CompletePartiallyOrderedSet set2, CompletePartiallyOrderedSet set3, CompletePartiallyOrderedSet set4, CompletePartiallyOrderedSet set5) {
		this(new CompletePartiallyOrderedSet[] { set1, set2, set3, set4, set5 } );
	}
	
	// *** CPO ********************************************************************
	
	public Element bottom() {
		// Bottom is taken component by component. Example: bit-vector lattices of 2 and 3 bits
		// give ((0,0),(0,0,0)).
		Element[] bottoms = new Element[sets.length];
		for (int i=0; i<sets.length; i++)
			bottoms[i] = ((CompletePartiallyOrderedSet)sets[i]).bottom();
		return new CartesianElement(bottoms);
	}
	
}
