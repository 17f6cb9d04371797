package unnamed;

import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.MethodGen;

/**
 * Method generator that also keeps its owning class name and flags used during optimization.
 */
public class MethodInfo extends MethodGen {
	public boolean used;
	public boolean marked;
	public boolean kept;
	public boolean removed;
	public String className;
	public String description;
	
	public MethodInfo(Method m, String cn, ConstantPoolGen cp) {
		super(m, cn, cp);
		
		this.className = cn;
	}
	
	public String getClassName() {
		return this.className;
	}
	
	public String getMethodName() {
		return getName();
	}
	
	public String getMethodSignature() {
		return getSignature();
	}
	
	public String getFullSignature() {
		// Class name, a dot, the method name, then the signature with no separator. For example
		// "A", "m" and "(I)V" give "A.m(I)V".
		return new StringBuffer(String.valueOf(this.className)).append(".").append(this.getMethodName()).append(this.
		getMethodSignature()).toString();
	}
}
