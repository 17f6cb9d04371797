package unnamed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.BootstrapMethod;
import org.apache.bcel.classfile.BootstrapMethods;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantInterfaceMethodref;
import org.apache.bcel.classfile.ConstantInvokeDynamic;
import org.apache.bcel.classfile.ConstantMethodHandle;
import org.apache.bcel.classfile.ConstantMethodType;
import org.apache.bcel.classfile.ConstantMethodref;
import org.apache.bcel.classfile.ConstantNameAndType;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.InnerClasses;
import org.apache.bcel.classfile.NestHost;
import org.apache.bcel.classfile.NestMembers;
import org.apache.bcel.classfile.Signature;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.INVOKEINTERFACE;
import org.apache.bcel.generic.INVOKEVIRTUAL;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.Type;

/**
 * Merge classes: an interface that exactly one loaded class implements, that the user does not
 * keep and that declares only abstract methods is merged into that class. Every reference to it
 * becomes a reference to the class, interface calls become virtual calls, and the interface is no
 * longer written.
 */
class ClassMerger {

	static void mergeClasses(JoGa app, HashMap classes) throws InterruptedException {
		boolean display = false;
		if (JoGa.log) {
			JoGa.logfile.println();
			JoGa.logfile.println("MERGING CLASSES:");
			JoGa.logfile.println("================");
		}
		app.updateLogPanel("\nMERGED CLASSES:\n===============\n");
		app.setStatusBarMax(classes.size());
		app.updateStatusBar(0);
		app.updateStatusLabel("merge classes ...");
		Object[] list = classes.values().toArray();
		Arrays.sort(list);
		for (int i = 0; i < list.length; i++) {
			Thread.sleep(5);
			if (Thread.interrupted())
				throw new InterruptedException();
			ClassEntry entry = (ClassEntry) list[i];
			ClassEntry into = target(entry, classes);
			if (into != null) {
				merge(app, entry, into, classes);
				String text = entry.javaClass.getClassName() + " into " + into.javaClass.getClassName();
				if (JoGa.log)
					JoGa.logfile.println("   merge interface: " + text);
				app.updateLogPanel("   merged interface: " + text + "\n");
				display = true;
			}
			app.updateStatusBar(i + 1);
		}
		if (!display) {
			if (JoGa.log)
				JoGa.logfile.println("   none");
			app.updateLogPanel("   none\n");
		}
	}

	/** the user keeps the class: main class, API class or protected */
	static boolean kept(ClassInfo info) {
		return info.keptByUser || info.isMainClass || info.api || info.protectedByUser || info.isExpanded() || info.isHidden();
	}

	/**
	 * The class the interface can be merged into, or null: a top-level interface, not kept, with
	 * only abstract methods and no fields; exactly one loaded class implements it, that class is
	 * not abstract and has each of its methods, no interface extends it, no lambda or class literal
	 * makes another implementation, and no two methods get one signature.
	 */
	static ClassEntry target(ClassEntry entry, HashMap classes) {
		ClassInfo info = entry.javaClass;
		ClassGen cg = info.getClassGen();
		String name = info.getClassName();
		if (classes.get(name) != entry || !cg.isInterface() || cg.isAnnotation() || kept(info) || entry.fields.length > 0)
			return null;
		Attribute[] attributes = cg.getAttributes();
		for (int i = 0; i < attributes.length; i++)
			if (attributes[i] instanceof InnerClasses || attributes[i] instanceof NestHost || attributes[i] instanceof NestMembers)
				return null;
		for (int i = 0; i < entry.methods.length; i++)
			if (!entry.methods[i].isAbstract())
				return null;
		ClassEntry into = null;
		for (Iterator it = classes.values().iterator(); it.hasNext();) {
			ClassEntry other = (ClassEntry) it.next();
			if (Arrays.asList(other.javaClass.getClassGen().getInterfaceNames()).contains(name)) {
				if (into != null || other.javaClass.getClassGen().isInterface())
					return null;
				into = other;
			}
			if (makesOther(other, name))
				return null;
		}
		if (into == null || into.javaClass.getClassGen().isAbstract())
			return null;
		for (int i = 0; i < entry.methods.length; i++)
			if (!hasMethod(classes, into.javaClass.getClassName(), entry.methods[i].getName() + entry.methods[i].getSignature()))
				return null;
		return clash(classes, name.replace('.', '/'), into.javaClass.getClassName().replace('.', '/')) ? null : into;
	}

