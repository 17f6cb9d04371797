package jopt.analysis.domains;

/**
 * A partially ordered set in which any two elements have a least upper bound
 * (<i>join</i>) and a greatest lower bound (<i>meet</i>).
 */
public interface Lattice extends PartiallyOrderedSet {
	
	/**
	 * Returns the least upper bound of <code>x</code> and <code>y</code>.
	 */
	public Element join(Element x, Element y);
	
	/**
	 * Returns the greatest lower bound of <code>x</code> and <code>y</code>.
	 */
	public Element meet(Element x, Element y);
	
}
