package jopt.analysis;

import org.apache.bcel.classfile.CodeException;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionList;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import jopt.analysis.domains.Element;
import jopt.analysis.domains.Function;

/**
 * Solver for a JVM abstraction. Divides into flow graph nodes
 * or basic blocks according to the node labeling scheme used by
 * an abstraction. Then invokes the DataFlowSolver.
 * Solution may be obtained as an array of Elements, indexed
 * by instruction label (0 through n-1).
 * By default, uses the DataFlowSolver for solving the graph/BB.
 */

public class JVMAbstractionSolver
{
  protected JVMAbstraction abstraction = null;
  protected String methodName = null;
  protected InstructionList methodInstrs = null;
  protected CodeException[] methodExceptions = null;

  protected Element[] solution = null;

  /**
   * The per-instruction flow graph solver is the default.
   */
  protected boolean flowSolver;

  protected Stopwatch stopwatch = null;
  protected String statistics = null;

  public JVMAbstractionSolver(JVMAbstraction a,
                              String n,
                              InstructionList i,
                              CodeException[] e,
                              Stopwatch sw)
  {
    abstraction = a;
    methodName = n;
    methodInstrs = i;
    methodExceptions = e;
    solution = null;
    flowSolver = true;
    stopwatch = sw;
  }

  public JVMAbstractionSolver(JVMAbstraction a, Method m, Stopwatch sw)
  {
    this(a, m.getName(), new InstructionList(m.getCode().getCode()),
         m.getCode().getExceptionTable(), sw);
  }
  
  public JVMAbstractionSolver(JVMAbstraction a,
                              String n,
                              InstructionList i,
                              CodeException[] e)
  {
    this(a, n, i, e, null);
  }

  public JVMAbstractionSolver(JVMAbstraction a, Method m)
  {
    this(a, m, null);
  }

  public void setFlowSolver()
  {
    flowSolver = true;
  }

  public void setBasicBlockSolver()
  {
    flowSolver = false;
  }

  /**
   * Produce a mapping of the nodes of the given flow graph
   * to that graph's node indices.
   */

  protected Hashtable nodesToIndex(FlowGraph fg)
  {
    Hashtable hashTable = new Hashtable();

    int instrIndex = 0;
    // The index is the position in getNodes() order, and solution is indexed the same way.
    for (Iterator n = fg.getNodes(); n.hasNext(); instrIndex++)
      hashTable.put(n.next(), new Integer(instrIndex));
    return(hashTable);
  }
  
  /**
   * Prepare and invoke the DataFlowSolver. The empty abstraction
   * labels for nodes are generated using the node dyer. The solution
   * is also returned in a node dyer.
   * @exception Exception
   * @see DataFlowSolver
   */
  
  protected void flowSolver() throws Exception
  {
    if (stopwatch != null) stopwatch.start("FGSolver");

    boolean forward = (abstraction.getDirection() ==
                       JVMAbstraction.DIRECTION_FORWARD);
    boolean all = (abstraction.getQuantifier() ==
                   JVMAbstraction.QUANTIFIER_ALL);

    // Backward analyses use ExceptionClosedFlowGraph. Forward ones use the plain graph and seed
    // handler entries directly below.
    FlowGraph fgraph = forward ? new FlowGraph(methodName, 
                                               methodInstrs,
                                               methodExceptions) :
      new ExceptionClosedFlowGraph(methodName,
                                   methodInstrs,
                                   methodExceptions);

    if (stopwatch != null) stopwatch.split("graph cr.");
    
    // One slot per instruction node.
    solution = new Element[fgraph.sizeNodes()];

    Graph.NodeDyer initialDyer = fgraph.new NodeDyer();

    // Set all values initially to the default
    for (Iterator n = fgraph.getNodes(); n.hasNext();) 
      initialDyer.setColor((Graph.Node)n.next(),
                           abstraction.getInitialValue());
    
    // Set all root values to the border value
    for (Iterator v = forward ? fgraph.getRoots() : fgraph.getLeafs();
         v.hasNext();) {
      // In the forward case getRoots() also returns handler roots, which get the border value here
      // and are then overwritten below. Keep this order.
      initialDyer.setColor((Graph.Node)v.next(),
                           abstraction.getBorderValue());
    }

    if (forward) {

      // Also the exception roots
      for (Iterator v = fgraph.getExceptionHandlerRoots();
           v.hasNext();) {
        // Written last, so handler roots end with this value rather than the border value.
        initialDyer.setColor((Graph.Node)v.next(),
                             abstraction.getExceptionHandlerRootValue());
      }
    }

    Graph.NodeDyer abstractionDyer = fgraph.new NodeDyer();
    
    // Set the node transformer functions
    for (Iterator n = fgraph.getNodes(); n.hasNext();) {
      Graph.Node v = (Graph.Node)n.next();
      // Flow graph node labels are single instructions.
      Instruction i = (Instruction)v.getLabel();
      abstractionDyer.setColor(v, abstraction.getAbstract(i));
    }

    if (stopwatch != null) stopwatch.split("s. init");

    DataFlowSolver dfs = new DataFlowSolver(fgraph, initialDyer,
                                            abstractionDyer, all, forward);
    Graph.NodeDyer result = dfs.solve();
    // Holds the statistics of the most recent solve only.
    statistics = dfs.getStatistics();

    if (stopwatch != null) stopwatch.split("solving");

    Hashtable nodeToIndex = nodesToIndex(fgraph);
    
    for (Iterator n = fgraph.getNodes(); n.hasNext();) {
      Graph.Node v = (Graph.Node)n.next();
      int instrIndex = ((Integer)nodeToIndex.get(v)).intValue();
      solution[instrIndex] = (Element)result.getColor(v);
    }

    if (stopwatch != null) stopwatch.stop("result");

  }

