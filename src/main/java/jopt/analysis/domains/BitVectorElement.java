package jopt.analysis.domains;

import java.util.BitSet;

/**
 * An element of a bitvector lattice.
 */
public class BitVectorElement implements Element {
	
	
	// *** FIELDS *****************************************************************
	
	/**
	 * The actual bit vector.
	 */
	protected BitSet bitSet = null;
	
	/**
	 * The number of bits in this element.
	 */
	protected int n = 0;
	
	
	// *** CONSTRUCTORS ***********************************************************
	
	/**
	 * Builds a bitvector element with all bits cleared.
	 */
	public BitVectorElement(int n) {
		this.n = n;
		// BitSet(n) is only a capacity hint, so the logical width is kept in n for equals() and
		// toString().
		bitSet = new BitSet(n);
	}
	
	
	// *** ELEMENT ****************************************************************
	
	/**
	 * Two elements are considered equal if they are the same type,
	 * have the same number of bits and the same bitvector.
	 * @param o the element to compare to
	 * @return <code>true</code> iff o is equal to <code>this</code>
	 */
	public boolean equals(Object o) {
		if (!(o instanceof BitVectorElement))
			return false;
		// Width is compared too, so all-zero elements of different widths are unequal.
		if (((BitVectorElement)o).n != n)
			return false;
		if (!bitSet.equals(((BitVectorElement)o).bitSet))
			return false;
		return true;
	}

	/**
	 * Prints the element as a list of bits in parentheses.
	 * @return the actual bitvector to string
	 */
	public String toString() {
		String result = "(";
		for (int i=0; i<n; i++)
			result += (i==0? "" : ",") + (bitSet.get(i)? "1" : "0");
		return result + ")";
	}
	
	
	// *** BITVECTOR **************************************************************
	
	/**
	 * Gets the n-th bit of the actual set.
	 * @param n the index of the bit
	 * @return true iff the n-th bit is set
	 */
	public boolean get(int n) {
		return bitSet.get(n);
	}
	
	/**
	 * Gets the actual set as a BitSet. This copies the set.
	 * @return the actual bit set
	 */
	public java.util.BitSet getBitSet() {
		// A copy, so callers cannot change this element through the returned set.
		return (java.util.BitSet)bitSet.clone();
	}
	
}
