package jopt.analysis.domains;

/**
 * A partially ordered set with a least (<i>bottom</i>) element.
 */

public interface CompletePartiallyOrderedSet extends PartiallyOrderedSet {

	/**
	 * Returns the least element w.r.t. the containing <code>(partially ordered set)</code>. 
	 * @return least (<i>bottom</i>) element of <code> (partially ordered set)</code>
	 */
	public Element bottom();	
	
}
