package jopt.analysis.domains;

/**
 * A set which is the result of partial orders' Cartesian product.
 * <p>
 * As in CartesianProductSet, all defined methods make use of the corresponding
 * methods of the sets of the Cartesian product (which are accessible via
 * <code>this.sets[i]</code>).
 */
public class CartesianProductPartiallyOrderedSet extends CartesianProductSet implements PartiallyOrderedSet {
	
	
	// *** CARTESIANPRODUCTPODOMAIN **********************************************
	
	/**
	 * Creates a set which is the Cartesian product of partial orders.
	 * @param sets posets for fields in <code>CartesianElement</code>s
	 */
	public CartesianProductPartiallyOrderedSet(PartiallyOrderedSet[] sets) {
		// Posets are stored as plain sets; le() casts them back, which is valid only because of
		// this parameter type.
		super(sets);
	}
	
	// *** CARTESIANPRODUCTDOMAIN SHORT-CUT-FORMS *********************************
	
	public CartesianProductPartiallyOrderedSet(PartiallyOrderedSet set1, PartiallyOrderedSet set2) {
		this(new PartiallyOrderedSet[] { set1, set2 } );
	}
	public CartesianProductPartiallyOrderedSet(PartiallyOrderedSet set1, PartiallyOrderedSet set2, PartiallyOrderedSet set3) {
		this(new PartiallyOrderedSet[] { set1, set2, set3 } );
	}
	public CartesianProductPartiallyOrderedSet(PartiallyOrderedSet set1, PartiallyOrderedSet set2, PartiallyOrderedSet set3, PartiallyOrderedSet set4) {
		this(new PartiallyOrderedSet[] { set1, set2, set3, set4 } );
	}
	public CartesianProductPartiallyOrderedSet(PartiallyOrderedSet set1, PartiallyOrderedSet set2, PartiallyOrderedSet set3, PartiallyOrderedSet set4, PartiallyOrderedSet set5) {
		this(new PartiallyOrderedSet[] { set1, set2, set3, set4, set5 } );
	}
	
	// *** POSET ******************************************************************
	
	/**
	 * True iff <code>x&lt;=y</code> but <code>!x.equals(y)</code>.
	 * @param x first <code>CartesianElement</code>
	 * @param y second <code>CartesianElement</code>
	 * @return true iff <code>x&lt;=y</code> but <code>!x.equals(y)</code>
	 */
	public boolean lt(Element x, Element y) {
		// Strictness comes from le() and equals(), so component le() must be reflexive for this to
		// hold.
		if (le(x, y) && !equals(x, y))
			return true;
		else
			return false;
	}
	
	/**
	 * For the Cartesian product <code>A x B</code> the order on <code>(x, y)</code>
	 * with <code>x,y &isin; A x B</code> is defined as <code>x &le; y</code> iff
	 * <code>x[i]&le;y[i]</code> with <code>i=1..n</code> where <code>n</code> is the
	 * number of dimensions.
	 *
	 * @param x first <code>CartesianElement</code>
	 * @param y second <code>CartesianElement</code>
	 * @return true iff <code>x&le;y</code>
	 */
	public boolean le(Element x, Element y) {
		// Non-Cartesian arguments or a wrong number of components give false rather than an
		// exception.
		if (!(x instanceof CartesianElement) || !(y instanceof CartesianElement))
			return false;
		Element[] xe = ((CartesianElement)x).elements;
		Element[] ye = ((CartesianElement)y).elements;
		if (xe.length!=sets.length || ye.length!=sets.length)
			return false;
		for (int i=0; i<sets.length; i++) {
			// A component outside its set makes the whole comparison false.
			if (!sets[i].isElement(xe[i]) || !sets[i].isElement(ye[i]))
				return false;
			// Product order: every component must be le. Example: ((1,0),(0,1)) le ((1,1),(0,1))
			// holds, but ((1,0),(0,1)) and ((0,1),(0,1)) are incomparable.
			if (!((PartiallyOrderedSet)sets[i]).le(xe[i], ye[i]))
				return false;
		}
		return true;
	}
	
}
