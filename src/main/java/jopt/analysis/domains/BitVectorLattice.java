package jopt.analysis.domains;

import java.util.BitSet;
import java.util.Enumeration;

/**
 * A bitvector lattice with n coordinates.
 * For a bitvector lattice with n coordinates, its size is 2^n (all combinations
 * of ones and zeros). Equality for elements is defined coordinate wise, the
 * meet and join operations are implemented as "and" and "or" operators.
 */
public class BitVectorLattice implements CompleteLattice {
	
	
	// *** FIELDS *****************************************************************
	
	/**
	 * The number of bits in each element.
	 */
	protected int n = -1;
	
	
	// *** CONSTRUCTORS ***********************************************************
	
	public BitVectorLattice(int n) {
		this.n = n;
	}
	
	
	// *** LATTICE ****************************************************************
	
	/**
	 * The size is 2^<code>n</code> (0 for no bits).
	 * @return the size of this lattice
	 */
	public long size() {
		// Doubles once per bit: n=3 gives 8. n=0 gives 0, and for n of 63 or more the long
		// overflows.
		long result = 0;
		for (int i=0; i<n; i++)
			if (result==0)
				result = 2;
			else
				result *= 2;
		return result;
	
	}
	
	/**
	 * Returns an enumeration of all elements of the lattice. Because of the large
	 * number of elements it is usually a good idea to use this function with care.
	 * @return an enumeration over all elements of this lattice
	 */
	public Enumeration elements() {
		// Yields 2^n elements, and nothing at all for n=0.
		return new AllElementsEnumeration(this);
	}
	
	/**
	 * An element is on the lattice if it is a bitvector element with the
	 * correct number of bits specified in the constructor.
	 * @param element the element to be checked
	 * @return true iff the <code>element</code> is on the lattice
	 */
	public boolean isElement(Element element) {
		if (!(element instanceof BitVectorElement))
			return false;
		// Elements of another width are rejected, so le, lt, join and meet never mix widths.
		if (((BitVectorElement)element).n != n)
			return false;
		return true;
	}
	
	/**
	 * True iff
	 * <code>x.equals(y)</code>
	 * where <code>equals()</code> is the implementation of the bitvector elements.
	 * @see BitVectorElement#equals(Object)
	 */
	public boolean equals(Element x, Element y) {
		return x.equals(y);
	}
	
	/**
	 * True iff <code>x</code> is less or equal to <code>y</code>, i.e. every
	 * bit set in <code>x</code> is also set in <code>y</code>.<p>
	 * <code>" &lt;= "</code>
	 * <div align="center">
	 * &forall; i &isin; [0..<code>n</code>]
	 * <code>x.get(i)</code> &lt;= <code>y.get(i)</code>
	 * </div><p>
	 *
	 * @param x the first element
	 * @param y the second element
	 * @return true iff <code>x</code> is less or equal <code>y</code>
	 * @see #lt(Element, Element)
	 */
	public boolean le(Element x, Element y) {
		// le is split into "equal" or "strictly less"; lt below must stay false for equal
		// elements.
		if (!equals(x, y) && !lt(x, y))
			return false;
		return true;
	}
	
	/**
	 * True iff <code>x</code> is strictly less than <code>y</code>, i.e.
	 * <code>x</code> is less or equal <code>y</code> but not equal.<p>
	 *
	 * @param x the first element
	 * @param y the second element
	 * @return true iff <code>x</code> is less <code>y</code>
	 * @see #le(Element, Element)
	 */
	public boolean lt(Element x, Element y) {
		// Foreign elements are never less than anything.
		if (!isElement(x) || !isElement(y))
			return false;
		if (equals(x, y))
			return false;
		
		java.util.BitSet bitSetX = ((BitVectorElement)x).bitSet;
		java.util.BitSet bitSetY = ((BitVectorElement)y).bitSet;
		// Subset test. Example: (1,0,0) lt (1,1,0) is true, but (1,0,0) and (0,1,0) are
		// incomparable.
		for (int i=0; i<n; i++) {
			if (bitSetX.get(i) && !bitSetY.get(i))
				// a bit set in x but not in y
				return false;
		}
		return true;
	}
	
	/**
	 * Joins the two parameter lattice elements by a bitwise "or".
	 * @param x the first element
	 * @param y the second element
	 * @return element that is result of join of <code>x</code> and <code>y</code>
	 */
	public Element join(Element x, Element y) {
		// Foreign elements yield null rather than an exception, so callers must handle null.
		if (!isElement(x) || !isElement(y))
			return null;
		java.util.BitSet bitSetX = ((BitVectorElement)x).bitSet;
		java.util.BitSet bitSetY = ((BitVectorElement)y).bitSet;
		// The result is a fresh element; neither argument is modified.
		BitVectorElement result = new BitVectorElement(n);
		java.util.BitSet bitSetResult = result.bitSet;
		bitSetResult.or(bitSetX);
		bitSetResult.or(bitSetY);
		return result;
	}
	
	/**
	 * Meets the two parameter lattice elements by a bitwise "and".
	 *
	 * @param x the first element
	 * @param y the second element
	 * @return element that is result of meet of <code>x</code> and <code>y</code>
	 */
	public Element meet(Element x, Element y) {
		if (!isElement(x) || !isElement(y))
			return null;
		java.util.BitSet bitSetX = ((BitVectorElement)x).bitSet;
		java.util.BitSet bitSetY = ((BitVectorElement)y).bitSet;
		BitVectorElement result = new BitVectorElement(n);
		java.util.BitSet bitSetResult = result.bitSet;
		// x is copied into the fresh set first, so the and leaves x's own bits untouched. Example:
		// (1,1,0) meet (0,1,1) gives (0,1,0).
		bitSetResult.or(bitSetX);
		bitSetResult.and(bitSetY);
		return result;
	}
	
	/**
	 * The top element is all bits set.
	 *
	 * @return element of type <code>BitVectorElement</code> with all bits 
	 * having the <i>true</i> value.
	 */
	public Element top() {
		BitVectorElement result = new BitVectorElement(n);
		java.util.BitSet bitSet = result.bitSet;
		// Only bits 0..n-1 are set, so top stays equal to other elements of the same width.
		for (int i=0; i<n; i++)
			bitSet.set(i);
		return result;
	}
	
	/**
	 * The bottom element is all bits unset.
	 *
	 * @return element of type <code>BitVectorElement</code> with all bits 
	 * having the <i>false</i> value.
	 */ 
	public Element bottom() {
		return new BitVectorElement(n);
	}
	
	
	// *** MAIN ******************************************************************
	
	/**
	 * For testing only.
	 */
	public static void main(String[] args) {
		System.err.println(Domain.setToString(new BitVectorLattice(3)));
		try {
			Domain.checkProperties(new BitVectorLattice(3));
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		
	}

	
}
