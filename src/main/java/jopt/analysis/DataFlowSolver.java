package jopt.analysis;

import java.util.Iterator;
import java.util.Vector;

import jopt.analysis.domains.Element;
import jopt.analysis.domains.Function;
import jopt.analysis.domains.Lattice;

/**
 * Worklist solver for a data flow problem on a graph.<br>
 * <br>
 * Each node has a transfer function and a start value. The value of a node
 * is the one at its entry in analysis direction: forward it is the value
 * before the node, backward the value after it. A node passes its function
 * applied to its value on to its successors in analysis direction (forward
 * along edges, backward against them), and each node's value is its start
 * value combined with all that it is passed: meet when all paths must agree
 * (<code>all</code>), join otherwise. The combining lattice is the domain of
 * the receiving node's function.<br>
 * <br>
 * So the start value of a root (the border value) counts together with what
 * flows into the root, and the start value of every other node should be
 * the neutral element of the combination: top for meet, bottom for join.
 * The functions must be monotone and the lattice of finite height.
 */

public class DataFlowSolver
{
  protected Graph graph = null;
  protected Graph.NodeDyer initial = null;
  protected Graph.NodeDyer functions = null;
  protected boolean all;
  protected boolean forward;

  /**
   * Nodes taken from the worklist, and values changed, by the last solve.
   */
  protected int steps = 0;
  protected int changes = 0;

  /**
   * @param g graph to solve on
   * @param i start value (Element) of each node
   * @param f transfer function (Function) of each node
   * @param a meet over all paths if true, join otherwise
   * @param fw forward along the edges if true, backward otherwise
   */
  public DataFlowSolver(Graph g, Graph.NodeDyer i, Graph.NodeDyer f,
                        boolean a, boolean fw)
  {
    graph = g;
    initial = i;
    functions = f;
    all = a;
    forward = fw;
  }

  /**
   * Iterates until no value changes.
   * @return the value (Element) of each node
   * @exception Exception if a function rejects a value, or two values have
   * no meet or join
   */
  public Graph.NodeDyer solve() throws Exception
  {
    Graph.NodeDyer value = graph.new NodeDyer();
    Worklist worklist = new Worklist();
    Vector nodes = new Vector();
    steps = 0;
    changes = 0;

    for (Iterator n = graph.getNodes(); n.hasNext();) {
      Graph.Node v = (Graph.Node)n.next();
      value.setColor(v, initial.getColor(v));
      nodes.addElement(v);
    }

    // The worklist is a stack: fill it so that the first node in analysis
    // direction is taken first.
    for (int i = 0; i < nodes.size(); i++)
      worklist.add(nodes.elementAt(forward ? nodes.size() - 1 - i : i));

    while (!worklist.isEmpty()) {
      Graph.Node v = (Graph.Node)worklist.get();
      steps++;
      Element out = ((Function)functions.getColor(v)).apply((Element)value.getColor(v));

      for (Iterator e = forward ? v.getEdges() : v.getInEdges(); e.hasNext();) {
        Graph.Node.Edge edge = (Graph.Node.Edge)e.next();
        Graph.Node w = forward ? edge.getTo() : edge.getFrom();
        Element old = (Element)value.getColor(w);
        Lattice lattice = (Lattice)((Function)functions.getColor(w)).getDomain();
        Element combined = all ? lattice.meet(old, out) : lattice.join(old, out);
        if (combined == null)
          throw new Exception("no " + (all ? "meet" : "join") + " of " + old +
                              " and " + out + " at " + w.getLabel());
        // Identity first: a lattice may not find its top equal to itself.
        if (combined != old && !lattice.equals(combined, old)) {
          value.setColor(w, combined);
          changes++;
          worklist.add(w);
        }
      }
    }
    return value;
  }

  /**
   * Size of the graph and work of the last solve, on one line.
   */
  public String getStatistics()
  {
    return graph.getLabel() + ": " + graph.sizeNodes() + " nodes, " +
      steps + " steps, " + changes + " changes";
  }
}
