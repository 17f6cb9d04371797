package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import jopt.BytecodeOptimizer;

/**
 * The optimization run that Start begins: check classes, inline methods, analysis, pause,
 * removals, merge classes, rename, debug info, byte code optimization, then the output directory,
 * the zip file and the result file; the log file follows every step. Cancel interrupts it and
 * nothing is written.
 */
class OptimizeThread extends Thread {
	private final JoGa app;

	OptimizeThread(JoGa app, JoGa frame) {
		this.app = app;
	}

	public void run() {
		HashMap classes = app.classEntries;
		String outDir = JoGa.outputDir() != null ? JoGa.outputDir() : JoGa.installDir() + "/JoGaDIR";
		try {
			new File(outDir).mkdirs();
			if (JoGa.log)
				JoGa.logfile = new PrintStream(new FileOutputStream(new File(outDir, JoGa.logFileName())), true);
			app.updateLogPanel("\nSTART OPTIMIZATION\n");
			HashMap sizes = new HashMap();
			check(classes, sizes);
			if (JoGa.inlining)
				MethodInliner.inlineMethods(app, classes);

			UsageAnalysis analysis = new UsageAnalysis(classes);
			analysis.analyse();
			pause(analysis);
			// classes added at the pause join the run
			check(classes, sizes);
			analysis = new UsageAnalysis(classes);
			analysis.analyse();
			report("\nANALYSIS:\n   reached classes: " + analysis.reachedClasses() + " of " + classes.size() + "\n");

			if (!JoGa.noRemove) {
				if (JoGa.rmClasses)
					UnusedCodeRemover.removeClasses(app, classes);
				if (JoGa.rmMethods)
					UnusedCodeRemover.removeMethods(app, classes);
				if (JoGa.rmByteCode)
					UnusedCodeRemover.removeSuperfluousByteCode(app, classes);
				if (JoGa.rmFields)
					UnusedCodeRemover.removeFields(app, classes);
			}
			if (JoGa.mgClasses)
				ClassMerger.mergeClasses(app, classes);
			ArrayList renamed = new ArrayList();
			if (!JoGa.noRename && (JoGa.renPackages || JoGa.renClasses || JoGa.renMethods || JoGa.renFields))
				renamed = ClassRenamer.rename(app, classes);
			if (JoGa.noDebugInfo)
				UnusedCodeRemover.removeDebugInfo(app, classes);
			if (!JoGa.noCodeOpti)
				optimizeCode(classes);

			write(classes, outDir, sizes, renamed);
			app.updateStatusLabel("done");
		} catch (InterruptedException e) {
			app.updateLogPanel("\nCANCELLED: nothing was written\n");
			app.updateStatusLabel("cancelled");
		} catch (Exception e) {
			ClassFileUtil.showError(e.toString());
			e.printStackTrace();
			app.updateLogPanel("\nERROR: " + e + "\n");
			app.updateStatusLabel("error");
		} finally {
			if (JoGa.logfile != null)
				JoGa.logfile.close();
			JoGa.logfile = null;
			SwingUtilities.invokeLater(() -> {
				JoGa.getStartButton(app).setEnabled(true);
				JoGa.getStartMenu(app).setEnabled(true);
				JoGa.getContinueButton(app).setEnabled(false);
				JoGa.getClassesMenu(app).setEnabled(true);
				app.cancelButton.setEnabled(false);
				app.typeMenu.setEnabled(true);
				app.setAllowReorderClasses(true);
				JoGa.jgTreeTable.setEnabled(true);
				TreeTable.model.fireTableDataChanged();
			});
		}
	}

	/** each class's size as loaded, for the result file; then ClassChecker over the unchecked classes */
	private void check(HashMap classes, HashMap sizes) throws InterruptedException {
		for (Iterator it = classes.values().iterator(); it.hasNext();) {
			ClassEntry entry = (ClassEntry) it.next();
			if (!sizes.containsKey(entry))
				sizes.put(entry, new Integer(entry.javaClass.getClassGen().getJavaClass().getBytes().length));
		}
		ClassChecker.checkClasses(app, classes);
		JoGa.setAllChecked(app, true);
	}

	/** prints to the log panel and, when it is on, to the log file */
	private void report(String text) {
		app.updateLogPanel(text);
		if (JoGa.log)
			JoGa.logfile.print(text);
	}

	/**
	 * The table shows the analysis; the user may change it, and Continue goes on. When nothing is
	 * kept the user picks the classes to keep, and classes that are used but not to be found are
	 * listed.
	 */
	private void pause(UsageAnalysis analysis) throws InterruptedException {
		Object[] missing = analysis.missingClasses();
		if (missing.length > 0)
			report("\nUSED BUT NOT FOUND:\n   " + String.join("\n   ", Arrays.asList(missing).toArray(new String[0])) + "\n");
		app.updateStatusLabel("analysis done: change the table, then Continue or Cancel");
		// The controls come back while this thread holds its lock, so Continue's notify cannot
		// come before the wait.
		synchronized (this) {
			SwingUtilities.invokeLater(() -> {
				TreeTable.model.fireTableDataChanged();
				if (!analysis.anythingKept())
					showDialog(new ClassSelectionPanel("classes to keep", app.classes), "nothing is kept");
				if (missing.length > 0)
					showDialog(new MessagePanel(missing, "classes used but not found:", "load them, or Continue"), "missing classes");
				JoGa.getContinueButton(app).setEnabled(true);
				JoGa.getClassesMenu(app).setEnabled(true);
				app.cancelButton.setEnabled(true);
				JoGa.jgTreeTable.setEnabled(true);
			});
			wait();
		}
	}

