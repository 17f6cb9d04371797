package unnamed;

import java.lang.invoke.LambdaMetafactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.BootstrapMethod;
import org.apache.bcel.classfile.BootstrapMethods;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantCP;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantDynamic;
import org.apache.bcel.classfile.ConstantFieldref;
import org.apache.bcel.classfile.ConstantInteger;
import org.apache.bcel.classfile.ConstantInvokeDynamic;
import org.apache.bcel.classfile.ConstantMethodHandle;
import org.apache.bcel.classfile.ConstantMethodType;
import org.apache.bcel.classfile.ConstantNameAndType;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.EnclosingMethod;
import org.apache.bcel.classfile.InnerClass;
import org.apache.bcel.classfile.InnerClasses;
import org.apache.bcel.classfile.Signature;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.CodeExceptionGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGenOrMethodGen;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

/**
 * The run's renaming: packages, classes, methods and fields that the user does not keep get short
 * new names. Kept are the main class's name and its main, API classes and their public and
 * protected members, protected items, methods that override a method of a class that is not
 * loaded, constructors and static initializers (and what the JVM or the class library look up by
 * name: native methods, annotations, enum values/valueOf, serialization members). An overriding
 * method and the methods it overrides keep one common name. Every reference in every loaded class
 * follows: constant pool entries, descriptors, lambda call sites, inner class and enclosing method
 * attributes; generic signatures that name a renamed class are dropped.
 */
class ClassRenamer {
	private static final List SPECIAL = Arrays.asList(new String[] { "serialVersionUID", "serialPersistentFields", "writeObject", "readObject", "readObjectNoData", "writeReplace", "readResolve" });
	/** names some file systems refuse for files */
	private static final List DEVICES = Arrays.asList(new String[] { "con", "prn", "aux", "nul" });

	private final JoGa app;
	private final HashMap classes;
	/** the entries by old class name, sorted */
	private final TreeMap sorted;
	/** old class name -> new class name (dotted), renamed classes only */
	private final HashMap classMap = new HashMap();
	/** old class name -> superclass, then interfaces (old names) */
	private final HashMap supers = new HashMap();
	/** "class.name+descriptor" (old) -> new name, for every method and field of the loaded classes */
	private final HashMap methodNames = new HashMap();
	private final HashMap fieldNames = new HashMap();
	/** union-find of methods that must keep one name */
	private final HashMap parent = new HashMap();
	/** class not loaded -> its methods (name+descriptor) and fields ("." name); null if not found */
	private final HashMap external = new HashMap();
	private final ArrayList lines = new ArrayList();

	private ClassRenamer(JoGa app, HashMap classes) {
		this.app = app;
		this.classes = classes;
		this.sorted = new TreeMap(classes);
	}

	static ArrayList rename(JoGa app, HashMap classes) throws InterruptedException {
		if (JoGa.log) {
			JoGa.logfile.println();
			JoGa.logfile.println("RENAMING:");
			JoGa.logfile.println("=========");
		}
		app.updateLogPanel("\nRENAMED:\n========\n");
		app.updateStatusLabel("rename ...");
		app.setStatusBarMax(classes.size());
		app.updateStatusBar(0);
		ClassRenamer renamer = new ClassRenamer(app, classes);
		renamer.plan();
		renamer.apply();
		if (renamer.lines.isEmpty()) {
			if (JoGa.log)
				JoGa.logfile.println("   none");
			app.updateLogPanel("   none\n");
		}
		return renamer.lines;
	}

	// ---------------------------------------------------------------- what is kept

	private static boolean protectedClass(ClassInfo info) {
		return info.protectedByUser || info.isExpanded() || info.isHidden();
	}

	private static boolean keptClass(ClassEntry entry) {
		ClassInfo info = entry.javaClass;
		boolean keep = info.isMainClass || info.api || protectedClass(info) || info.getClassGen().isAnnotation() || info.getClassName().endsWith("-info");
		for (int i = 0; i < entry.methods.length; i++)
			keep |= entry.methods[i].isNative();
		return keep;
	}

