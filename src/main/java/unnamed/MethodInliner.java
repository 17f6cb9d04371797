package unnamed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ATHROW;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.CodeExceptionGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.GotoInstruction;
import org.apache.bcel.generic.IINC;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.INVOKEVIRTUAL;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InstructionTargeter;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.JsrInstruction;
import org.apache.bcel.generic.LoadInstruction;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.LocalVariableInstruction;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.RET;
import org.apache.bcel.generic.ReturnInstruction;
import org.apache.bcel.generic.Select;
import org.apache.bcel.generic.TargetLostException;
import org.apache.bcel.generic.Type;

/**
 * Inline methods: a call to a small static or private method of the same class, without
 * exception handlers, subroutines or recursion, is replaced by that method's body. The arguments
 * go to fresh locals, returns jump to the instruction after the call. The method itself stays;
 * "remove unused methods" drops it when no call is left.
 */
class MethodInliner {
	/** "small": at most this many instructions */
	static final int MAX_SIZE = 32;
	/** a caller stops growing at this many bytes of code, half of what a method may have */
	static final int MAX_CODE = 32768;

	static void inlineMethods(JoGa app, HashMap classes) throws InterruptedException {
		boolean display = false;
		if (JoGa.log) {
			JoGa.logfile.println();
			JoGa.logfile.println("INLINING METHODS:");
			JoGa.logfile.println("=================");
		}
		app.updateLogPanel("\nINLINED METHODS:\n================\n");
		app.setStatusBarMax(classes.size());
		app.updateStatusBar(0);
		app.updateStatusLabel("inline methods ...");
		Object[] list = classes.values().toArray();
		Arrays.sort(list);
		for (int i = 0; i < list.length; i++) {
			Thread.sleep(5);
			if (Thread.interrupted())
				throw new InterruptedException();
			ClassEntry entry = (ClassEntry) list[i];
			for (int m = 0; m < entry.methods.length; m++) {
				MethodInfo caller = entry.methods[m];
				if (caller.getInstructionList() == null)
					continue;
				// one base for all call sites: an inlined body ends before the next one starts
				int base = caller.getMaxLocals();
				int size = caller.getInstructionList().getByteCode().length;
				InstructionHandle[] code = caller.getInstructionList().getInstructionHandles();
				boolean changed = false;
				for (int c = 0; c < code.length; c++) {
					MethodInfo callee = callee(entry, caller, code[c]);
					// at most: wide locals and jumps, stores and the null check
					int grows = callee == null ? 0 : 2 * callee.getInstructionList().getByteCode().length + 4 * callee.getArgumentTypes().length + 12;
					if (callee == null || size + grows > MAX_CODE)
						continue;
					size += grows;
					inline(caller, code[c], callee, base);
					String text = callee.getFullSignature() + " into " + caller.getFullSignature();
					if (JoGa.log)
						JoGa.logfile.println("   inline method: " + text);
					app.updateLogPanel("   inlined method: " + text + "\n");
					display = changed = true;
				}
				if (changed)
					caller.setMaxStack();
			}
			app.updateStatusBar(i + 1);
		}
		if (!display) {
			if (JoGa.log)
				JoGa.logfile.println("   none");
			app.updateLogPanel("   none\n");
		}
	}

	/** the method of the same class the instruction calls, when its call may be inlined */
	static MethodInfo callee(ClassEntry entry, MethodInfo caller, InstructionHandle call) {
		if (!(call.getInstruction() instanceof InvokeInstruction))
			return null;
		InvokeInstruction inv = (InvokeInstruction) call.getInstruction();
		ConstantPoolGen cp = entry.constantPool;
		short op = inv.getOpcode();
		if (op != Const.INVOKEVIRTUAL && op != Const.INVOKESPECIAL && op != Const.INVOKESTATIC || !inv.getClassName(cp).equals(caller.className))
			return null;
		String name = inv.getMethodName(cp), signature = inv.getSignature(cp);
		for (int i = 0; i < entry.methods.length; i++) {
			MethodInfo m = entry.methods[i];
			if (m.getName().equals(name) && m.getSignature().equals(signature))
				return m != caller && inlinable(m, cp) && m.isStatic() == (inv instanceof INVOKESTATIC) ? m : null;
		}
		return null;
	}

