package jopt.analysis;

import org.apache.bcel.generic.Instruction;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A sequence of JVM instructions. Provides a way to get an arbitrary
 * label for a node that consists of an arbitrary subset of the method
 * instructions.
 */

public class InstructionSequence extends Vector
{
  InstructionSequence()
  {
    super();
  }

  public void append(Instruction i)
  {
    addElement(i);
  }

  /**
   * One instruction per line, each ending in a newline. An empty sequence gives "".
   */
  public String toString()
  {
    String result = "";
    for (Enumeration e = elements(); e.hasMoreElements();) {
      result += e.nextElement() + "\n";
    }
    return(result);
  }
}
