package jopt.analysis.domains;

/**
 * Lattices which are also CPOs are called complete lattices.
 */
public interface CompleteLattice extends Lattice, CompletePartiallyOrderedSet {
	
	/**
	 * Returns the maximal element (w.r.t. the containing set). 
	 * @return maximal (<i>top</i>) element of set
	 */
	public Element top();
	
	/**
	 * Returns the minimal element (w.r.t. the containing set). 
	 * @return minimal (<i>bottom</i>) element of set
	 */
	public Element bottom();
	
}