	/** a lambda or method reference made as the interface, or a class literal of it */
	private static boolean makesOther(ClassEntry entry, String name) {
		ConstantPoolGen cp = entry.constantPool;
		for (int i = 1; i < cp.getSize(); i++) {
			Constant c = cp.getConstant(i);
			if (c instanceof ConstantInvokeDynamic) {
				String signature = utf8(cp, ((ConstantNameAndType) cp.getConstant(((ConstantInvokeDynamic) c).getNameAndTypeIndex())).getSignatureIndex());
				if (Type.getReturnType(signature).toString().equals(name))
					return true;
			}
		}
		Attribute[] attributes = entry.javaClass.getAttributes();
		for (int a = 0; a < attributes.length; a++)
			if (attributes[a] instanceof BootstrapMethods) {
				BootstrapMethod[] methods = ((BootstrapMethods) attributes[a]).getBootstrapMethods();
				for (int i = 0; i < methods.length; i++)
					for (int k = 0; k < methods[i].getBootstrapArguments().length; k++)
						if (isClass(cp, cp.getConstant(methods[i].getBootstrapArguments()[k]), name))
							return true;
			}
		for (int m = 0; m < entry.methods.length; m++)
			if (entry.methods[m].getInstructionList() != null)
				for (Iterator it = entry.methods[m].getInstructionList().iterator(); it.hasNext();) {
					Object ins = ((InstructionHandle) it.next()).getInstruction();
					if (ins instanceof LDC && isClass(cp, cp.getConstant(((LDC) ins).getIndex()), name))
						return true;
				}
		return false;
	}

	private static boolean isClass(ConstantPoolGen cp, Constant c, String name) {
		return c instanceof ConstantClass && utf8(cp, ((ConstantClass) c).getNameIndex()).replace('/', '.').equals(name);
	}

	/** a call of the method on the class finds it: in the class, a loaded superclass or the first one not loaded */
	private static boolean hasMethod(HashMap classes, String className, String nameAndSignature) {
		ClassEntry entry = (ClassEntry) classes.get(className);
		if (entry == null) {
			try {
				java.lang.reflect.Method[] methods = Class.forName(className, false, ClassMerger.class.getClassLoader()).getMethods();
				for (int i = 0; i < methods.length; i++)
					if ((methods[i].getName() + org.objectweb.asm.Type.getMethodDescriptor(methods[i])).equals(nameAndSignature))
						return true;
			} catch (Throwable e) {
				// not on the running class path
			}
			return false;
		}
		for (int i = 0; i < entry.methods.length; i++)
			if ((entry.methods[i].getName() + entry.methods[i].getSignature()).equals(nameAndSignature))
				return true;
		return hasMethod(classes, entry.javaClass.getSuperclassName(), nameAndSignature);
	}

	/** true if a method would get the name and signature of another one, or another one's override */
	private static boolean clash(HashMap classes, String from, String to) {
		HashSet plain = new HashSet(), changed = new HashSet(), inClass = new HashSet();
		for (Iterator it = classes.values().iterator(); it.hasNext();) {
			ClassEntry entry = (ClassEntry) it.next();
			for (int i = 0; i < entry.methods.length; i++) {
				String signature = entry.methods[i].getName() + entry.methods[i].getSignature();
				String retyped = entry.methods[i].getName() + retype(entry.methods[i].getSignature(), from, to);
				if (signature.equals(retyped))
					plain.add(signature);
				else if (!inClass.add(entry.methods[i].className + "." + retyped))
					return true;
				else
					changed.add(retyped);
			}
		}
		changed.retainAll(plain);
		return !changed.isEmpty();
	}