	private static MemberRef ref(Collection refs, String name, String descriptor) {
		for (Iterator it = refs.iterator(); it.hasNext();) {
			MemberRef ref = (MemberRef) it.next();
			if (name.equals(ref.memberName) && descriptor.equals(ref.descriptor))
				return ref;
		}
		return null;
	}

	private boolean keptMethod(ClassEntry entry, MethodInfo m) {
		ClassInfo info = entry.javaClass;
		String name = m.getName(), sig = m.getSignature();
		MemberRef ref = ref(info.getMethods(), name, sig);
		boolean isEnum = "java.lang.Enum".equals(info.getSuperclassName());
		return name.startsWith("<") || m.isNative() || SPECIAL.contains(name) || protectedClass(info) || info.getClassGen().isAnnotation()
				|| info.isMainClass && name.equals("main") && sig.equals("([Ljava/lang/String;)V")
				|| info.api && (m.isPublic() || m.isProtected())
				|| ref != null && (ref.isExpanded() || ref.isHidden() || ref.isExternal())
				|| isEnum && (name.equals("values") || name.equals("valueOf"))
				|| virtual(m) && overridesExternal(info.getClassName(), name + sig);
	}

	private boolean keptField(ClassEntry entry, FieldInfo f) {
		ClassInfo info = entry.javaClass;
		MemberRef ref = ref(info.getFields(), f.getName(), f.getSignature());
		return SPECIAL.contains(f.getName()) || protectedClass(info) || info.api && (f.isPublic() || f.isProtected())
				|| ref != null && (ref.isExpanded() || ref.isHidden());
	}

	private static boolean virtual(MethodInfo m) {
		return !m.isStatic() && !m.isPrivate() && !m.getName().startsWith("<");
	}

	/** true if a class above that is not loaded has the method, or cannot be found */
	private boolean overridesExternal(String name, String nameAndSignature) {
		for (Iterator it = externalAncestors(name).iterator(); it.hasNext();) {
			HashSet members = external((String) it.next());
			if (members == null || members.contains(nameAndSignature))
				return true;
		}
		return false;
	}

	private HashSet externalAncestors(String name) {
		HashSet up = new HashSet(), result = new HashSet();
		ancestors(name, up);
		for (Iterator it = up.iterator(); it.hasNext();) {
			String[] s = (String[]) supers.get(it.next());
			for (int i = 0; i < s.length; i++)
				if (s[i] != null && !supers.containsKey(s[i]))
					result.add(s[i]);
		}
		return result;
	}

	private HashSet external(String name) {
		if (external.containsKey(name))
			return (HashSet) external.get(name);
		HashSet result = null;
		try {
			Class c = Class.forName(name, false, ClassRenamer.class.getClassLoader());
			result = new HashSet();
			ArrayList methods = new ArrayList(Arrays.asList(c.getMethods()));
			for (int i = 0; i < c.getFields().length; i++)
				result.add("." + c.getFields()[i].getName());
			for (Class k = c; k != null; k = k.getSuperclass()) {
				methods.addAll(Arrays.asList(k.getDeclaredMethods()));
				for (int i = 0; i < k.getDeclaredFields().length; i++)
					result.add("." + k.getDeclaredFields()[i].getName());
			}
			for (int i = 0; i < methods.size(); i++)
				result.add(((Method) methods.get(i)).getName() + org.objectweb.asm.Type.getMethodDescriptor((Method) methods.get(i)));
		} catch (Throwable e) {
			// not on the running class path
		}
		external.put(name, result);
		return result;
	}

	/** the loaded class and the loaded classes and interfaces above it (old names) */
	private void ancestors(String name, HashSet result) {
		String[] s = (String[]) supers.get(name);
		if (s == null || !result.add(name))
			return;
		for (int i = 0; i < s.length; i++)
			ancestors(s[i], result);
	}

	// ---------------------------------------------------------------- new names

	/** the n-th short name: a ... z, aa ... */
	static String shortName(int n) {
		String s = "";
		for (n++; n > 0; n = (n - 1) / 26)
			s = (char) ('a' + (n - 1) % 26) + s;
		return s;
	}

