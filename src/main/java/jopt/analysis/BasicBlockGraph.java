package jopt.analysis;

import org.apache.bcel.generic.Instruction;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The basic block graph of a flow graph. A block is a longest chain of flow
 * nodes in which every node but the last has exactly one successor, the
 * next node, and every node but the first has exactly one predecessor, the
 * node before it. Roots (entry and exception handler roots) begin a block.
 * A block node is labelled with the InstructionSequence of its chain; its
 * edges are those leaving the chain's last node. Root, leafs and exception
 * handler roots are the blocks of the flow graph's ones.
 */

public class BasicBlockGraph extends FlowGraph
{
  /**
   * The flow nodes of each block node, in chain order.
   */
  protected Hashtable blockNodes = new Hashtable();

  public BasicBlockGraph(FlowGraph fg)
  {
    super();
    setLabel(fg.getLabel());
    Hashtable roots = new Hashtable();
    for (Iterator r = fg.getRoots(); r.hasNext();) {
      Object n = r.next();
      roots.put(n, n);
    }

    // Flow node -> its block node
    Hashtable blockOf = new Hashtable();

    // First pass: blocks from the nodes that must begin one. Second pass:
    // the rest can only be cycles without such a node (dead code), each
    // is cut at its first node in creation order.
    for (int pass = 0; pass < 2; pass++) {
      for (Iterator n = fg.getNodes(); n.hasNext();) {
        Node v = (Node)n.next();
        if (blockOf.get(v) != null) continue;
        if (pass == 0 && !roots.containsKey(v) && v.inEdges.size() == 1 &&
            ((Node.Edge)v.inEdges.elementAt(0)).getFrom().edges.size() == 1)
          continue;

        Node block = new Node(new InstructionSequence());
        Vector chain = new Vector();
        for (Node w = v; w != null;) {
          ((InstructionSequence)block.getLabel()).append((Instruction)w.getLabel());
          chain.addElement(w);
          blockOf.put(w, block);
          Node next = (w.edges.size() == 1) ?
            ((Node.Edge)w.edges.elementAt(0)).getTo() : null;
          w = (next != null && next.inEdges.size() == 1 &&
               !roots.containsKey(next) && blockOf.get(next) == null) ? next : null;
        }
        blockNodes.put(block, chain);
      }
    }

    for (Iterator b = getNodes(); b.hasNext();) {
      Node block = (Node)b.next();
      Vector chain = flowNodes(block);
      Node last = (Node)chain.lastElement();
      for (Iterator e = last.getEdges(); e.hasNext();) {
        Node.Edge edge = (Node.Edge)e.next();
        block.new Edge((Node)blockOf.get(edge.getTo()), edge.getLabel());
      }
    }

    root = (Node)blockOf.get(fg.getRoot());
    for (Iterator l = fg.getLeafs(); l.hasNext();)
      leafs.add(blockOf.get(l.next()));
    for (Iterator x = fg.getExceptionHandlerRoots(); x.hasNext();)
      exroots.add(blockOf.get(x.next()));
  }

  /**
   * The flow nodes of a block node, in chain order.
   */
  public Vector flowNodes(Node block)
  {
    return (Vector)blockNodes.get(block);
  }
}
