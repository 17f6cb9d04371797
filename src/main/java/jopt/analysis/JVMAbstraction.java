package jopt.analysis;

import org.apache.bcel.generic.Instruction;

import jopt.analysis.domains.ComposedFunction;
import jopt.analysis.domains.Element;
import jopt.analysis.domains.Function;
import jopt.analysis.domains.IdentityFunction;
import jopt.analysis.domains.Lattice;

/**
 * Abstraction of method to be optimized. There are two ways to 
 * specify the abstraction, the first uses labels on nodes
 * in the flow graph and getAbstract(Instruction), and the second 
 * uses labels on basic blocks and getAbstract(InstructionSequence).
 * One or another of these methods may be left unimplemented, depending
 * on the solver algorithm.
 */

public interface JVMAbstraction
{
  static public final int DIRECTION_FORWARD = 0;
  static public final int DIRECTION_BACKWARD = 1;

  static public final int QUANTIFIER_ALL = 0;
  static public final int QUANTIFIER_EXISTS = 1;

  public Lattice getLattice();
  public Element getInitialValue();
  public Element getBorderValue();
  public Element getExceptionHandlerRootValue();

  public int getDirection();
  public int getQuantifier();

  /**
   * Get the transformer function for an instruction.
   * @see #getAbstract(InstructionSequence)
   */
  
  public Function getAbstract(Instruction i);


  /**
   * Get the transformer function for a basic block.
   * @see #getAbstract(Instruction)
   */

  public Function getAbstract(InstructionSequence s);

  
  /**
   * Shared helper. An abstraction can call it from its own getAbstract(InstructionSequence).
   */
  public class DefaultImplementations
  {
    /**
     * An implementation of the getAbstract(InstructionSequence)
     * method from JVMAbstraction. It creates a Function for a basic block by
     * composing the Functions from each of its instructions (in the correct
     * order).
     */
    public Function getAbstract(JVMAbstraction abstraction, InstructionSequence s)
    {
      // An empty block yields the identity, so its value passes through unchanged.
      Function result = new IdentityFunction(abstraction.getLattice());
      boolean forward = abstraction.getDirection() == JVMAbstraction.DIRECTION_FORWARD;
      // Backward analyses walk the block from its last instruction.
      int instrIndex = forward ? 0 : s.size() - 1;
      
      while (forward && instrIndex < s.size() ||
             !forward && instrIndex >= 0) {
        try {
          // Each step wraps the composition built so far. Forward [a,b,c] gives Composed(c,
          // Composed(b, Composed(a, id))).
          result = new ComposedFunction(abstraction.getAbstract((Instruction)s.elementAt(instrIndex)),
                                        result);
        } catch(Exception e) {
          // Rethrown unchecked because this method declares no checked exceptions.
          throw(new Error(e.toString()));
        }
        instrIndex += forward ? 1 : -1;
      }
      return(result);
    }
  }
}
