/*
 * Builds a control-flow graph for one JVM method, with one node per instruction labelled by its
 * Instruction. makeFlowGraph first creates every node and maps each handle to its position, then
 * adds the edges. Instructions fall through to the next one, and jumps and switches get edges to
 * their targets. Every ret gets an edge to every instruction that follows a jsr. It records the
 * first node as root, return instructions as leafs, and handler entry nodes as exroots, and
 * getRoots yields the root followed by those handler roots.
 */
package jopt.analysis;

import org.apache.bcel.classfile.CodeException;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ATHROW;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.GOTO_W;
import org.apache.bcel.generic.IfInstruction;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.JSR;
import org.apache.bcel.generic.JSR_W;
import org.apache.bcel.generic.RET;
import org.apache.bcel.generic.ReturnInstruction;
import org.apache.bcel.generic.Select;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * A flow graph for a JVM method.
 */

public class FlowGraph extends Graph
{
  /**
   * Set by makeFlowGraph to the node of the method's first instruction.
   */
  protected Node root = null;
  /**
   * Nodes of ReturnInstructions in instruction order; a ret or athrow is not added here.
   */
  protected LinkedList leafs = null;
  /**
   * Node of each exception table entry's handler, in table order; a handler shared by several
   * entries appears more than once.
   */
  protected LinkedList exroots = null;

  public FlowGraph()
  {
    root = null;
    leafs = new LinkedList();
    exroots = new LinkedList();
  }


  /**
   * Construct the flow graph for a JVM method. Returns array of nodes
   * for all instructions in the method in their original order, with
   * the corresponding instruction as the label in each node.
   */
  
  protected Node[] makeFlowGraph(InstructionList methodInstrs,
                                 CodeException[] methodExceptions)
       throws Exception
  {
    Node[] instrNodes = new Node[methodInstrs.size()];
    int[] instructionPositions = methodInstrs.getInstructionPositions();
    Hashtable instrHandleToIndex = new Hashtable(instructionPositions.length);
    LinkedList rets = new LinkedList();
    LinkedList returnSites = new LinkedList();

    // Create all the nodes
    int instrCount = 0;
    // Node indices follow handle order, so index i here matches instructionPositions[i] in the
    // handler search below.
    for (Enumeration e = java.util.Collections.enumeration(java.util.Arrays.asList(methodInstrs.getInstructionHandles())); e.hasMoreElements();) {
      InstructionHandle handle = (InstructionHandle)e.nextElement();
      instrHandleToIndex.put(handle, new Integer(instrCount));
      instrNodes[instrCount] = new Node(handle.getInstruction());
      instrCount++;
    }

    // Make the edges
    boolean jsr = false;
    instrCount = 0;
    for (Enumeration e = java.util.Collections.enumeration(java.util.Arrays.asList(methodInstrs.getInstructionHandles())); e.hasMoreElements();) {
      // The flag was set while visiting the previous instruction, so the instruction just after a
      // jsr becomes a return site for ret edges.
      if (jsr) returnSites.add(instrNodes[instrCount]);
      jsr = false; // We will set this to true below if the instruction is a jsr

      InstructionHandle instrHandle = (InstructionHandle)e.nextElement();
      Instruction instr = instrHandle.getInstruction();
      if (instr instanceof ReturnInstruction) leafs.add(instrNodes[instrCount]);

      // Unconditional jumps have only one successor, so they don't
      // flow off the end
      boolean flowsOffEnd = 
        (instrCount < instrNodes.length - 1) && 
        !(instr instanceof ReturnInstruction);

      // The label to show on a flow edge
      String flowEdgeLabel = "";

      // For an if, the fall-through edge is labelled "ff" and the jump edge "tt"; a goto keeps
      // only its jump edge.
      if (instr instanceof BranchInstruction) { // if, jump, jsr, or switch
        int successorIndex;
        String jumpEdgeLabel = "";

        if ((instr instanceof GOTO_W) ||
            (instr instanceof GOTO) ||
            (instr instanceof IfInstruction)) {

          if (instr instanceof IfInstruction) {

            // A branch flows off the end, generates only  one edge
            flowEdgeLabel = "ff";
            jumpEdgeLabel = "tt";
          } else {

            // If we're here, the instr is a goto
            flowsOffEnd = false;
          }
          
        } else {
          // Jsr and switch never fall through, and a jsr's continuation is reached only through
          // ret edges.
          flowsOffEnd = false;
          if ((instr instanceof JSR_W) || (instr instanceof JSR)) {
          
            jumpEdgeLabel = "jsr";
            jsr = true;
          } else {

            if (instr instanceof Select) {
              jumpEdgeLabel = "default";
              // Each explicit switch target gets an edge labelled "br" plus its index; the default
              // target is added below through getTarget.
              InstructionHandle[] targets = ((Select)instr).getTargets();
              for (int i = 0; i < targets.length; i++) {
                successorIndex = ((Integer)instrHandleToIndex.get(targets[i]))
                  .intValue();
                instrNodes[instrCount].new Edge(instrNodes[successorIndex],
                                                "br" + i);
              }
            } else {
              // Any other BranchInstruction subtype aborts graph construction.
              throw new Exception("Invalid instruction:" + instr);
            }
          }
        }

        // One target for every branch kind that reaches here: the goto, if or jsr target, or the
        // switch default.
        successorIndex = ((Integer)instrHandleToIndex.get(((BranchInstruction)instr).getTarget()))
          .intValue();
        instrNodes[instrCount].new Edge(instrNodes[successorIndex],
                                        jumpEdgeLabel);
      } else if (instr instanceof RET) {
        flowsOffEnd = false;
        rets.add(instrNodes[instrCount]);
      } else if (instr instanceof ATHROW) {
        flowsOffEnd = false;
      }


      if (flowsOffEnd) {
        
        // instrCount < instrNodes.length - 1
        instrNodes[instrCount].new Edge(instrNodes[instrCount + 1],
                                        flowEdgeLabel);
      }

      instrCount++;
    }

    // A jsr as the final instruction has no following instruction to serve as its return site.
    if (jsr) throw new Exception ("Trailing jsr");

    // Make edges from rets to return sites
    for (Iterator r = rets.iterator(); r.hasNext();) {
      Node retNode = (Node)r.next();
      for (Iterator rs = returnSites.iterator(); rs.hasNext();) {
        // Rets are not matched to their own jsr. For example, two rets and three jsr sites give
        // six "ret" edges.
        retNode.new Edge((Node)rs.next(), "ret");
      }
    }

    // First instruction is the root
    root = instrNodes[0];

    // Find the exception roots
    for (int i = 0; i < methodExceptions.length; i++) {
      int index = 0;
      // Linear search by byte offset. For example, with positions [0, 1, 4, 12] and handler PC 12,
      // the loop stops at index 3.
      for (; index < instructionPositions.length; index++) {

        // Compare positions (byte offsets)
        if (instructionPositions[index] == methodExceptions[i].getHandlerPC())
          break;
      }
      if (index < instructionPositions.length) {
        exroots.add(instrNodes[index]);
      } else {
        // A handler PC that is not the offset of any instruction makes construction fail.
        throw new Exception("no node for exception handler with PC " +
                            methodExceptions[i].getHandlerPC());
      }
    } 

    return instrNodes;
  }

