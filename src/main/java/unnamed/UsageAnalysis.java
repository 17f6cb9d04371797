/*
 * Finds the reachable methods, fields and classes of the loaded program with a worklist fixpoint.
 * analyse first clears the flags and indexes every member, because the later lookups need all of
 * them. keep then seeds the worklist from what the user keeps, and scan follows each queued
 * method's signature and bytecode to reach types, calls, fields and new objects. Virtual calls are
 * matched from both sides: each new call signature is resolved in every class instantiated so far,
 * and each newly instantiated class resolves every call signature seen so far. When the worklist
 * is empty, used instance methods of classes that have no instantiated descendant are flagged as
 * removed.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.BootstrapMethod;
import org.apache.bcel.classfile.BootstrapMethods;
import org.apache.bcel.classfile.ConstantCP;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantInvokeDynamic;
import org.apache.bcel.classfile.ConstantMethodHandle;
import org.apache.bcel.classfile.ConstantNameAndType;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.CPInstruction;
import org.apache.bcel.generic.CodeExceptionGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldInstruction;
import org.apache.bcel.generic.GETFIELD;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.INVOKEDYNAMIC;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.NEW;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

/**
 * The run's analysis: from the entry points (the main class's main and static initializer, the
 * public and protected members of API classes, protected classes and members, and in reached
 * classes the static initializer and the methods that override a method of a class that is not
 * loaded) it follows invocations (with overrides in instantiated subclasses), field reads and
 * writes, instantiations and class references. It sets the flags UnusedCodeRemover reads and the
 * table's active and external columns.
 */
class UsageAnalysis {
	/**
	 * Class name to ClassEntry, supplied by the caller; the analysis writes its flags into these
	 * entries.
	 */
	private final HashMap classes;
	/** full signature -> MethodInfo, and full name -> MemberRef of methods and fields */
	private final HashMap methods = new HashMap();
	/**
	 * Full name to the MemberRef row of each method and field, filled by index; reference edges
	 * and the active flag are recorded on these rows.
	 */
	private final HashMap refs = new HashMap();
	/** class.name+descriptor -> FieldInfo */
	private final HashMap fields = new HashMap();
	/**
	 * Loaded classes already processed by reachClass; a false result from add stops the recursion
	 * for a class that has already been handled.
	 */
	private final HashSet reached = new HashSet();
	/**
	 * Loaded classes created by a NEW, a kept constructor, a lambda's interface or a constructor
	 * handle.
	 */
	private final HashSet instantiated = new HashSet();
	/** name+descriptor of every method called virtually */
	private final HashSet virtualCalls = new HashSet();
	/**
	 * Methods newly marked used and still waiting for scan; reachMethod adds a method only when it
	 * first sets used, so each method is queued once.
	 */
	private final LinkedList worklist = new LinkedList();
	/**
	 * Referenced class names that are neither loaded nor found on the running class path, kept
	 * sorted; array names are never added.
	 */
	private final TreeSet missing = new TreeSet();
	/** class name -> name+descriptor of the methods a class that is not loaded has */
	private final HashMap external = new HashMap();
	/**
	 * Set once any class or member is kept by the user's choices.
	 */
	private boolean kept;

	UsageAnalysis(HashMap classes) {
		this.classes = classes;
	}