	private void plan() {
		for (Iterator it = sorted.values().iterator(); it.hasNext();) {
			ClassInfo info = ((ClassEntry) it.next()).javaClass;
			String[] interfaces = info.getClassGen().getInterfaceNames();
			String[] s = new String[interfaces.length + 1];
			s[0] = info.getClassName().equals("java.lang.Object") ? null : info.getSuperclassName();
			System.arraycopy(interfaces, 0, s, 1, interfaces.length);
			supers.put(info.getClassName(), s);
		}
		if (JoGa.renPackages || JoGa.renClasses)
			planClasses();
		planMethods();
		planFields();
	}

	private static String packageOf(String name) {
		return name.lastIndexOf('.') < 0 ? "" : name.substring(0, name.lastIndexOf('.'));
	}

	private void planClasses() {
		// names (lower case: some file systems ignore case) that stay: kept and removed classes
		HashSet taken = new HashSet(), packages = new HashSet(), keptPackages = new HashSet();
		TreeSet all = new TreeSet(app.classes.keySet());
		all.addAll(classes.keySet());
		for (Iterator it = all.iterator(); it.hasNext();) {
			String name = (String) it.next();
			ClassEntry entry = (ClassEntry) classes.get(name);
			packages.add(packageOf(name).toLowerCase());
			if (entry == null || keptClass(entry))
				taken.add(name.toLowerCase());
			if (entry != null && keptClass(entry))
				keptPackages.add(packageOf(name));
		}
		HashMap packageMap = new HashMap(), next = new HashMap();
		int n = 0;
		for (Iterator it = sorted.keySet().iterator(); it.hasNext();) {
			String p = packageOf((String) it.next());
			if (!JoGa.renPackages || packageMap.containsKey(p) || keptPackages.contains(p) || p.equals("") || p.startsWith("java."))
				continue;
			String q;
			do
				q = shortName(n++);
			while (packages.contains(q) || DEVICES.contains(q));
			packageMap.put(p, q);
		}
		for (Iterator it = sorted.values().iterator(); it.hasNext();) {
			ClassEntry entry = (ClassEntry) it.next();
			String name = entry.javaClass.getClassName(), p = packageOf(name);
			if (keptClass(entry))
				continue;
			String q = packageMap.containsKey(p) ? (String) packageMap.get(p) : p, to;
			if (JoGa.renClasses) {
				int i = next.containsKey(q) ? ((Integer) next.get(q)).intValue() : 0;
				String simple;
				do {
					simple = shortName(i++);
					to = q.equals("") ? simple : q + "." + simple;
				} while (DEVICES.contains(simple) || !taken.add(to.toLowerCase()));
				next.put(q, new Integer(i));
			} else {
				to = q.equals("") ? name.substring(name.lastIndexOf('.') + 1) : q + name.substring(name.lastIndexOf('.'));
				taken.add(to.toLowerCase());
			}
			if (!to.equals(name))
				classMap.put(name, to);
		}
	}

	private String find(String key) {
		for (String p; (p = (String) parent.get(key)) != null;)
			key = p;
		return key;
	}

	private void union(String a, String b) {
		a = find(a);
		b = find(b);
		if (!a.equals(b))
			parent.put(a, b);
	}

