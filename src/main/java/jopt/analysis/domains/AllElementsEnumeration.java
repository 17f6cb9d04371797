package jopt.analysis.domains;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumeration of all elements of a bitvector lattice.
 * <p>
 * All elements are listed incrementally as binary numbers (with bits[0]
 * representing the least significant bit).
 */
class AllElementsEnumeration implements Enumeration {
	
	
	// *** ALLELEMENTSENUMERATION *************************************************
	
	/**
	 * The current enumeration status as bits (compare class description).
	 */
	protected boolean[] bits;
	protected boolean hasMoreElements;
	
	/**
	 * The lattice we're associated with.
	 */
	private final BitVectorLattice lattice;
	
	/**
	 * @return true if there are additional elements
	 */
	public boolean hasMoreElements() {
		return hasMoreElements;
	}
	
	/**
	 * Returns the next element, based on the current status <code>bits[]</code>.
	 * @return object of type <code>BitVectorElement</code> representing the next
	 * element in the lattice
	 * @throws NoSuchElementException if <code>! hasMoreElements()</code>
	 */
	public Object nextElement() throws NoSuchElementException {
		
		if (!hasMoreElements())
			throw new NoSuchElementException();
		
		// return current available element
		BitVectorElement element = new BitVectorElement(lattice.n);
		// Each call builds a fresh element, so callers may keep the returned elements.
		for (int i=0; i<lattice.n; i++)
			if (bits[i])
				element.bitSet.set(i, true);
		
		// determine next available element
		hasMoreElements = false;
		// Binary increment: set the lowest clear bit and clear all bits below it. With n=2 this
		// yields (0,0), (1,0), (0,1), (1,1). Once every bit is set, no clear bit is found and the
		// enumeration ends after that last element.
		for (int i=0; i<lattice.n; i++)
			if (!bits[i]) {
				// go one up
				bits[i] = true;
				hasMoreElements = true;
				// reset lower order bits
				for (int j=0; j<i; j++)
					bits[j] = false;
				break;
			}
		
		return element;
	}

	public AllElementsEnumeration(BitVectorLattice lattice) {
		this.lattice = lattice;
		bits = new boolean[lattice.n];
		for (int i=0; i<lattice.n; i++)
			bits[i] = false;
		// n=0 yields no elements, matching size() of 0.
		hasMoreElements = (lattice.n==0? false : true);
	}
	
}