	/**
	 * All members must be indexed before keep runs, because reachMethod and resolve look up
	 * members of other classes.
	 */
	void analyse() {
		for (Iterator it = classes.values().iterator(); it.hasNext();) {
			ClassEntry entry = (ClassEntry) it.next();
			ClassInfo info = entry.javaClass;
			info.reached = false;
			info.setActive(false);
			info.setExternal(false);
			for (Iterator r = info.getMethods().iterator(); r.hasNext();)
				index((MemberRef) r.next());
			for (Iterator r = info.getFields().iterator(); r.hasNext();)
				index((MemberRef) r.next());
			for (int i = 0; i < entry.methods.length; i++) {
				MethodInfo m = entry.methods[i];
				// Clears the flags an earlier analysis may have left on the same entries.
				m.used = m.marked = m.removed = false;
				methods.put(m.getFullSignature(), m);
			}
			for (int i = 0; i < entry.fields.length; i++) {
				FieldInfo f = entry.fields[i];
				f.selected = false;
				// FieldGen holds the ConstantValue attribute as its initial value.
				f.inlinable = f.isStatic() && f.isFinal() && f.getInitValue() != null;
				// Key example: field count of type int in class a.B gives "a.B.countI".
				fields.put(f.className + "." + f.getName() + f.getSignature(), f);
			}
		}
		for (Iterator it = classes.values().iterator(); it.hasNext();)
			keep((ClassEntry) it.next());
		// scan can queue more methods, so the loop ends only when no new method becomes used.
		while (!worklist.isEmpty())
			scan((MethodInfo) worklist.removeFirst());

		// A reached instance method whose class and subclasses are never instantiated is never run.
		HashSet withInstance = new HashSet();
		// Collects every instantiated class with all of its loaded ancestors, so a method of Shape
		// counts as runnable once a Circle extending Shape is instantiated.
		for (Iterator it = instantiated.iterator(); it.hasNext();)
			ancestors((String) it.next(), withInstance);
		for (Iterator it = methods.values().iterator(); it.hasNext();) {
			MethodInfo m = (MethodInfo) it.next();
			// Static methods, constructors and static initializers (names that start with "<") are
			// never flagged here.
			m.removed = m.used && !m.isStatic() && !m.getName().startsWith("<") && !withInstance.contains(m.className);
		}
	}

	/**
	 * Clears the row's flags and registers it under its full name.
	 */
	private void index(MemberRef ref) {
		ref.setActive(false);
		ref.setExternal(false);
		refs.put(ref.getFullName(), ref);
	}

	/** the user's entry points: main class, API classes and protected items */
	private void keep(ClassEntry entry) {
		ClassInfo info = entry.javaClass;
		// A class counts as protected when the user protected it or when its row is expanded or
		// hidden.
		boolean protectedClass = info.protectedByUser || info.isExpanded() || info.isHidden();
		info.keptByUser = info.isMainClass || info.api || protectedClass;
		kept |= info.keptByUser;
		if (info.keptByUser)
			reachClass(info.getClassName());
		for (int i = 0; i < entry.methods.length; i++) {
			MethodInfo m = entry.methods[i];
			boolean main = info.isMainClass && m.getName().equals("main") && m.getSignature().equals("([Ljava/lang/String;)V");
			// Because && binds tighter than ||, the api condition applies only to the public or
			// protected test.
			if (main || protectedClass || isProtected(m.getFullSignature()) || info.api && (m.isPublic() || m.isProtected())) {
				m.marked = kept = true;
				reachMethod(m, null);
				// A kept constructor means the class can exist at run time, so virtual calls must
				// also resolve into it.
				if (m.getName().equals("<init>"))
					instantiate(info.getClassName());
			}
		}
		for (int i = 0; i < entry.fields.length; i++) {
			FieldInfo f = entry.fields[i];
			String name = f.className + "." + f.getName() + f.getSignature();
			if (protectedClass || isProtected(name) || info.api && (f.isPublic() || f.isProtected())) {
				f.selected = kept = true;
				((MemberRef) refs.get(name)).setActive(true);
				reachClass(f.className);
			}
		}
	}

	/**
	 * A member with no row is never protected.
	 */
	private boolean isProtected(String fullName) {
		MemberRef ref = (MemberRef) refs.get(fullName);
		return ref != null && (ref.isExpanded() || ref.isHidden());
	}

	/**
	 * The call edge is recorded before the used check, so each call site appears in the reference
	 * lists even when the callee is already used; a null from marks an entry point.
	 */
	private void reachMethod(MethodInfo m, MethodInfo from) {
		MemberRef ref = (MemberRef) refs.get(m.getFullSignature());
		if (from != null && ref != null) {
			((MemberRef) refs.get(from.getFullSignature())).addReference(ref.getFullName());
			ref.addReferencedBy(from.getFullSignature());
		}
		if (m.used)
			return;
		m.used = true;
		if (ref != null)
			ref.setActive(true);
		worklist.add(m);
		reachClass(m.className);
	}

