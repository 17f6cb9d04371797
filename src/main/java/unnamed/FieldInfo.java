package unnamed;

import org.apache.bcel.classfile.Field;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;

/**
 * Field generator that also keeps its owning class name and flags used during optimization.
 */
public class FieldInfo extends FieldGen {
	public String className;
	/** read by reached code, or kept by the user */
	public boolean selected;
	/** static final with a ConstantValue attribute: kept even when unread */
	public boolean inlinable;

	public FieldInfo(Field f, ConstantPoolGen cp, String className) {
		super(f, cp);
		this.className = className;
	}
}
