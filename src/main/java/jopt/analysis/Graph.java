package jopt.analysis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * A labelled directed graph. Nodes and edges carry labels; a node belongs
 * to the graph it was created in, an edge to the node it leaves.
 */

public class Graph
{
  protected String label = null;

  /**
   * The nodes, in creation order.
   */
  protected Vector nodes = new Vector();

  public void setLabel(String l)
  {
    label = l;
  }

  public String getLabel()
  {
    return label;
  }

  /**
   * Yields the nodes in creation order.
   */
  public Iterator getNodes()
  {
    return nodes.iterator();
  }

  public int sizeNodes()
  {
    return nodes.size();
  }

  /**
   * A node of the enclosing graph. Creating it adds it to the graph.
   */
  public class Node
  {
    protected Object label = null;
    /**
     * Edges leaving and entering this node, in creation order.
     */
    protected Vector edges = new Vector();
    protected Vector inEdges = new Vector();

    public Node(Object l)
    {
      label = l;
      nodes.addElement(this);
    }

    public Object getLabel()
    {
      return label;
    }

    /**
     * Yields the edges leaving this node.
     */
    public Iterator getEdges()
    {
      return edges.iterator();
    }

    /**
     * Yields the edges entering this node.
     */
    public Iterator getInEdges()
    {
      return inEdges.iterator();
    }

    /**
     * An edge from the enclosing node. Creating it adds it to both of its
     * nodes; two edges between the same nodes are two edges.
     */
    public class Edge
    {
      protected Node to = null;
      protected String label = null;

      public Edge(Node t, String l)
      {
        to = t;
        label = l;
        edges.addElement(this);
        t.inEdges.addElement(this);
      }

      public Node getFrom()
      {
        return Node.this;
      }

      public Node getTo()
      {
        return to;
      }

      public String getLabel()
      {
        return label;
      }
    }
  }

  /**
   * Maps nodes of the graph to values ("colors"); null is a value too. A
   * node never colored gives null.
   */
  public class NodeDyer
  {
    protected HashMap colors = new HashMap();

    public void setColor(Node n, Object c)
    {
      colors.put(n, c);
    }

    public Object getColor(Node n)
    {
      return colors.get(n);
    }
  }
}