	/** a class is reached with its superclass, its interfaces and its static initializer */
	private void reachClass(String name) {
		// A class that is not loaded is only reported as missing when the running class path does
		// not know it either; array names start with "[".
		ClassEntry entry = (ClassEntry) classes.get(name);
		if (entry == null) {
			if (!name.startsWith("[") && external(name) == null)
				missing.add(name);
			return;
		}
		if (!reached.add(name))
			return;
		ClassInfo info = entry.javaClass;
		info.reached = true;
		info.setActive(true);
		reachClass(info.getSuperclassName());
		String[] interfaces = info.getClassGen().getInterfaceNames();
		for (int i = 0; i < interfaces.length; i++)
			reachClass(interfaces[i]);
		for (int i = 0; i < entry.methods.length; i++) {
			MethodInfo m = entry.methods[i];
			// The static initializer is reached with its class. A method that overrides one of a
			// class that is not loaded, such as run()V of java.lang.Runnable, can be called from
			// that code, so it is reached even though no scanned call names it.
			if (m.getName().equals("<clinit>"))
				reachMethod(m, null);
			else if (!m.isStatic() && !m.isPrivate() && !m.getName().equals("<init>") && overridesExternal(name, m.getName() + m.getSignature())) {
				((MemberRef) refs.get(m.getFullSignature())).setExternal(true);
				info.setExternal(true);
				reachMethod(m, null);
			}
		}
	}

	/**
	 * Arrays reduce to their element type; primitive types reach nothing.
	 */
	private void reachType(Type type) {
		if (type instanceof ArrayType)
			type = ((ArrayType) type).getBasicType();
		if (type instanceof ObjectType)
			reachClass(((ObjectType) type).getClassName());
	}

	/**
	 * Classes that are not loaded, and classes already instantiated, are ignored.
	 */
	private void instantiate(String name) {
		if (!classes.containsKey(name) || !instantiated.add(name))
			return;
		reachClass(name);
		// Resolves each virtual call seen so far in the new class, covering calls that were
		// scanned before it was instantiated.
		for (Iterator it = new HashSet(virtualCalls).iterator(); it.hasNext();)
			reachImplementation(name, (String) it.next(), null);
	}

	/**
	 * Does nothing when no loaded method resolves, for example a call into a class that is not
	 * loaded.
	 */
	private void reachImplementation(String className, String nameAndSignature, MethodInfo from) {
		MethodInfo m = resolve(className, nameAndSignature);
		if (m != null)
			reachMethod(m, from);
	}

