package jopt.analysis.domains;

/**
 * A function on a bitvector lattice which first clears the <i>kill</i> bits
 * and then sets the <i>gen</i> bits:
 * <div align="center">
 * <code>F(x) = (x - kill) &cup; gen</code>
 * </div>
 * A bit listed in both is therefore set.
 */
public class KillGenBitVectorFunction implements Function {
	
	
	// *** FIELDS *****************************************************************
	
	protected BitVectorLattice lattice = null;
	
	/**
	 * Indices of the bits to clear and to set.
	 */
	protected int[] kill = null;
	protected int[] gen = null;
	
	
	// *** CONSTRUCTORS ***********************************************************
	
	/**
	 * @param lattice domain and range of the function
	 * @param kill indices of the bits to clear
	 * @param gen indices of the bits to set
	 * @exception FunctionException if an index is not a bit of the lattice
	 */
	public KillGenBitVectorFunction(BitVectorLattice lattice, int[] kill, int[] gen)
	throws FunctionException {
		for (int i=0; i<kill.length+gen.length; i++) {
			int bit = (i<kill.length? kill[i] : gen[i-kill.length]);
			if (bit<0 || bit>=lattice.n)
				throw new FunctionException("bit "+bit+" is not in a lattice of "+lattice.n+" bits");
		}
		this.lattice = lattice;
		this.kill = kill;
		this.gen = gen;
	}
	
	
	// *** FUNCTION ***************************************************************
	
	/**
	 * @return a new element; the argument is not changed
	 * @exception FunctionException if <code>element</code> is not on the lattice
	 */
	public Element apply(Element element) throws FunctionException {
		if (!lattice.isElement(element))
			throw new FunctionException(element+" is not element of the function's domain");
		BitVectorElement result = new BitVectorElement(lattice.n);
		result.bitSet.or(((BitVectorElement)element).bitSet);
		for (int i=0; i<kill.length; i++)
			result.bitSet.clear(kill[i]);
		for (int i=0; i<gen.length; i++)
			result.bitSet.set(gen[i]);
		return result;
	}
	
	public Set getDomain() {
		return lattice;
	}
	
	public Set getRange() {
		return lattice;
	}
	
}
