package jopt.analysis.domains;

import java.util.Enumeration;

/**
 * A set of elements.
 */
public interface Set {
	
	/**
	 * Returns an enumeration over all elements of the set.
	 */
	public Enumeration elements();
	
	/**
	 * True iff <code>element</code> belongs to the set.
	 */
	public boolean isElement(Element element);
	
	/**
	 * True iff <code>x</code> and <code>y</code> are the same element of the set.
	 */
	public boolean equals(Element x, Element y);
	
	/**
	 * The number of elements, or -1 if it is not known.
	 */
	public long size();
	
}