	private void planMethods() {
		HashSet kept = new HashSet();
		for (Iterator it = sorted.values().iterator(); it.hasNext();) {
			ClassEntry entry = (ClassEntry) it.next();
			for (int i = 0; i < entry.methods.length; i++) {
				MethodInfo m = entry.methods[i];
				String key = entry.javaClass.getClassName() + "." + m.getName() + m.getSignature();
				methodNames.put(key, m.getName());
				if (JoGa.renMethods && keptMethod(entry, m))
					kept.add(key);
			}
		}
		if (!JoGa.renMethods)
			return;
		// a virtual method keeps one name with those of the same name and descriptor in a class's ancestors
		for (Iterator it = sorted.keySet().iterator(); it.hasNext();) {
			HashSet up = new HashSet();
			HashMap seen = new HashMap();
			ancestors((String) it.next(), up);
			for (Iterator u = up.iterator(); u.hasNext();) {
				String c = (String) u.next();
				MethodInfo[] methods = ((ClassEntry) classes.get(c)).methods;
				for (int i = 0; i < methods.length; i++) {
					String nd = methods[i].getName() + methods[i].getSignature();
					if (!virtual(methods[i]))
						continue;
					if (seen.containsKey(nd))
						union(c + "." + nd, (String) seen.get(nd));
					else
						seen.put(nd, c + "." + nd);
				}
			}
		}
		// a lambda with bridges implements its interface method under each descriptor with one name
		for (Iterator it = sorted.values().iterator(); it.hasNext();) {
			ClassEntry entry = (ClassEntry) it.next();
			for (int i = 1; i < entry.constantPool.getSize(); i++) {
				String[] lambda = entry.constantPool.getConstant(i) instanceof ConstantInvokeDynamic ? lambda(entry, (ConstantInvokeDynamic) entry.constantPool.getConstant(i)) : null;
				for (int d = 2; lambda != null && d < lambda.length; d++) {
					String a = resolveMethod(lambda[0], lambda[1] + lambda[2]), b = resolveMethod(lambda[0], lambda[1] + lambda[d]);
					if (a != null && b != null)
						union(a, b);
				}
			}
		}
		HashSet keptRoots = new HashSet();
		for (Iterator it = kept.iterator(); it.hasNext();)
			keptRoots.add(find((String) it.next()));
		HashMap groups = new HashMap();
		ArrayList roots = new ArrayList();
		HashSet reserved = new HashSet();
		for (Iterator it = sorted.values().iterator(); it.hasNext();) {
			ClassEntry entry = (ClassEntry) it.next();
			for (int i = 0; i < entry.methods.length; i++) {
				String key = entry.javaClass.getClassName() + "." + entry.methods[i].getName() + entry.methods[i].getSignature(), root = find(key);
				if (keptRoots.contains(root)) {
					reserved.add(entry.methods[i].getName());
					continue;
				}
				if (!groups.containsKey(root)) {
					groups.put(root, new ArrayList());
					roots.add(root);
				}
				((ArrayList) groups.get(root)).add(key);
			}
		}
		reserve(app.members.values(), reserved, false);
		for (int r = 0; r < roots.size(); r++) {
			ArrayList keys = (ArrayList) groups.get(roots.get(r));
			HashSet descriptors = new HashSet();
			for (int k = 0; k < keys.size(); k++) {
				String key = (String) keys.get(k);
				descriptors.add(mapDescriptor(key.substring(key.indexOf('('))));
			}
			name(keys, descriptors, reserved, methodNames);
		}
	}

	/** the names that stay: of members not renamed, and of the members of classes not loaded */
	private void reserve(Collection refs, HashSet reserved, boolean fields) {
		for (Iterator it = refs.iterator(); it.hasNext();) {
			MemberRef ref = (MemberRef) it.next();
			if (!(fields ? fieldNames : methodNames).containsKey(ref.getFullName()))
				reserved.add(ref.memberName);
		}
		for (Iterator it = sorted.keySet().iterator(); it.hasNext();)
			for (Iterator e = externalAncestors((String) it.next()).iterator(); e.hasNext();) {
				HashSet members = external((String) e.next());
				for (Iterator m = members == null ? new HashSet().iterator() : members.iterator(); m.hasNext();) {
					String s = (String) m.next();
					if (fields == s.startsWith("."))
						reserved.add(fields ? s.substring(1) : s.substring(0, s.indexOf('(')));
				}
			}
	}

	/** the first short name no member of the new descriptors has yet gets the keys */
	private final HashMap used = new HashMap();

	private void name(ArrayList keys, HashSet descriptors, HashSet reserved, HashMap names) {
		String name;
		for (int n = 0;; n++) {
			name = shortName(n);
			boolean free = !reserved.contains(name);
			for (Iterator it = descriptors.iterator(); free && it.hasNext();) {
				HashSet taken = (HashSet) used.get(names == fieldNames ? "." + it.next() : it.next());
				free = taken == null || !taken.contains(name);
			}
			if (free)
				break;
		}
		for (Iterator it = descriptors.iterator(); it.hasNext();) {
			String d = (names == fieldNames ? "." : "") + it.next();
			if (!used.containsKey(d))
				used.put(d, new HashSet());
			((HashSet) used.get(d)).add(name);
		}
		for (int k = 0; k < keys.size(); k++)
			names.put(keys.get(k), name);
	}

