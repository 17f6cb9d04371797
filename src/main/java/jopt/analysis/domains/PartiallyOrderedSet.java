package jopt.analysis.domains;

/**
 * A set with a partial order.
 */
public interface PartiallyOrderedSet extends Set {
	
	/**
	 * True iff <code>x</code> is less or equal to <code>y</code>.
	 */
	public boolean le(Element x, Element y);
	
	/**
	 * True iff <code>x</code> is strictly less than <code>y</code>.
	 */
	public boolean lt(Element x, Element y);
	
}