  /**
   * Prepare and invoke the DataFlowSolver, basic block style.
   * The abstraction labels are constructed for basic blocks, using
   * the abstraction.getAbstract(InstructionSequence) method.
   * The initial value and the solution are given in a node dyer
   * for the basic blocks. Solution then computed for each instruction
   * in the method based on the basic block solution.
   * @exception Exception
   * @see BasicBlockGraph
   * @see DataFlowSolver
   */
  
  protected void basicBlockSolver() throws Exception
  {
    boolean forward = (abstraction.getDirection() ==
                       JVMAbstraction.DIRECTION_FORWARD);
    boolean all = (abstraction.getQuantifier() ==
                   JVMAbstraction.QUANTIFIER_ALL);
    BasicBlockGraph bgraph;

    if (stopwatch != null) stopwatch.start("BBSolver");

    FlowGraph fgraph = forward ? new FlowGraph(methodName, 
                                               methodInstrs,
                                               methodExceptions) :
      new ExceptionClosedFlowGraph(methodName,
                                   methodInstrs,
                                   methodExceptions);

    if (stopwatch != null) stopwatch.split("graph cr.");

    // Blocks are built over the same flow graph, so instruction nodes and their indices are shared
    // with it.
    bgraph = new BasicBlockGraph(fgraph);

    if (stopwatch != null) stopwatch.split("BB cr.");
    
    // Sized by instructions, not blocks, so every instruction gets a value.
    solution = new Element[fgraph.sizeNodes()];

    Graph.NodeDyer initialDyer = bgraph.new NodeDyer();

    // Set all values initially to the default
    for (Iterator n = bgraph.getNodes(); n.hasNext();) 
      initialDyer.setColor((Graph.Node)n.next(),
                           abstraction.getInitialValue());
    
    // Set all root values to the border value
    for (Iterator v = forward ? bgraph.getRoots() : bgraph.getLeafs();
         v.hasNext();) {
      initialDyer.setColor((Graph.Node)v.next(),
                           abstraction.getBorderValue());
    }

    if (forward) {

      // Also the exception roots
      for (Iterator v = bgraph.getExceptionHandlerRoots();
           v.hasNext();) {
        initialDyer.setColor((Graph.Node)v.next(),
                             abstraction.getExceptionHandlerRootValue());
      }
    }

    Graph.NodeDyer abstractionDyer = bgraph.new NodeDyer();
    
    // Set the basic block transformer functions
    for (Iterator n = bgraph.getNodes(); n.hasNext();) {
      Graph.Node v = (Graph.Node)n.next();
      // Basic block labels are instruction sequences, matched by getAbstract(InstructionSequence).
      InstructionSequence s = (InstructionSequence)v.getLabel();
      abstractionDyer.setColor(v, abstraction.getAbstract(s));
    }

    if (stopwatch != null) stopwatch.split("s. init");
    
    DataFlowSolver bdfs = new DataFlowSolver(bgraph, initialDyer,
                                             abstractionDyer, all, forward);
    Graph.NodeDyer basicResult = bdfs.solve();
    statistics = bdfs.getStatistics();

    if (stopwatch != null) stopwatch.split("solving");

    // Indexed over the flow graph, because solution is per instruction.
    Hashtable nodeToIndex = nodesToIndex(fgraph);

    for (Iterator n = bgraph.getNodes(); n.hasNext();) {
      Graph.Node v = (Graph.Node)n.next();

      // Get the nodes within the basic block in correct order
      Vector iNodes = bgraph.flowNodes(v);

      Element currentValue = null;
      Function r = null;

      // Walks the block in analysis direction. The block's solved value goes to its first
      // instruction in that direction. Each later instruction gets the previous one's function
      // applied to the previous value.
      for (int instrCount = (forward ? 0 : iNodes.size() - 1);
           (forward && instrCount < iNodes.size()) ||
             (!forward && instrCount >= 0);
           instrCount += (forward ? 1: -1)) {

        Graph.Node iNode = (Graph.Node)iNodes.elementAt(instrCount);
        Instruction i = (Instruction)iNode.getLabel();

        // Compute the current solution for the instruction
        if (currentValue == null) {
          currentValue =
            (Element)basicResult.getColor(v);
        } else {
          // r belongs to the instruction before this one, so for forward [a,b,c] with block value
          // X: a gets X, b gets fa(X), c gets fb(fa(X)).
          currentValue = r.apply(currentValue);
        }

        // Set after use; the function of the block's final instruction is never applied.
        r = abstraction.getAbstract(i);

        // The index of the instruction in the method (method digraph label)
        int instrIndex = ((Integer)nodeToIndex.get(iNode)).intValue();
        
        solution[instrIndex] = currentValue;
      }
    }

    if (stopwatch != null) stopwatch.stop("result");
  }
    

  /**
   * Invoke the flow graph or basic block solver.
   * @exception Exception
   */
  
  protected void solve() throws Exception
  {
    if (flowSolver) {
      flowSolver();
    } else {
      basicBlockSolver();
    }
  }

  /**
   * Get the solution. Invokes solve() if not already computed.
   * @exception Exception
   */

  public Element[] getSolution() throws Exception
  {
    // Computed once. setFlowSolver or setBasicBlockSolver after that has no effect on the result.
    if (solution == null) solve();
    return(solution);
  }

  public String getStatistics()
  {
    // Null until a solve has run.
    return(statistics);
  }

}
