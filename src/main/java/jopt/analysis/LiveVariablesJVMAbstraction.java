package jopt.analysis;

import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.DLOAD;
import org.apache.bcel.generic.FLOAD;
import org.apache.bcel.generic.IINC;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.LLOAD;
import org.apache.bcel.generic.LocalVariableInstruction;
import org.apache.bcel.generic.RET;

import jopt.analysis.domains.BitVectorLattice;
import jopt.analysis.domains.Element;
import jopt.analysis.domains.Function;
import jopt.analysis.domains.IdentityFunction;
import jopt.analysis.domains.KillGenBitVectorFunction;
import jopt.analysis.domains.Lattice;

/**
 * Determines the live variables for some part of a Java program.<br>
 * <br>
 * Each local variable is represented by one bit of a bitvector lattice.
 * Loads (and <code>RET</code>, <code>IINC</code>) use a variable, stores
 * assign it.
 */
public class LiveVariablesJVMAbstraction implements JVMAbstraction {
	
	
	// *** FIELDS *****************************************************************
	
	BitVectorLattice lattice = null;
	protected JVMAbstraction.DefaultImplementations defaultImplementations = new JVMAbstraction.DefaultImplementations();
	
	
	// *** CONSTRUCTORS ***********************************************************
	
	/**
	 * Builds a lattice with <code>maxLocals</code> bits
	 * @param method method whose <code>Code.getMaxLocals()</code> gives the number of bits
	 */
	public LiveVariablesJVMAbstraction(Method method) {
		// One bit per local variable slot; max_locals bounds every slot index a local variable
		// instruction of this method can name.
		lattice = new BitVectorLattice(method.getCode().getMaxLocals());
	}
	
	/**
	 * Builds a lattice with <code>numBits</code> bits
	 */
	public LiveVariablesJVMAbstraction(int numBits) {
		lattice = new BitVectorLattice(numBits);
	}
	
	
	// *** JVMABSTRACTION ********************************************************
	
	public Lattice getLattice() {
		return lattice;
	}

	/**
	 * Bottom is the empty set: no variable is live until a use is seen.
	 */
	public Element getInitialValue() {
		return lattice.bottom();
	}

	public Element getBorderValue() {
		return lattice.bottom();
	}
	
	public Element getExceptionHandlerRootValue() {
		return null;
	}

	public int getDirection() {
		return DIRECTION_BACKWARD;
	}

	public int getQuantifier() {
		return QUANTIFIER_EXISTS;
	}
	
	/**
	 * Maps a JVM instruction to a kill/gen bitvector function.
	 * Loads, <code>RET</code> and <code>IINC</code> generate the variable's bit,
	 * other local variable instructions (stores) and <code>IINC</code> kill it.
	 * Everything else maps to the identity function.
	 * 
	 * Exceptions while building the function are rethrown as an <code>Error</code>.
	 */
	public Function getAbstract(Instruction instr) {
		Function result = null;
		try {
			// IINC is a LocalVariableInstruction too, but a use as well as a store: it is left to its own branch.
			if (instr instanceof LocalVariableInstruction && !(instr instanceof IINC)) {
				LocalVariableInstruction l = (LocalVariableInstruction)instr;
				// Only these five typed loads read a variable; any other local variable
				// instruction falls to the kill branch below.
				if ((l instanceof ALOAD) ||
					(l instanceof DLOAD) ||
					(l instanceof FLOAD) ||
					(l instanceof ILOAD) ||
					(l instanceof LLOAD)
				) {
					// A use generates the slot's bit and kills nothing.
					result = new KillGenBitVectorFunction(lattice,
						new int[0], new int[] {l.getIndex()});
				} else {
					// A store defines the slot, so its bit is killed and nothing is generated.
					result = new KillGenBitVectorFunction(lattice,
						new int[] {l.getIndex()}, new int[0]);
				}
				
			} else if (instr instanceof RET) {
				// RET reads its return address from a local slot, so it counts as a use.
				result = new KillGenBitVectorFunction(lattice,
					new int[0], new int[] {((RET)instr).getIndex()});
			
			} else if (instr instanceof IINC) {
				IINC instruction = (IINC)instr;
				// IINC both reads and writes the same slot, so that index is listed as kill and as
				// gen.
				result = new KillGenBitVectorFunction(lattice,
					new int[] {instruction.getIndex()}, new int[] {instruction.getIndex()});
				
			} else {
				result = new IdentityFunction(lattice);
			}
		} catch (Exception e) {
			// Only the exception's message text survives the wrap; its stack trace is lost.
			throw new Error(e.toString());
		}
		return result;
	}
	
	public Function getAbstract(InstructionSequence instructionSequence) {
		return defaultImplementations.getAbstract(this, instructionSequence);
	}
	
}