	/** the descriptor with every L<from>; made L<to>; */
	static String retype(String descriptor, String from, String to) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < descriptor.length(); i++) {
			char c = descriptor.charAt(i);
			out.append(c);
			if (c == 'L') {
				int end = descriptor.indexOf(';', i);
				String name = descriptor.substring(i + 1, end);
				out.append(name.equals(from) ? to : name).append(';');
				i = end;
			}
		}
		return out.toString();
	}

	private static Type retype(Type type, String from, String to) {
		String signature = type.getSignature(), retyped = retype(signature, from, to);
		return signature.equals(retyped) ? type : Type.getType(retyped);
	}

	private static String utf8(ConstantPoolGen cp, int index) {
		return ((ConstantUtf8) cp.getConstant(index)).getBytes();
	}

	/** the interface's references become the class's in every loaded class; the interface goes */
	private static void merge(JoGa app, ClassEntry merged, ClassEntry into, HashMap classes) {
		String from = merged.javaClass.getClassName().replace('.', '/');
		String to = into.javaClass.getClassName().replace('.', '/');
		ClassGen cg = into.javaClass.getClassGen();
		cg.removeInterface(merged.javaClass.getClassName());
		String[] inherited = merged.javaClass.getClassGen().getInterfaceNames();
		for (int i = 0; i < inherited.length; i++)
			if (!Arrays.asList(cg.getInterfaceNames()).contains(inherited[i]))
				cg.addInterface(inherited[i]);
		// a public interface may be used where the class could not be seen
		if (merged.javaClass.getClassGen().isPublic())
			cg.isPublic(true);
		classes.remove(merged.javaClass.getClassName());
		for (Iterator it = classes.values().iterator(); it.hasNext();)
			retype(app, (ClassEntry) it.next(), from, to);
	}

	private static void retype(JoGa app, ClassEntry entry, String from, String to) {
		ConstantPoolGen cp = entry.constantPool;
		// new Utf8 entries: a name or descriptor may share its entry with a string
		HashSet calls = new HashSet();
		for (int i = 1; i < cp.getSize(); i++) {
			Constant c = cp.getConstant(i);
			if (c instanceof ConstantClass) {
				String name = utf8(cp, ((ConstantClass) c).getNameIndex());
				String retyped = name.equals(from) ? to : name.startsWith("[") ? retype(name, from, to) : name;
				if (!retyped.equals(name))
					((ConstantClass) c).setNameIndex(cp.addUtf8(retyped));
			} else if (c instanceof ConstantNameAndType) {
				String signature = utf8(cp, ((ConstantNameAndType) c).getSignatureIndex());
				if (!retype(signature, from, to).equals(signature))
					((ConstantNameAndType) c).setSignatureIndex(cp.addUtf8(retype(signature, from, to)));
			} else if (c instanceof ConstantMethodType) {
				String signature = utf8(cp, ((ConstantMethodType) c).getDescriptorIndex());
				if (!retype(signature, from, to).equals(signature))
					((ConstantMethodType) c).setDescriptorIndex(cp.addUtf8(retype(signature, from, to)));
			}
		}
		// interface methods of the interface are methods of the class now
		for (int i = 1; i < cp.getSize(); i++) {
			Constant c = cp.getConstant(i);
			if (c instanceof ConstantInterfaceMethodref && utf8(cp, ((ConstantClass) cp.getConstant(((ConstantInterfaceMethodref) c).getClassIndex())).getNameIndex()).equals(to)) {
				cp.setConstant(i, new ConstantMethodref(((ConstantInterfaceMethodref) c).getClassIndex(), ((ConstantInterfaceMethodref) c).getNameAndTypeIndex()));
				calls.add(Integer.valueOf(i));
			}
		}
		for (int i = 1; i < cp.getSize(); i++) {
			Constant c = cp.getConstant(i);
			if (c instanceof ConstantMethodHandle && calls.contains(Integer.valueOf(((ConstantMethodHandle) c).getReferenceIndex())))
				((ConstantMethodHandle) c).setReferenceKind(Const.REF_invokeVirtual);
		}
		for (int m = 0; m < entry.methods.length; m++) {
			MethodInfo method = entry.methods[m];
			Type[] args = method.getArgumentTypes();
			for (int i = 0; i < args.length; i++)
				args[i] = retype(args[i], from, to);
			method.setArgumentTypes(args);
			method.setReturnType(retype(method.getReturnType(), from, to));
			Signature generic = retype(cp, method.getAttributes(), from, to, false);
			if (generic != null)
				method.removeAttribute(generic);
			LocalVariableGen[] locals = method.getLocalVariables();
			for (int i = 0; i < locals.length; i++)
				ClassFileUtil.setType(locals[i], retype(locals[i].getType(), from, to));
			if (method.getInstructionList() != null)
				for (Iterator it = method.getInstructionList().iterator(); it.hasNext();) {
					InstructionHandle ih = (InstructionHandle) it.next();
					if (ih.getInstruction() instanceof INVOKEINTERFACE && calls.contains(Integer.valueOf(((INVOKEINTERFACE) ih.getInstruction()).getIndex())))
						ih.setInstruction(new INVOKEVIRTUAL(((INVOKEINTERFACE) ih.getInstruction()).getIndex()));
				}
		}
		for (int f = 0; f < entry.fields.length; f++) {
			entry.fields[f].setType(retype(entry.fields[f].getType(), from, to));
			Signature generic = retype(cp, entry.fields[f].getAttributes(), from, to, false);
			if (generic != null)
				entry.fields[f].removeAttribute(generic);
		}
		// the class's own generic signature named the interface as its supertype
		Signature generic = retype(cp, entry.javaClass.getAttributes(), from, to, entry.javaClass.getClassName().equals(to.replace('/', '.')));
		if (generic != null)
			entry.javaClass.removeAttribute(generic);
		// the table's items follow, so that their names still match the members
		retype(entry.javaClass.getMethods(), app.members, from, to);
		retype(entry.javaClass.getFields(), app.fields, from, to);
	}

	/**
	 * Generic signatures name the class for the interface. Returns the signature to drop: one that
	 * gives the interface type arguments, which the class may not take, or any naming it if all.
	 */
	private static Signature retype(ConstantPoolGen cp, Attribute[] attributes, String from, String to, boolean all) {
		for (int i = 0; i < attributes.length; i++) {
			if (!(attributes[i] instanceof Signature))
				continue;
			String text = utf8(cp, ((Signature) attributes[i]).getSignatureIndex());
			if (text.contains("L" + from + "<") || all && text.contains("L" + from + ";"))
				return (Signature) attributes[i];
			if (text.contains("L" + from + ";"))
				((Signature) attributes[i]).setSignatureIndex(cp.addUtf8(text.replace("L" + from + ";", "L" + to + ";")));
		}
		return null;
	}

	private static void retype(java.util.Collection refs, HashMap byName, String from, String to) {
		for (Iterator it = refs.iterator(); it.hasNext();) {
			MemberRef ref = (MemberRef) it.next();
			String descriptor = retype(ref.descriptor, from, to);
			if (descriptor.equals(ref.descriptor))
				continue;
			if (byName.get(ref.getFullName()) == ref)
				byName.remove(ref.getFullName());
			ref.descriptor = descriptor;
			byName.put(ref.getFullName(), ref);
		}
	}
}
