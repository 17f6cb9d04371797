package jopt.analysis.domains;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An enumeration over all elements of a Cartesian product of sets.
 */

class CartesianElementEnumeration implements Enumeration {
	
	
	// *** CARTESIANELEMENTENUMERATION *********************************************
	
	/**
	 * The positional enumerations of the sets of the Cartesian
	 * product. Those are needed to compute the next
	 * <code>CartesianElement</code>.
	 */
	Enumeration[] elementEnumerations = null;
	
	/**
	 * The current components. Is of fixed length
	 * (defined in constructor), but values are changed to compute the next
	 * <code>CartesianElement</code>.
	 */
	Element[] elements = null;
	
	/**
	 * Are there more elements to enumerate?
	 */
	boolean hasMoreElements;
	
	/**
	 * Creates and initializes a new <code>CartesianElementEnumeration</code>. For
	 * each position in the Cartesian product an enumeration is needed.
	 * @param productSet <code>CartesianProductSet</code> for which we want to enumerate the elements.
	 */
	CartesianElementEnumeration(CartesianProductSet productSet) {
		this.productSet = productSet;
		
		elements = null;
		elementEnumerations = null;
		
		// get enumeration
		elementEnumerations = new Enumeration[productSet.sets.length];
		elements = new Element[productSet.sets.length];
		
		hasMoreElements = true;
		// Takes the first element of each position. If any position is empty, the product is empty
		// and enumeration stops at once.
		for (int i=0; i<productSet.sets.length && hasMoreElements; i++) {
			elementEnumerations[i] = productSet.sets[i].elements();
			if (elementEnumerations[i].hasMoreElements())
				elements[i] = (Element)elementEnumerations[i].nextElement();
			else // empty enumeration for this pos, so no element in Cartesian product
				hasMoreElements = false;
		}
	}
	
	/**
	 * Are there more elements to enumerate from? Changes to false when all
	 * combinations have been enumerated.
	 *
	 * @return true if there are more elements to enumerate over
	 */
	public boolean hasMoreElements() {
		return hasMoreElements;
	}
	
	/**
	 * Returns next object/element to enumerate.
	 * @return next <code>CartesianElement</code> resulting from the different
	 * enumerations of the elements of each position
	 */
	public Object nextElement() throws NoSuchElementException {
		
		if (!hasMoreElements())
			throw new NoSuchElementException();
		
		// save first
		CartesianElement ce = new CartesianElement(elements);
		
		// advance
		hasMoreElements = false;
		// Odometer: position 0 advances fastest. An exhausted position restarts and carries into
		// the next one, and the loop stops at the first position that can still advance. Example:
		// {a,b} x {x,y} gives (a,x), (b,x), (a,y), (b,y).
		for (int i=0; i<elements.length && !hasMoreElements; i++) {
			if (elementEnumerations[i].hasMoreElements()) {
				hasMoreElements = true;
			} else {
				// Restarting calls elements() again, so each component set must enumerate in the
				// same order every time.
				elementEnumerations[i] = productSet.sets[i].elements();
			}
			// After the final carry every position has wrapped to its first value, but
			// hasMoreElements stays false.
			elements[i] = (Element)elementEnumerations[i].nextElement();
		}
		
		return ce;
	}
	
	private final CartesianProductSet productSet;
	
}
