/*
 * Reads class files with BCEL on its own thread and registers each class in the application's
 * shared maps: classEntries for the run, and classes, members and fields for the table. run
 * gathers the files through collect, parses each one and hands it to load. It logs files that fail
 * and advances the status bar. Only after the loop does it give the table its new classes, on the
 * Swing event thread. load also derives each file's class path root from its package depth.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.Type;

/**
 * Loads the .class file or every .class file below a directory and adds the classes to those
 * already loaded: a ClassEntry per class for the run, and the items the class table shows.
 */
class ClassFileLoader extends Thread {
	private final JoGa app;
	private final String path;

	ClassFileLoader(JoGa app, JoGa frame, String path) {
		this.app = app;
		this.path = path;
	}

	public void run() {
		ArrayList files = new ArrayList();
		// collect fills the list first so that the status bar's maximum is known before loading
		// starts.
		collect(new File(path), files);
		app.addedPaths.add(path);
		// After "remove all classes" the table shows nothing, and what it showed is dropped.
		if (JoGa.jgTreeTable.classes == null) {
			app.classes.clear();
			app.members.clear();
			app.fields.clear();
		}
		app.updateStatusLabel("load classes ...");
		app.setStatusBarMax(files.size());
		for (int i = 0; i < files.size(); i++) {
			File file = (File) files.get(i);
			try {
				// A file that fails to parse is logged and skipped; the other files still load and
				// the bar still advances.
				load(new ClassParser(file.getPath()).parse(), file);
			} catch (Exception e) {
				app.updateLogPanel("cannot load " + file.getPath() + ": " + e + "\n");
			}
			app.updateStatusBar(i + 1);
		}
		JoGa.classCount = app.classEntries.size();
		// Swing components are updated on the event dispatch thread, once every file has been
		// loaded.
		SwingUtilities.invokeLater(() -> {
			JoGa.jgTreeTable.setClasses(app.classes);
			TreeTable.model.fireTableDataChanged();
			JoGa.setClassesLoaded(app, true);
			app.statusLabel.setText(JoGa.classCount + " classes loaded (" + JoGa.filesSize + " bytes)");
		});
	}

	/** the chosen file itself, or every .class file below the directory */
	private static void collect(File file, ArrayList files) {
		if (!file.isDirectory()) {
			files.add(file);
			return;
		}
		File[] list = file.listFiles();
		// Sorting by path gives the same load order, and so the same class table, on each run.
		java.util.Arrays.sort(list);
		for (int i = 0; i < list.length; i++)
			if (list[i].isDirectory() || list[i].getName().toLowerCase().endsWith(".class"))
				collect(list[i], files);
	}

	private void load(JavaClass jc, File file) {
		String className = jc.getClassName();
		ExtendedConstantPool cp = new ExtendedConstantPool(jc.getConstantPool());
		ClassGen cg = new ClassGen(jc);
		// The ClassGen works on the extended pool, and the ClassEntry below shares that same pool
		// object.
		cg.setConstantPool(cp);
		ClassInfo info = new ClassInfo(cg);
		// ClassChecker still has to resolve this class's member references.
		info.unresolved = true;

		ClassEntry entry = new ClassEntry();
		entry.javaClass = info;
		entry.constantPool = cp;
		Method[] methods = jc.getMethods();
		entry.methods = new MethodInfo[methods.length];
		for (int i = 0; i < methods.length; i++) {
			entry.methods[i] = new MethodInfo(methods[i], className, cp);
			Type[] args = Type.getArgumentTypes(methods[i].getSignature());
			// The label shows the name and argument types, e.g. "put(int,java.lang.String)" for
			// the signature (ILjava/lang/String;)V.
			StringBuffer label = new StringBuffer(methods[i].getName()).append("(");
			for (int a = 0; a < args.length; a++)
				label.append(a == 0 ? "" : ",").append(args[a]);
			MemberRef ref = new MemberRef(className, methods[i].getName(), methods[i].getSignature(), label.append(")").toString());
			info.getMethods().add(ref);
			app.members.put(ref.getFullName(), ref);
		}
		Field[] fields = jc.getFields();
		entry.fields = new FieldInfo[fields.length];
		for (int i = 0; i < fields.length; i++) {
			entry.fields[i] = new FieldInfo(fields[i], cp, className);
			MemberRef ref = new MemberRef(className, fields[i].getName(), fields[i].getSignature(), fields[i].getName());
			info.getFields().add(ref);
			app.fields.put(ref.getFullName(), ref);
		}

		// A class name loaded a second time replaces the earlier entry and info.
		app.classEntries.put(className, entry);
		app.classes.put(className, info);
		JoGa.filesSize += file.length();
		// the class path root: the directory the package directories start in
		File root = file.getAbsoluteFile().getParentFile();
		// Climbs one directory per dot in the class name: for a.b.C in /x/a/b/C.class, the parent
		// /x/a/b goes up twice to /x.
		for (int dots = className.indexOf('.'); dots != -1 && root != null; dots = className.indexOf('.', dots + 1))
			root = root.getParentFile();
		// Each root is recorded only once.
		if (root != null && !app.classPathRoots.contains(root.getPath()))
			app.classPathRoots.add(root.getPath());
	}
}
