package jopt.analysis.domains;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Helpers for finite sets, partial orders and lattices: their text and a
 * check of their laws by going through all elements.
 */
public class Domain {
	
	
	// *** TEXT *******************************************************************
	
	/**
	 * The elements of a set in enumeration order, e.g. <code>{(0,0), (1,0)}</code>.
	 * @param set set with an enumeration of its elements
	 * @return the elements in braces
	 */
	public static String setToString(Set set) {
		String result = "{";
		for (Enumeration e = set.elements(); e.hasMoreElements();)
			result += (result.length()==1? "" : ", ") + e.nextElement();
		return result + "}";
	}
	
	
	// *** LAWS *******************************************************************
	
	/**
	 * Checks the laws of the given set by going through all its elements (and
	 * pairs and triples of them, so only for small sets):
	 * Set: each enumerated element is an element, there are <code>size()</code>
	 * of them (unless -1), and <code>equals</code> is reflexive and symmetric.
	 * PartiallyOrderedSet: <code>le</code> is reflexive, antisymmetric and
	 * transitive, and <code>lt</code> is <code>le</code> without equality.
	 * Lattice: <code>join</code> is the least upper and <code>meet</code> the
	 * greatest lower bound. CompletePartiallyOrderedSet: <code>bottom</code> is
	 * least. CompleteLattice: <code>top</code> is greatest.
	 * @param set the set to check
	 * @exception Exception naming the first law found broken and its elements
	 */
	public static void checkProperties(Set set) throws Exception {
		Vector v = new Vector();
		for (Enumeration e = set.elements(); e.hasMoreElements();)
			v.addElement(e.nextElement());
		if (set.size()!=-1 && set.size()!=v.size())
			throw new Exception("size() is "+set.size()+" but "+v.size()+" elements are enumerated");
		Element[] a = (Element[])v.toArray(new Element[v.size()]);
		
		for (int i=0; i<a.length; i++) {
			if (!set.isElement(a[i]))
				fail("isElement", a[i], null, null);
			if (!set.equals(a[i], a[i]))
				fail("equals is not reflexive", a[i], null, null);
			for (int j=0; j<a.length; j++)
				if (set.equals(a[i], a[j])!=set.equals(a[j], a[i]))
					fail("equals is not symmetric", a[i], a[j], null);
		}
		
		if (set instanceof PartiallyOrderedSet) {
			PartiallyOrderedSet p = (PartiallyOrderedSet)set;
			for (int i=0; i<a.length; i++) {
				if (!p.le(a[i], a[i]))
					fail("le is not reflexive", a[i], null, null);
				for (int j=0; j<a.length; j++) {
					boolean le = p.le(a[i], a[j]);
					if (le && p.le(a[j], a[i]) && !set.equals(a[i], a[j]))
						fail("le is not antisymmetric", a[i], a[j], null);
					if (p.lt(a[i], a[j])!=(le && !set.equals(a[i], a[j])))
						fail("lt is not le without equality", a[i], a[j], null);
					for (int k=0; le && k<a.length; k++)
						if (p.le(a[j], a[k]) && !p.le(a[i], a[k]))
							fail("le is not transitive", a[i], a[j], a[k]);
				}
			}
		}
		
		if (set instanceof Lattice) {
			Lattice l = (Lattice)set;
			for (int i=0; i<a.length; i++)
				for (int j=0; j<a.length; j++) {
					Element join = l.join(a[i], a[j]);
					Element meet = l.meet(a[i], a[j]);
					if (!l.isElement(join) || !l.le(a[i], join) || !l.le(a[j], join))
						fail("join is not an upper bound", a[i], a[j], join);
					if (!l.isElement(meet) || !l.le(meet, a[i]) || !l.le(meet, a[j]))
						fail("meet is not a lower bound", a[i], a[j], meet);
					for (int k=0; k<a.length; k++) {
						if (l.le(a[i], a[k]) && l.le(a[j], a[k]) && !l.le(join, a[k]))
							fail("join is not least", a[i], a[j], a[k]);
						if (l.le(a[k], a[i]) && l.le(a[k], a[j]) && !l.le(a[k], meet))
							fail("meet is not greatest", a[i], a[j], a[k]);
					}
				}
		}
		
		if (set instanceof CompletePartiallyOrderedSet) {
			Element bottom = ((CompletePartiallyOrderedSet)set).bottom();
			for (int i=0; i<a.length; i++)
				if (!((PartiallyOrderedSet)set).le(bottom, a[i]))
					fail("bottom is not least", bottom, a[i], null);
		}
		
		if (set instanceof CompleteLattice) {
			Element top = ((CompleteLattice)set).top();
			for (int i=0; i<a.length; i++)
				if (!((CompleteLattice)set).le(a[i], top))
					fail("top is not greatest", top, a[i], null);
		}
	}
	
	/**
	 * Throws the exception of a broken law, naming the elements involved.
	 */
	protected static void fail(String law, Element x, Element y, Element z) throws Exception {
		throw new Exception(law+": "+x+(y==null? "" : ", "+y)+(z==null? "" : ", "+z));
	}
	
}
