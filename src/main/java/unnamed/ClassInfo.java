package unnamed;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.generic.ClassGen;

/**
 * One loaded class: the tree item of the class table and the class-file side of its ClassEntry.
 */
public class ClassInfo extends NamedItem {
	public boolean isMainClass;
	public boolean api;
	/** protected by the user, written beside setExpanded */
	public boolean protectedByUser;
	/** its member references still have to be resolved by ClassChecker */
	public boolean unresolved;
	/** the analysis reached the class */
	public boolean reached;
	/** the user keeps the class: main class, API class or protected */
	public boolean keptByUser;

	private final ClassGen classGen;
	/** the MemberRefs of the methods and of the fields, in class-file order */
	private final ArrayList methods = new ArrayList();
	private final ArrayList fields = new ArrayList();

	public ClassInfo(ClassGen classGen) {
		this.classGen = classGen;
		setName(classGen.getClassName());
	}

	String sortKey() {
		return getName();
	}

	public ClassGen getClassGen() {
		return classGen;
	}

	public String getClassName() {
		return classGen.getClassName();
	}

	public String getSuperclassName() {
		return classGen.getSuperclassName();
	}

	public Attribute[] getAttributes() {
		return classGen.getAttributes();
	}

	public void removeAttribute(Attribute a) {
		classGen.removeAttribute(a);
	}

	public Collection getMethods() {
		return methods;
	}

	public Collection getMembers() {
		return methods;
	}

	public Collection getFields() {
		return fields;
	}
}
