package jopt.analysis.domains;

/**
 * A function from a domain set to a range set.
 */
public interface Function {
	
	/**
	 * Applies the function to <code>element</code>.
	 * @exception FunctionException if the function is undefined for the argument
	 */
	public Element apply(Element element) throws FunctionException;
	
	public Set getDomain();
	
	public Set getRange();
	
	/**
	 * Equality and text of a function, for functions that delegate to it.
	 * Both need an enumerable domain: they go through all its elements.
	 */
	public class DefaultImplementations {
		
		/**
		 * The function delegating to this object.
		 */
		protected Function function = null;
		
		public DefaultImplementations(Function function) {
			this.function = function;
		}
		
		/**
		 * True iff <code>obj</code> is a function with the same domain and range
		 * (as objects) that maps every element of the domain to an equal element
		 * of the range. Without an enumeration of the domain only the function
		 * itself is equal to it.
		 * @param obj object to compare the function to
		 */
		public boolean equals(Object obj) {
			if (obj==function)
				return true;
			if (!(obj instanceof Function))
				return false;
			Function other = (Function)obj;
			Set domain = function.getDomain();
			Set range = function.getRange();
			if (!domain.equals(other.getDomain()) || !range.equals(other.getRange()))
				return false;
			java.util.Enumeration e = domain.elements();
			if (e==null)
				return false;
			try {
				while (e.hasMoreElements()) {
					Element x = (Element)e.nextElement();
					if (!range.equals(function.apply(x), other.apply(x)))
						return false;
				}
			} catch (FunctionException x) {
				return false;
			}
			return true;
		}
		
		/**
		 * The function as its table, e.g. <code>{(0,0)-&gt;(1,1), (1,0)-&gt;(1,1)}</code>;
		 * "undefined" stands for an argument the function rejects. Without an
		 * enumeration of the domain: the class name of the function.
		 */
		public String toString() {
			java.util.Enumeration e = function.getDomain().elements();
			if (e==null)
				return function.getClass().getName();
			String result = "{";
			while (e.hasMoreElements()) {
				Element x = (Element)e.nextElement();
				String y;
				try {
					y = String.valueOf(function.apply(x));
				} catch (FunctionException u) {
					y = "undefined";
				}
				result += (result.length()==1? "" : ", ") + x + "->" + y;
			}
			return result + "}";
		}
		
	}
	
}