	private void planFields() {
		// pairs of key and descriptor
		ArrayList renamed = new ArrayList();
		HashSet reserved = new HashSet();
		for (Iterator it = sorted.values().iterator(); it.hasNext();) {
			ClassEntry entry = (ClassEntry) it.next();
			for (int i = 0; i < entry.fields.length; i++) {
				FieldInfo f = entry.fields[i];
				String key = entry.javaClass.getClassName() + "." + f.getName() + f.getSignature();
				fieldNames.put(key, f.getName());
				if (JoGa.renFields && !keptField(entry, f)) {
					renamed.add(key);
					renamed.add(f.getSignature());
				}
				else
					reserved.add(f.getName());
			}
		}
		if (!JoGa.renFields)
			return;
		reserve(app.fields.values(), reserved, true);
		for (int i = 0; i < renamed.size(); i += 2)
			name(new ArrayList(renamed.subList(i, i + 1)), new HashSet(Arrays.asList(new String[] { mapDescriptor((String) renamed.get(i + 1)) })), reserved, fieldNames);
	}

	// ---------------------------------------------------------------- old names to new ones

	private String mapName(String dotted) {
		return classMap.containsKey(dotted) ? (String) classMap.get(dotted) : dotted;
	}

	/** an internal class name or array descriptor */
	private String mapInternal(String internal) {
		return internal.startsWith("[") ? mapDescriptor(internal) : mapName(internal.replace('/', '.')).replace('.', '/');
	}

