package jopt.analysis.domains;

import java.util.Enumeration;

/**
 * A set which is the Cartesian product of sets.
 * <p>
 * <code>CartesianProductSet(A1,...,An) = A1 x .. x An</code>.
 * <p>
 * The operations are defined component wise using the operations of the
 * individual sets.
 */
public class CartesianProductSet implements Set {
	
	
	// *** FIELDS *****************************************************************
	
	/**
	 * The sets for each field
	 */
	protected Set[] sets;
	
	/**
	 * Size of this Cartesian product, the product of the sizes of all sets.
	 * Stays -1 if the size of any set is -1.
	 */
	protected long size = -1;
	
	
	// *** CONSTRUCTORS ***********************************************************
	
	/**
	 * Creates a set which is the Cartesian product of the given sets.
	 * @param sets fields in <code>CartesianElement</code>s
	 */
	public CartesianProductSet(Set[] sets) {
		// The caller's array is kept, not copied, so later changes to it change this product.
		this.sets = sets;
		// No sets gives size 0. The first set's size seeds the product, and -1 from any set
		// stays -1. Example: sizes 4 and 8 give 32; large products can overflow the long.
		size = 0;
		for (int i=0; i<sets.length; i++)
			if (i==0)
				size = sets[0].size();
			else if (size!=-1)
				size = sets[i].size()==-1 ? -1 : size*sets[i].size();
	}
	
	// *** CARTESIANPRODUCTDOMAIN SHORT-CUT-FORMS *********************************
	
	public CartesianProductSet(Set set1, Set set2) {
		this(new Set[] { set1, set2 } );
	}
	public CartesianProductSet(Set set1, Set set2, Set set3) {
		this(new Set[] { set1, set2, set3 } );
	}
	public CartesianProductSet(Set set1, Set set2, Set set3, Set set4) {
		this(new Set[] { set1, set2, set3, set4 } );
	}
	public CartesianProductSet(Set set1, Set set2, Set set3, Set set4, Set set5) {
		this(new Set[] { set1, set2, set3, set4, set5 } );
	}
	
	// *** SET ********************************************************************
	
	/**
	 * Returns an enumeration over all elements of the Cartesian product.
	 * @see Set#elements()
	 */
	public Enumeration elements() {
		// A fresh enumeration on each call, starting from the first combination.
		return new CartesianElementEnumeration(this);
	}
	
	/**
	 * An element is element of the set resulting from a Cartesian product if it
	 * is a <code>CartesianElement</code> with one component per set,
	 * each of which is element of the set associated with the field position.
	 * 
	 * @param element tested object
	 * @return true iff <code>element</code> is a <code>CartesianElement</code> with
	 * <code>n</code> elements/objects, each of which is an element of the
	 * corresponding set
	 */
	public boolean isElement(Element element) {
		if (!(element instanceof CartesianElement))
			return false;
		CartesianElement ce = (CartesianElement)element;
		// The component count must match the number of sets.
		if (ce.elements.length!=sets.length)
			return false;
		for (int i=0; i<sets.length; i++)
			if (!sets[i].isElement(ce.elements[i]))
				return false;
		return true;
	}
	
	/**
	 * Two elements of the set resulting from a Cartesian product
	 * are <code>equal</code> iff all of their components are <code>equal</code>.
	 *
	 * @param x first <code>CartesianElement</code>
	 * @param y second <code>CartesianElement</code>
	 * @return true iff <code>x</code> and <code>y</code>
	 * are actually <code>CartesianElement</code> and their components each are
	 * <code>equal</code>
	 */
	public boolean equals(Element x, Element y) {
		if (!(x instanceof CartesianElement) || !(y instanceof CartesianElement))
			return false;
		Element[] xe = ((CartesianElement)x).elements;
		Element[] ye = ((CartesianElement)y).elements;
		// Membership is checked too, so a component foreign to its set makes the elements unequal
		// even if both sides hold the same object.
		if (xe.length!=sets.length || ye.length!=sets.length)
			return false;
		for (int i=0; i<sets.length; i++) {
			if (!sets[i].isElement(xe[i]) || !sets[i].isElement(ye[i]))
				return false;
			if (!sets[i].equals(xe[i], ye[i]))
				return false;
		}
		return true;
	}
	
	/**
	 * The size of the set resulting from a Cartesian product is the product of
	 * the sizes of all dimensions.
	 *
	 * @return size of CartesianProductSet or -1
	 */
	public long size() {
		return size;
	}
	
}