	/** follows what a reached method uses */
	private void scan(MethodInfo m) {
		ConstantPoolGen cp = m.getConstantPool();
		Type[] args = m.getArgumentTypes();
		for (int i = 0; i < args.length; i++)
			reachType(args[i]);
		reachType(m.getReturnType());
		CodeExceptionGen[] handlers = m.getExceptionHandlers();
		for (int i = 0; i < handlers.length; i++)
			if (handlers[i].getCatchType() != null)
				reachType(handlers[i].getCatchType());
		if (m.getInstructionList() == null)
			return;
		InstructionHandle[] code = m.getInstructionList().getInstructionHandles();
		for (int i = 0; i < code.length; i++) {
			Instruction ins = code[i].getInstruction();
			if (ins instanceof INVOKEDYNAMIC)
				invokeDynamic(m, (INVOKEDYNAMIC) ins);
			else if (ins instanceof InvokeInstruction) {
				InvokeInstruction inv = (InvokeInstruction) ins;
				// The owner is an ArrayType for calls such as clone on an array; reachType handles
				// it, and the rest is skipped.
				Type owner = inv.getReferenceType(cp);
				reachType(owner);
				if (!(owner instanceof ObjectType))
					continue;
				String name = ((ObjectType) owner).getClassName();
				String nameAndSignature = inv.getMethodName(cp) + inv.getSignature(cp);
				// Resolving in the named owner covers static, special and direct virtual targets.
				reachImplementation(name, nameAndSignature, m);
				// The first time a virtual or interface signature appears, it is resolved in every
				// instantiated class; for example, a call to run()V reaches A.run and B.run when
				// both A and B were already instantiated. Later instantiations are handled in
				// instantiate.
				if (!(inv instanceof INVOKESTATIC || inv instanceof INVOKESPECIAL) && virtualCalls.add(nameAndSignature))
					for (Iterator it = new HashSet(instantiated).iterator(); it.hasNext();)
						reachImplementation((String) it.next(), nameAndSignature, m);
			} else if (ins instanceof FieldInstruction) {
				FieldInstruction fi = (FieldInstruction) ins;
				reachType(fi.getReferenceType(cp));
				FieldInfo f = resolveField(fi.getReferenceType(cp).toString(), fi.getFieldName(cp) + fi.getSignature(cp));
				if (f != null) {
					MemberRef ref = (MemberRef) refs.get(f.className + "." + f.getName() + f.getSignature());
					((MemberRef) refs.get(m.getFullSignature())).addReference(ref.getFullName());
					ref.addReferencedBy(m.getFullSignature());
					reachClass(f.className);
					// Only reads select a field and make it active; a field that is only written
					// still gets the reference edge and reaches its class.
					if (ins instanceof GETFIELD || ins instanceof GETSTATIC) {
						f.selected = true;
						ref.setActive(true);
					}
				}
			} else if (ins instanceof NEW) {
				instantiate(((NEW) ins).getLoadClassType(cp).getClassName());
			} else if (ins instanceof CPInstruction && !(ins instanceof LDC)) {
				reachType(((CPInstruction) ins).getType(cp));
			} else if (ins instanceof LDC && cp.getConstant(((LDC) ins).getIndex()) instanceof ConstantClass) {
				reachType((Type) ((LDC) ins).getValue(cp));
			}
		}
	}

	/** lambdas and method references: the methods their bootstrap arguments name */
	private void invokeDynamic(MethodInfo m, INVOKEDYNAMIC ins) {
		ConstantPool cp = m.getConstantPool().getConstantPool();
		// The object a lambda makes is an instance of its interface.
		Type made = ins.getReturnType(m.getConstantPool());
		reachType(made);
		if (made instanceof ObjectType)
			instantiate(((ObjectType) made).getClassName());
		// This index selects an entry of the BootstrapMethods attribute of the method's own class.
		int index = ((ConstantInvokeDynamic) cp.getConstant(ins.getIndex())).getBootstrapMethodAttrIndex();
		ClassEntry entry = (ClassEntry) classes.get(m.className);
		Attribute[] attributes = entry.javaClass.getAttributes();
		for (int a = 0; a < attributes.length; a++) {
			if (!(attributes[a] instanceof BootstrapMethods))
				continue;
			BootstrapMethod bootstrap = ((BootstrapMethods) attributes[a]).getBootstrapMethods()[index];
			int[] args = bootstrap.getBootstrapArguments();
			for (int i = 0; i < args.length; i++) {
				if (!(cp.getConstant(args[i]) instanceof ConstantMethodHandle))
					continue;
				ConstantMethodHandle handle = (ConstantMethodHandle) cp.getConstant(args[i]);
				ConstantCP target = (ConstantCP) cp.getConstant(handle.getReferenceIndex());
				ConstantNameAndType nt = (ConstantNameAndType) cp.getConstant(target.getNameAndTypeIndex());
				String owner = target.getClass(cp);
				reachClass(owner);
				// a handle that gets a field reads it (a record's equals, hashCode and toString)
				FieldInfo f = resolveField(owner, nt.getName(cp) + nt.getSignature(cp));
				// Reference kinds up to REF_getStatic are getField and getStatic, the handles that
				// read a field.
				if (f != null && handle.getReferenceKind() <= Const.REF_getStatic) {
					f.selected = true;
					((MemberRef) refs.get(f.className + "." + f.getName() + f.getSignature())).setActive(true);
				}
				// For a field handle the name and signature usually match no method, so this
				// resolves to nothing.
				reachImplementation(owner, nt.getName(cp) + nt.getSignature(cp), m);
				// A constructor handle, as in Foo::new, creates instances of its owner.
				if (handle.getReferenceKind() == Const.REF_newInvokeSpecial)
					instantiate(owner);
			}
		}
	}

