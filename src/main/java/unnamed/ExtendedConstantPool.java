package unnamed;

import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.generic.ConstantPoolGen;

/**
 * The constant pool of one class, shared by its MethodInfos and FieldInfos.
 */
public class ExtendedConstantPool extends ConstantPoolGen {

	public ExtendedConstantPool(ConstantPool cp) {
		super(cp);
	}
}