	private void showDialog(Object panel, String title) {
		JDialog dialog = new JOptionPane(panel, JOptionPane.INFORMATION_MESSAGE).createDialog(app, title);
		dialog.setModal(false);
		dialog.setVisible(true);
	}

	private void optimizeCode(HashMap classes) throws InterruptedException {
		app.updateStatusLabel("optimize byte code ...");
		app.setStatusBarMax(classes.size());
		int progress = 0;
		for (Iterator it = classes.values().iterator(); it.hasNext();) {
			Thread.sleep(5);
			ClassEntry entry = (ClassEntry) it.next();
			for (int i = 0; i < entry.methods.length; i++)
				if (entry.methods[i].getInstructionList() != null)
					BytecodeOptimizer.optimizeMethod(entry.methods[i], entry.constantPool);
			app.updateStatusBar(++progress);
		}
	}

	/** every kept class below the output directory, the zip file and the result file */
	private void write(HashMap classes, String outDir, HashMap sizes, ArrayList renamed) throws IOException, InterruptedException {
		app.updateStatusLabel("write classes ...");
		app.setStatusBarMax(classes.size());
		Object[] list = classes.values().toArray();
		Arrays.sort(list);
		byte[][] bytes = new byte[list.length][];
		for (int i = 0; i < list.length; i++) {
			Thread.sleep(5);
			bytes[i] = classBytes((ClassEntry) list[i], classes);
		}
		ZipOutputStream zip = JoGa.genZipFile ? new ZipOutputStream(new FileOutputStream(new File(outDir, JoGa.zipFileName()))) : null;
		PrintStream results = JoGa.results ? new PrintStream(new FileOutputStream(new File(outDir, JoGa.resultsFileName()))) : null;
		long before = 0, after = 0;
		report("\nWRITTEN CLASSES (" + outDir + "):\n");
		for (int i = 0; i < list.length; i++) {
			ClassEntry entry = (ClassEntry) list[i];
			String path = entry.javaClass.getClassName().replace('.', '/') + ".class";
			File file = new File(outDir, path);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(bytes[i]);
			out.close();
			if (zip != null) {
				zip.putNextEntry(new ZipEntry(path));
				zip.write(bytes[i]);
				zip.closeEntry();
			}
			Integer size = (Integer) sizes.get(entry);
			before += size.intValue();
			after += bytes[i].length;
			report("   " + path + "\n");
			if (results != null)
				results.println(entry.javaClass.getClassName() + ": " + size + " -> " + bytes[i].length + " bytes");
			app.updateStatusBar(i + 1);
		}
		if (zip != null)
			zip.close();
		report("   total: " + before + " -> " + after + " bytes\n");
		if (results != null) {
			results.println("total: " + before + " -> " + after + " bytes");
			for (int i = 0; i < renamed.size(); i++)
				results.println(renamed.get(i));
			results.close();
		}
	}

	/**
	 * The class as the passes left it, with new stack map frames; with "compress constant pools"
	 * the pool keeps only the constants the class uses.
	 */
	static byte[] classBytes(ClassEntry entry, HashMap classes) {
		ClassGen cg = entry.javaClass.getClassGen();
		cg.setConstantPool(entry.constantPool);
		Method[] methods = cg.getMethods();
		for (int i = 0; i < methods.length; i++)
			cg.removeMethod(methods[i]);
		for (int i = 0; i < entry.methods.length; i++) {
			MethodInfo m = entry.methods[i];
			m.removeCodeAttributes();
			m.removeLocalVariableTypeTable();
			if (m.getInstructionList() != null) {
				m.setMaxStack();
				m.setMaxLocals();
			}
			cg.addMethod(m.getMethod());
		}
		Field[] fields = cg.getFields();
		for (int i = 0; i < fields.length; i++)
			cg.removeField(fields[i]);
		for (int i = 0; i < entry.fields.length; i++)
			cg.addField(entry.fields[i].getField());
		ClassReader reader = new ClassReader(cg.getJavaClass().getBytes());
		ClassWriter writer = new FrameWriter(JoGa.cpcompress ? null : reader, classes);
		// Methods go through a plain visitor, so none is copied with its old frames.
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, signature, exceptions)) {
				};
			}
		}, ClassReader.SKIP_FRAMES);
		return writer.toByteArray();
	}

	/** computes frames; common superclasses come from the loaded classes, then from the JVM's */
	private static class FrameWriter extends ClassWriter {
		private final HashMap classes;

		FrameWriter(ClassReader reader, HashMap classes) {
			super(reader, ClassWriter.COMPUTE_FRAMES);
			this.classes = classes;
		}

		protected String getCommonSuperClass(String type1, String type2) {
			ArrayList chain = new ArrayList();
			for (String c = type1; c != null; c = superClass(c))
				chain.add(c);
			for (String c = type2; c != null; c = superClass(c))
				if (chain.contains(c))
					return c;
			return "java/lang/Object";
		}

		/** null for interfaces, java.lang.Object and classes not to be found */
		private String superClass(String internalName) {
			ClassEntry entry = (ClassEntry) classes.get(internalName.replace('/', '.'));
			if (entry != null) {
				ClassGen cg = entry.javaClass.getClassGen();
				return cg.isInterface() ? null : cg.getSuperclassName().replace('.', '/');
			}
			try {
				Class c = Class.forName(internalName.replace('/', '.'), false, OptimizeThread.class.getClassLoader());
				return c.isInterface() || c.getSuperclass() == null ? null : c.getSuperclass().getName().replace('.', '/');
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
	}
}