	/** the method a call of nameAndSignature on the class runs: the class's own or inherited one */
	private MethodInfo resolve(String className, String nameAndSignature) {
		MethodInfo abstractOne = null;
		for (String c = className; classes.containsKey(c); c = ((ClassEntry) classes.get(c)).javaClass.getSuperclassName()) {
			MethodInfo m = (MethodInfo) methods.get(c + "." + nameAndSignature);
			if (m != null && !m.isAbstract())
				return m;
			if (m != null && abstractOne == null)
				abstractOne = m;
		}
		// default methods of the interfaces
		HashSet interfaces = new HashSet();
		ancestors(className, interfaces);
		for (Iterator it = interfaces.iterator(); it.hasNext();) {
			MethodInfo m = (MethodInfo) methods.get(it.next() + "." + nameAndSignature);
			if (m != null && (abstractOne == null || !m.isAbstract()))
				abstractOne = m;
		}
		return abstractOne;
	}

	/**
	 * Checks the loaded superclass chain first, then any loaded ancestor, such as an interface
	 * constant; returns null when nothing loaded declares the field.
	 */
	private FieldInfo resolveField(String className, String nameAndSignature) {
		HashSet owners = new HashSet();
		ancestors(className, owners);
		for (String c = className; classes.containsKey(c); c = ((ClassEntry) classes.get(c)).javaClass.getSuperclassName())
			if (fields.containsKey(c + "." + nameAndSignature))
				return (FieldInfo) fields.get(c + "." + nameAndSignature);
		for (Iterator it = owners.iterator(); it.hasNext();) {
			FieldInfo f = (FieldInfo) fields.get(it.next() + "." + nameAndSignature);
			if (f != null)
				return f;
		}
		return null;
	}

	/** the class and all loaded classes and interfaces above it */
	private void ancestors(String name, HashSet result) {
		ClassEntry entry = (ClassEntry) classes.get(name);
		if (entry == null || !result.add(name))
			return;
		ancestors(entry.javaClass.getSuperclassName(), result);
		String[] interfaces = entry.javaClass.getClassGen().getInterfaceNames();
		for (int i = 0; i < interfaces.length; i++)
			ancestors(interfaces[i], result);
	}

	/** true if a class above the loaded class that is not loaded itself has the method */
	private boolean overridesExternal(String name, String nameAndSignature) {
		ClassEntry entry = (ClassEntry) classes.get(name);
		if (entry == null) {
			HashSet externalMethods = external(name);
			return externalMethods != null && externalMethods.contains(nameAndSignature);
		}
		if (overridesExternal(entry.javaClass.getSuperclassName(), nameAndSignature))
			return true;
		String[] interfaces = entry.javaClass.getClassGen().getInterfaceNames();
		for (int i = 0; i < interfaces.length; i++)
			if (overridesExternal(interfaces[i], nameAndSignature))
				return true;
		return false;
	}

	/** the overridable methods of a class on the running class path, null if there is none */
	private HashSet external(String name) {
		if (external.containsKey(name))
			return (HashSet) external.get(name);
		HashSet result = null;
		try {
			Class c = Class.forName(name, false, UsageAnalysis.class.getClassLoader());
			result = new HashSet();
			for (Class k = c; k != null; k = k.getSuperclass())
				for (int i = 0; i < k.getDeclaredMethods().length; i++)
					result.add(k.getDeclaredMethods()[i].getName() + org.objectweb.asm.Type.getMethodDescriptor(k.getDeclaredMethods()[i]));
			for (int i = 0; i < c.getMethods().length; i++)
				result.add(c.getMethods()[i].getName() + org.objectweb.asm.Type.getMethodDescriptor(c.getMethods()[i]));
		} catch (Throwable e) {
			// not on the running class path
		}
		external.put(name, result);
		return result;
	}

	boolean anythingKept() {
		return kept;
	}

	Object[] missingClasses() {
		return missing.toArray();
	}

	/**
	 * Counts loaded classes only, since names that are not loaded never enter reached.
	 */
	int reachedClasses() {
		return reached.size();
	}
}