  public FlowGraph(String name, InstructionList methodInstrs,
                   CodeException[] methodExceptions)
                   throws Exception
  {
    // this() must run first so leafs and exroots exist before makeFlowGraph adds to them; the
    // returned node array is dropped here.
    this();
    setLabel(name);
    makeFlowGraph(methodInstrs, methodExceptions);
  }

  public FlowGraph(Method method)
                   throws Exception
  {
    // Parses the method's raw bytecode into a fresh InstructionList.
    this(method.getName(),
         new InstructionList(method.getCode().getCode()),
         method.getCode().getExceptionTable());
  }

  public Node getRoot()
  {
    return root;
  }

  public Iterator getLeafs()
  {
    return leafs.listIterator();
  }

  public Iterator getExceptionHandlerRoots()
  {
    return exroots.listIterator();
  }

  public Iterator getRoots()
  {
    // A null exrootsIterator means the root has not been returned yet. The first next() returns
    // the root and starts the handler iterator, and hasNext stays true until that iterator is
    // exhausted.
    return (new Iterator() {
      protected Iterator exrootsIterator = null;

      public boolean hasNext()
      {
        if (exrootsIterator != null && !exrootsIterator.hasNext()) return false;
        return true;
      }

      public Object next() throws NoSuchElementException
      {
        if (!hasNext()) throw new NoSuchElementException();
        if (exrootsIterator == null) {
          exrootsIterator = getExceptionHandlerRoots();
          return(getRoot());
        }
        return exrootsIterator.next();
      }

      public void remove() throws UnsupportedOperationException
      {
        throw(new UnsupportedOperationException());
      }
    });
  }
}
