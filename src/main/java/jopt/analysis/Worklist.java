package jopt.analysis;

import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * Worklist set implementation.<br>
 * <br>
 * A worklist is a data structure that works like a set and like a list:<br>
 * It is a set (no element &quot;x&quot; appears twice on the worklist). If any
 * element &quot;x&quot; is added to the worklist using
 * <code>add(x)</code>, the insertion operation does nothing iff
 * <code>x.equals(y)</code> for any element y that is on the worklist.<br>
 * It is a list. New elements are inserted at the front of the list.<br>
 * <br>
 * The actual implementation uses a stack. It supports the
 * <code>moveToFront()</code> operation.
 */
public class Worklist {
	
	
	// *** FIELDS ******************************************************************
	
	/**
	 * The actual data structure.
	 */
	protected Stack stack = null;
	
	/**
	 * The number of elements on the worklist.
	 */
	protected int size = 0;
	
	
	// *** CONSTRUCTORS ***********************************************************
	
	public Worklist() {
		stack = new Stack();
		size = 0;
	}
	
	
	// *** BEGIN ******************************************************************
	
	/**
	 * Adds an element <code>o</code> to the worklist if not already present (see
	 * class description).
	 * @param o the element to add to the worklist
	 */
	public void add(Object o) {
		// search() compares with equals() in a linear scan, so add() costs O(n) and skips
		// duplicates, which keeps the set property.
		if (stack.search(o)==-1) {
			// The top of the stack is the front, so get() returns the most recently added element
			// first.
			stack.push(o);
			size++;
		}
	}
	
	/**
	 * Returns <code>true</code> iff this <code>Worklist</code> is empty.
	 * @return true iff <code>isEmpty()</code>
	 */
	public boolean isEmpty() {
		return stack.isEmpty();
	}
	
	/**
	 * Gets and removes the first element from the worklist (first element of the
	 * stack). Throws an exception if the worklist is empty.
	 * @return get the first element of the worklist
	 * @throws NoSuchElementException if worklist is empty
	 */
	public Object get() throws NoSuchElementException  {
		if (isEmpty())
			throw new NoSuchElementException();
		// size follows only add() and get(); moveToFront() leaves the count unchanged.
		size--;
		return stack.pop();
	}
	
	/**
	 * Moves the element in the worklist <code>o</code> to the front. If
	 * <code>o</code> is not in the worklist, throws an exception.
	 * @param o the element which is moved to the front
	 * @throws NoSuchElementException iff there is no element x such that
	 * <code>x.equals(o)</code> in the worklist
	 */ 
	public void moveToFront(Object o) throws NoSuchElementException {
		if (stack.search(o)==-1)
			throw new NoSuchElementException();
		// Only one equal element can be on the stack, because add() refuses duplicates.
		stack.removeElement(o);
		// Pushing back on top makes o the next element returned by get().
		stack.push(o);
	}
	
	/**
	 * Returns the size of the worklist.
	 * @return the number of distinct elements on the worklist
	 */
	public int size() {
		return size;
	}
	
	/**
	 * Information on worklist.
	 * @return information on current worklist
	 */
	public String toString() {
		return stack.toString();
	}
	
}