	/**
	 * small, static or private, not a constructor, not synchronized or strictfp, with code but
	 * without handlers, subroutines and calls of itself, and every return leaves only its value
	 */
	static boolean inlinable(MethodInfo m, ConstantPoolGen cp) {
		InstructionList il = m.getInstructionList();
		if (il == null || il.getLength() > MAX_SIZE || !(m.isStatic() || m.isPrivate()) || m.getName().startsWith("<")
				|| m.isSynchronized() || m.isStrictfp() || m.getExceptionHandlers().length > 0)
			return false;
		InstructionHandle[] code = il.getInstructionHandles();
		for (int i = 0; i < code.length; i++) {
			Instruction ins = code[i].getInstruction();
			if (ins instanceof JsrInstruction || ins instanceof RET)
				return false;
			if (ins instanceof InvokeInstruction && ((InvokeInstruction) ins).getClassName(cp).equals(m.className)
					&& ((InvokeInstruction) ins).getMethodName(cp).equals(m.getName())
					&& ((InvokeInstruction) ins).getSignature(cp).equals(m.getSignature()))
				return false;
		}
		return cleanReturns(m, cp);
	}

	/** follows the stack depth through the code: at each return only the value is left */
	static boolean cleanReturns(MethodInfo m, ConstantPoolGen cp) {
		HashMap depth = new HashMap();
		LinkedList todo = new LinkedList();
		InstructionHandle start = m.getInstructionList().getStart();
		depth.put(start, Integer.valueOf(0));
		todo.add(start);
		while (!todo.isEmpty()) {
			InstructionHandle ih = (InstructionHandle) todo.removeFirst();
			Instruction ins = ih.getInstruction();
			int d = ((Integer) depth.get(ih)).intValue();
			if (ins instanceof ReturnInstruction) {
				if (d != m.getReturnType().getSize())
					return false;
				continue;
			}
			d += ins.produceStack(cp) - ins.consumeStack(cp);
			LinkedList next = new LinkedList();
			if (ins instanceof Select)
				next.addAll(Arrays.asList(((Select) ins).getTargets()));
			if (ins instanceof BranchInstruction)
				next.add(((BranchInstruction) ins).getTarget());
			if (!(ins instanceof GotoInstruction || ins instanceof Select || ins instanceof ATHROW) && ih.getNext() != null)
				next.add(ih.getNext());
			for (int i = 0; i < next.size(); i++) {
				Object n = next.get(i);
				if (!depth.containsKey(n)) {
					depth.put(n, Integer.valueOf(d));
					todo.add(n);
				} else if (((Integer) depth.get(n)).intValue() != d)
					return false;
			}
		}
		return true;
	}