	private String mapDescriptor(String d) {
		if (classMap.isEmpty())
			return d;
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < d.length(); i++) {
			b.append(d.charAt(i));
			if (d.charAt(i) == 'L') {
				int end = d.indexOf(';', i);
				b.append(mapInternal(d.substring(i + 1, end)));
				i = end - 1;
			}
		}
		return b.toString();
	}

	private Type mapType(Type type) {
		return Type.getType(mapDescriptor(type.getSignature()));
	}

	/** the key of the method a reference to the class resolves to: superclasses, then interfaces */
	private String resolveMethod(String owner, String nameAndSignature) {
		for (String c = owner; supers.containsKey(c); c = ((String[]) supers.get(c))[0])
			if (methodNames.containsKey(c + "." + nameAndSignature))
				return c + "." + nameAndSignature;
		HashSet up = new HashSet();
		ancestors(owner, up);
		for (Iterator it = new TreeSet(up).iterator(); it.hasNext();) {
			String key = it.next() + "." + nameAndSignature;
			if (methodNames.containsKey(key))
				return key;
		}
		return null;
	}

	/** the key of the field a reference resolves to: the class, its interfaces, its superclass */
	private String resolveField(String c, String nameAndSignature) {
		String[] s = (String[]) supers.get(c);
		if (s == null)
			return null;
		if (fieldNames.containsKey(c + "." + nameAndSignature))
			return c + "." + nameAndSignature;
		for (int i = 1; i <= s.length; i++) {
			String key = resolveField(s[i % s.length], nameAndSignature);
			if (key != null)
				return key;
		}
		return null;
	}

	private String methodName(String owner, String name, String signature) {
		String key = resolveMethod(owner, name + signature);
		return key == null ? name : (String) methodNames.get(key);
	}

	private static String utf8(ConstantPoolGen cp, int index) {
		return ((ConstantUtf8) cp.getConstant(index)).getBytes();
	}

	private static String className(ConstantPoolGen cp, int index) {
		return utf8(cp, ((ConstantClass) cp.getConstant(index)).getNameIndex());
	}

	/**
	 * A call site of the lambda factory: its interface (old name), the method's name and its
	 * descriptors (the first, then those of bridges); null for other call sites.
	 */
	private String[] lambda(ClassEntry entry, ConstantInvokeDynamic site) {
		ConstantPoolGen cp = entry.constantPool;
		Attribute[] attributes = entry.javaClass.getAttributes();
		for (int a = 0; a < attributes.length; a++) {
			if (!(attributes[a] instanceof BootstrapMethods))
				continue;
			BootstrapMethod bootstrap = ((BootstrapMethods) attributes[a]).getBootstrapMethods()[site.getBootstrapMethodAttrIndex()];
			ConstantCP factory = (ConstantCP) cp.getConstant(((ConstantMethodHandle) cp.getConstant(bootstrap.getBootstrapMethodRef())).getReferenceIndex());
			ConstantNameAndType nt = (ConstantNameAndType) cp.getConstant(site.getNameAndTypeIndex());
			Type made = Type.getReturnType(utf8(cp, nt.getSignatureIndex()));
			int[] args = bootstrap.getBootstrapArguments();
			if (!className(cp, factory.getClassIndex()).equals("java/lang/invoke/LambdaMetafactory") || !(made instanceof ObjectType) || args.length < 3)
				return null;
			ArrayList result = new ArrayList(Arrays.asList(new String[] { ((ObjectType) made).getClassName(), utf8(cp, nt.getNameIndex()) }));
			result.add(utf8(cp, ((ConstantMethodType) cp.getConstant(args[0])).getDescriptorIndex()));
			int flags = args.length > 3 ? ((ConstantInteger) cp.getConstant(args[3])).getBytes() : 0, k = 4;
			if ((flags & LambdaMetafactory.FLAG_MARKERS) != 0)
				k += 1 + ((ConstantInteger) cp.getConstant(args[k])).getBytes();
			if ((flags & LambdaMetafactory.FLAG_BRIDGES) != 0)
				for (int b = 0, count = ((ConstantInteger) cp.getConstant(args[k])).getBytes(); b < count; b++)
					result.add(utf8(cp, ((ConstantMethodType) cp.getConstant(args[k + 1 + b])).getDescriptorIndex()));
			return (String[]) result.toArray(new String[0]);
		}
		return null;
	}

	// ---------------------------------------------------------------- rewriting the classes

	private void apply() throws InterruptedException {
		HashMap oldRefs = new HashMap();
		int progress = 0;
		for (Iterator it = sorted.values().iterator(); it.hasNext();) {
			Thread.sleep(5);
			if (Thread.interrupted())
				throw new InterruptedException();
			apply((ClassEntry) it.next(), oldRefs);
			app.updateStatusBar(++progress);
		}
		// new keys only after all old ones are gone: a new name may be another item's old one
		for (Iterator it = sorted.entrySet().iterator(); it.hasNext();) {
			java.util.Map.Entry e = (java.util.Map.Entry) it.next();
			classes.remove(e.getKey());
			if (app.classes.get(e.getKey()) == ((ClassEntry) e.getValue()).javaClass)
				app.classes.remove(e.getKey());
		}
		for (Iterator it = oldRefs.entrySet().iterator(); it.hasNext();) {
			java.util.Map.Entry e = (java.util.Map.Entry) it.next();
			HashMap map = e.getKey().toString().startsWith("f") ? app.fields : app.members;
			if (map.get(e.getKey().toString().substring(1)) == e.getValue())
				map.remove(e.getKey().toString().substring(1));
		}
		for (Iterator it = sorted.values().iterator(); it.hasNext();) {
			ClassEntry entry = (ClassEntry) it.next();
			classes.put(entry.javaClass.getClassName(), entry);
			app.classes.put(entry.javaClass.getClassName(), entry.javaClass);
		}
		for (Iterator it = oldRefs.entrySet().iterator(); it.hasNext();) {
			java.util.Map.Entry e = (java.util.Map.Entry) it.next();
			(e.getKey().toString().startsWith("f") ? app.fields : app.members).put(((MemberRef) e.getValue()).getFullName(), e.getValue());
		}
	}

	private void report(String line) {
		lines.add(line);
		if (JoGa.log)
			JoGa.logfile.println("   " + line);
		app.updateLogPanel("   " + line + "\n");
	}

	/** a generic signature that names a renamed class is dropped */
	private void dropStaleSignature(Attribute[] attributes, Object owner) {
		for (int a = 0; a < attributes.length && !classMap.isEmpty(); a++) {
			if (!(attributes[a] instanceof Signature))
				continue;
			String sig = ((Signature) attributes[a]).getSignature();
			boolean stale = sig.indexOf('.') >= 0;
			for (Iterator it = classMap.keySet().iterator(); !stale && it.hasNext();)
				stale = sig.indexOf("L" + ((String) it.next()).replace('.', '/')) >= 0;
			if (stale && owner instanceof ClassGen)
				((ClassGen) owner).removeAttribute(attributes[a]);
			else if (stale)
				((FieldGenOrMethodGen) owner).removeAttribute(attributes[a]);
		}
	}

	private void retarget(ConstantPoolGen cp, ConstantCP ref, String name, String signature) {
		ConstantNameAndType nt = (ConstantNameAndType) cp.getConstant(ref.getNameAndTypeIndex());
		String to = mapDescriptor(signature);
		if (!name.equals(utf8(cp, nt.getNameIndex())) || !to.equals(signature))
			ref.setNameAndTypeIndex(cp.addNameAndType(name, to));
	}

	private void apply(ClassEntry entry, HashMap oldRefs) {
		ClassInfo info = entry.javaClass;
		ClassGen cg = info.getClassGen();
		ExtendedConstantPool cp = entry.constantPool;
		String old = info.getClassName(), now = mapName(old);
		if (!now.equals(old))
			report(old + " -> " + now);
		// attributes that hold simple names or name methods, read before the pool changes
		Attribute[] attributes = cg.getAttributes();
		for (int a = 0; a < attributes.length; a++) {
			if (attributes[a] instanceof InnerClasses) {
				InnerClass[] inner = ((InnerClasses) attributes[a]).getInnerClasses();
				for (int i = 0; i < inner.length; i++) {
					String from = className(cp, inner[i].getInnerClassIndex()), to = mapInternal(from);
					String simple = to.substring(to.lastIndexOf('/') + 1);
					if (inner[i].getInnerNameIndex() != 0 && !simple.equals(from.substring(from.lastIndexOf('/') + 1)))
						inner[i].setInnerNameIndex(cp.addUtf8(simple));
				}
			} else if (attributes[a] instanceof EnclosingMethod && ((EnclosingMethod) attributes[a]).getEnclosingMethodIndex() != 0) {
				EnclosingMethod em = (EnclosingMethod) attributes[a];
				ConstantNameAndType nt = (ConstantNameAndType) cp.getConstant(em.getEnclosingMethodIndex());
				String sig = utf8(cp, nt.getSignatureIndex());
				String name = methodName(className(cp, em.getEnclosingClassIndex()).replace('/', '.'), utf8(cp, nt.getNameIndex()), sig);
				em.setEnclosingMethodIndex(cp.addNameAndType(name, mapDescriptor(sig)));
			}
		}
		dropStaleSignature(attributes, cg);
		// member references and call sites first: they read the class names that change last
		int size = cp.getSize();
		for (int i = 1; i < size; i++) {
			Constant c = cp.getConstant(i);
			if (!(c instanceof ConstantCP))
				continue;
			ConstantNameAndType nt = (ConstantNameAndType) cp.getConstant(((ConstantCP) c).getNameAndTypeIndex());
			String name = utf8(cp, nt.getNameIndex()), sig = utf8(cp, nt.getSignatureIndex());
			if (c instanceof ConstantInvokeDynamic) {
				String[] lambda = lambda(entry, (ConstantInvokeDynamic) c);
				if (lambda != null)
					name = methodName(lambda[0], name, lambda[2]);
			} else if (!(c instanceof ConstantDynamic)) {
				String owner = className(cp, ((ConstantCP) c).getClassIndex()).replace('/', '.');
				String key = c instanceof ConstantFieldref ? resolveField(owner, name + sig) : null;
				name = c instanceof ConstantFieldref ? (key == null ? name : (String) fieldNames.get(key)) : methodName(owner, name, sig);
			}
			retarget(cp, (ConstantCP) c, name, sig);
		}
		for (int i = 1; i < size; i++) {
			Constant c = cp.getConstant(i);
			if (c instanceof ConstantMethodType) {
				String d = utf8(cp, ((ConstantMethodType) c).getDescriptorIndex());
				if (!mapDescriptor(d).equals(d))
					((ConstantMethodType) c).setDescriptorIndex(cp.addUtf8(mapDescriptor(d)));
			} else if (c instanceof ConstantClass) {
				String n = utf8(cp, ((ConstantClass) c).getNameIndex());
				if (!mapInternal(n).equals(n))
					((ConstantClass) c).setNameIndex(cp.addUtf8(mapInternal(n)));
			}
		}
		// a new pool, so that its look-ups find what the entries say now, and the class's new names
		ExtendedConstantPool pool = new ExtendedConstantPool(cp.getFinalConstantPool());
		entry.constantPool = pool;
		cg.setConstantPool(pool);
		cg.setClassName(now);
		if (!old.equals("java.lang.Object"))
			cg.setSuperclassName(mapName(cg.getSuperclassName()));
		String[] interfaces = cg.getInterfaceNames();
		for (int i = 0; i < interfaces.length; i++)
			cg.removeInterface(interfaces[i]);
		for (int i = 0; i < interfaces.length; i++)
			cg.addInterface(mapName(interfaces[i]));
		info.setName(now);
		for (int i = 0; i < entry.methods.length; i++)
			applyMethod(entry.methods[i], old, now, pool);
		for (int i = 0; i < entry.fields.length; i++) {
			FieldInfo f = entry.fields[i];
			String name = (String) fieldNames.get(old + "." + f.getName() + f.getSignature());
			if (!name.equals(f.getName()))
				report(old + "." + f.getName() + " -> " + now + "." + name);
			dropStaleSignature(f.getAttributes(), f);
			f.setConstantPool(pool);
			f.setName(name);
			f.setType(mapType(f.getType()));
			f.className = now;
		}
		for (Iterator it = info.getMethods().iterator(); it.hasNext();)
			applyRef((MemberRef) it.next(), methodNames, "m", now, oldRefs);
		for (Iterator it = info.getFields().iterator(); it.hasNext();)
			applyRef((MemberRef) it.next(), fieldNames, "f", now, oldRefs);
	}

	private void applyMethod(MethodInfo m, String old, String now, ExtendedConstantPool pool) {
		String name = (String) methodNames.get(old + "." + m.getName() + m.getSignature());
		String signature = mapDescriptor(m.getSignature());
		if (!name.equals(m.getName()))
			report(old + "." + m.getName() + m.getSignature() + " -> " + now + "." + name + signature);
		dropStaleSignature(m.getAttributes(), m);
		m.setConstantPool(pool);
		m.setName(name);
		m.setClassName(now);
		m.className = now;
		m.setArgumentTypes(Type.getArgumentTypes(signature));
		m.setReturnType(Type.getReturnType(signature));
		String[] exceptions = m.getExceptions();
		m.removeExceptions();
		for (int e = 0; e < exceptions.length; e++)
			m.addException(mapName(exceptions[e]));
		LocalVariableGen[] locals = m.getLocalVariables();
		for (int l = 0; l < locals.length; l++)
			ClassFileUtil.setType(locals[l], mapType(locals[l].getType()));
		CodeExceptionGen[] handlers = m.getExceptionHandlers();
		for (int h = 0; h < handlers.length; h++)
			if (handlers[h].getCatchType() != null)
				handlers[h].setCatchType((ObjectType) mapType(handlers[h].getCatchType()));
	}

	/** the table's item follows its member; the old key is kept to re-key the table's maps */
	private void applyRef(MemberRef ref, HashMap names, String kind, String now, HashMap oldRefs) {
		String oldKey = ref.getFullName();
		String name = names.containsKey(oldKey) ? (String) names.get(oldKey) : ref.memberName;
		ref.renamed |= !name.equals(ref.memberName);
		ref.setName(now);
		ref.memberName = name;
		ref.descriptor = mapDescriptor(ref.descriptor);
		if (kind.equals("f")) {
			ref.simpleName = name;
		} else {
			Type[] args = Type.getArgumentTypes(ref.descriptor);
			StringBuffer label = new StringBuffer(name).append("(");
			for (int a = 0; a < args.length; a++)
				label.append(a == 0 ? "" : ",").append(args[a]);
			ref.simpleName = label.append(")").toString();
		}
		if (!oldKey.equals(ref.getFullName()))
			oldRefs.put(kind + oldKey, ref);
	}
}