	/**
	 * Puts the callee's body before the call and drops the call: the arguments (and the object
	 * called, checked for null) are stored to fresh locals from base on.
	 */
	static void inline(MethodInfo caller, InstructionHandle call, MethodInfo callee, int base) {
		InstructionList il = caller.getInstructionList();
		InstructionList code = new InstructionList();
		Type[] args = callee.getArgumentTypes();
		int slot = callee.isStatic() ? 0 : 1;
		int[] slots = new int[args.length];
		for (int i = 0; i < args.length; i++) {
			slots[i] = slot;
			slot += args[i].getSize();
		}
		for (int i = args.length - 1; i >= 0; i--)
			code.append(InstructionFactory.createStore(args[i], base + slots[i]));
		if (!callee.isStatic()) {
			code.append(InstructionFactory.createStore(Type.OBJECT, base));
			code.append(InstructionFactory.createLoad(Type.OBJECT, base));
			code.append(new INVOKEVIRTUAL(caller.getConstantPool().addMethodref("java.lang.Object", "getClass", "()Ljava/lang/Class;")));
			code.append(InstructionConst.POP);
		}
		// the body, with its locals moved up and its returns made jumps to the call
		InstructionHandle[] body = callee.getInstructionList().getInstructionHandles();
		HashMap copies = new HashMap();
		// by identity: instructions are equal when they look alike
		IdentityHashMap returns = new IdentityHashMap();
		for (int i = 0; i < body.length; i++) {
			Instruction ins = body[i].getInstruction();
			if (ins instanceof ReturnInstruction) {
				GOTO jump = new GOTO(call);
				returns.put(jump, jump);
				copies.put(body[i], code.append(jump));
			} else if (ins instanceof BranchInstruction)
				copies.put(body[i], code.append((BranchInstruction) ins.copy()));
			else if (ins instanceof IINC)
				copies.put(body[i], code.append(new IINC(base + ((IINC) ins).getIndex(), ((IINC) ins).getIncrement())));
			else if (ins instanceof LocalVariableInstruction) {
				LocalVariableInstruction lv = (LocalVariableInstruction) ins;
				Type type = lv.getType(null);
				int index = base + lv.getIndex();
				copies.put(body[i], code.append(ins instanceof LoadInstruction ? InstructionFactory.createLoad(type, index) : InstructionFactory.createStore(type, index)));
			} else
				copies.put(body[i], code.append(ins.copy()));
		}
		for (int i = 0; i < body.length; i++) {
			Instruction ins = body[i].getInstruction();
			if (ins instanceof ReturnInstruction || !(ins instanceof BranchInstruction))
				continue;
			BranchInstruction copy = (BranchInstruction) ((InstructionHandle) copies.get(body[i])).getInstruction();
			copy.setTarget((InstructionHandle) copies.get(((BranchInstruction) ins).getTarget()));
			if (ins instanceof Select)
				for (int t = 0; t < ((Select) ins).getTargets().length; t++)
					((Select) copy).setTarget(t, (InstructionHandle) copies.get(((Select) ins).getTargets()[t]));
		}
		InstructionHandle last = code.getEnd();
		boolean lastReturns = body[body.length - 1].getInstruction() instanceof ReturnInstruction;
		InstructionHandle first = il.insert(call, code);
		// what led to the call leads to the body; ranges that end at the call end after it
		InstructionTargeter[] targeters = call.getTargeters();
		for (int i = 0; i < targeters.length; i++) {
			if (targeters[i] instanceof CodeExceptionGen) {
				CodeExceptionGen handler = (CodeExceptionGen) targeters[i];
				if (handler.getStartPC() == call)
					handler.setStartPC(first);
				if (handler.getHandlerPC() == call)
					handler.setHandlerPC(first);
			} else if (targeters[i] instanceof LocalVariableGen) {
				if (((LocalVariableGen) targeters[i]).getStart() == call)
					((LocalVariableGen) targeters[i]).setStart(first);
			} else if (!returns.containsKey(targeters[i]))
				targeters[i].updateTarget(call, first);
		}
		call.setInstruction(new NOP());
		delete(il, call);
		if (lastReturns)
			delete(il, last);
		caller.setMaxLocals(Math.max(caller.getMaxLocals(), base + callee.getMaxLocals()));
	}

	/** removes the instruction; jumps to it go on to the next one, ranges end at the one before */
	private static void delete(InstructionList il, InstructionHandle h) {
		InstructionHandle prev = h.getPrev(), next = h.getNext();
		try {
			il.delete(h);
		} catch (TargetLostException e) {
			InstructionTargeter[] targeters = h.getTargeters();
			for (int i = 0; i < targeters.length; i++)
				targeters[i].updateTarget(h, targeters[i] instanceof BranchInstruction || prev == null ? next : prev);
		}
	}
}
