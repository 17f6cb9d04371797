package jopt.analysis;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantObject;
import org.apache.bcel.classfile.ConstantString;
import org.apache.bcel.generic.CPInstruction;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.ConstantPushInstruction;
import org.apache.bcel.generic.IINC;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.LoadInstruction;
import org.apache.bcel.generic.LocalVariableInstruction;
import org.apache.bcel.generic.StoreInstruction;

import java.util.Stack;
import java.util.Vector;

import jopt.analysis.domains.Element;
import jopt.analysis.domains.Function;
import jopt.analysis.domains.FunctionException;
import jopt.analysis.domains.Lattice;
import jopt.analysis.domains.Set;

/**
 * Constant folding and propagation on the locals and the operand stack: forward, meet over all
 * paths. Stack and locals hold one entry per JVM word; a long or double fills two entries, both
 * holding the same value, so the top word carries the value. Known values are Integer (int,
 * boolean, byte, char, short), Long, Float, Double, null for the null reference and the non-null
 * marker for new objects, strings, class constants and the exception at a handler. Every other
 * result is the non-constant marker; a load passes on whatever the local holds.
 */
public class ConstantFoldingPropagationJVMAbstraction implements JVMAbstraction {

  protected static final Object NONCONSTANT = ConstantFoldingPropagationLattice.NONCONSTANTCOMPONENT;
  protected static final Object NONNULL = ConstantFoldingPropagationLattice.NONNULLCOMPONENT;

  /**
   * Word moves of the stack instructions POP..SWAP: how many words are taken off (word 0 is the
   * top one), then the words pushed back, bottom to top.
   */
  protected static final String[] STACKMOVES = {
    "1", "2", "100", "2010", "30210", "21010", "310210", "4103210", "201"
  };

  protected ConstantFoldingPropagationLattice lattice;
  protected ConstantPoolGen pool;
  protected JVMAbstraction.DefaultImplementations defaultImplementations = new JVMAbstraction.DefaultImplementations();

  public ConstantFoldingPropagationJVMAbstraction(int maxLocals, int maxStack, ConstantPoolGen pool) {
    this.lattice = new ConstantFoldingPropagationLattice(maxLocals, maxStack);
    this.pool = pool;
  }

  public Lattice getLattice() {
    return lattice;
  }

  /**
   * Top: not reached yet.
   */
  public Element getInitialValue() {
    return lattice.top();
  }

  /**
   * Method entry: every local unknown, empty stack.
   */
  public Element getBorderValue() {
    return lattice.bottom();
  }

  /**
   * Handler entry: every local unknown (no flow edges lead here), the exception on the stack.
   */
  public Element getExceptionHandlerRootValue() {
    ConstantFoldingPropagationElement e = (ConstantFoldingPropagationElement)lattice.bottom();
    e.getStack().push(NONNULL);
    return e;
  }

  public int getDirection() {
    return DIRECTION_FORWARD;
  }

  public int getQuantifier() {
    return QUANTIFIER_ALL;
  }

  public Function getAbstract(Instruction i) {
    return new Transfer(i);
  }

  public Function getAbstract(InstructionSequence s) {
    return defaultImplementations.getAbstract(this, s);
  }

  /**
   * The transfer function of one instruction. Top stays top; a frame is copied and the copy
   * is run through the instruction.
   */
  protected class Transfer implements Function {
    protected Instruction instruction;

    public Transfer(Instruction i) {
      instruction = i;
    }

    public Element apply(Element element) throws FunctionException {
      if (!(element instanceof ConstantFoldingPropagationElement)) return element;
      ConstantFoldingPropagationElement e;
      try {
        e = (ConstantFoldingPropagationElement)((ConstantFoldingPropagationElement)element).clone();
      } catch (CloneNotSupportedException x) {
        throw new FunctionException(x.toString());
      }
      execute(instruction, e.getLocals(), e.getStack());
      return e;
    }

    public Set getDomain() {
      return lattice;
    }

    public Set getRange() {
      return lattice;
    }

    public String toString() {
      return String.valueOf(instruction);
    }
  }

  /**
   * Runs i on a frame the way the JVM does, word by word.
   */
  protected void execute(Instruction i, Vector locals, Stack stack) {
    int op = i.getOpcode();
    int produced = i.produceStack(pool);
    Object a, b = null, result = NONCONSTANT;

    if (i instanceof LoadInstruction) {
      int slot = ((LocalVariableInstruction)i).getIndex();
      for (int w = 0; w < produced; w++) stack.push(locals.elementAt(slot + w));
      return;
    }
    if (i instanceof StoreInstruction) {
      int slot = ((LocalVariableInstruction)i).getIndex();
      for (int w = i.consumeStack(pool) - 1; w >= 0; w--) locals.setElementAt(stack.pop(), slot + w);
      return;
    }
    if (i instanceof IINC) {
      int slot = ((IINC)i).getIndex();
      locals.setElementAt(fold(Const.IADD, locals.elementAt(slot), Integer.valueOf(((IINC)i).getIncrement())), slot);
      return;
    }
    if (op >= Const.POP && op <= Const.SWAP) {
      String moves = STACKMOVES[op - Const.POP];
      Object[] words = new Object[moves.charAt(0) - '0'];
      for (int w = 0; w < words.length; w++) words[w] = stack.pop();
      for (int w = 1; w < moves.length(); w++) stack.push(words[moves.charAt(w) - '0']);
      return;
    }

    if (i instanceof ConstantPushInstruction) {
      result = ((ConstantPushInstruction)i).getValue();
    }
    else if (op == Const.ACONST_NULL) {
      result = null;
    }
    else if (op == Const.LDC || op == Const.LDC_W || op == Const.LDC2_W) {
      Constant c = pool.getConstant(((CPInstruction)i).getIndex());
      if (c instanceof ConstantString || c instanceof ConstantClass) result = NONNULL;
      else if (c instanceof ConstantObject) result = ((ConstantObject)c).getConstantValue(pool.getConstantPool());
    }
    else if (op >= Const.IADD && op <= Const.DCMPG) {
      // One operand for negations and conversions, else two of equal width, but for a long
      // shift (three words) a long and an int shift count.
      boolean unary = (op >= Const.INEG && op <= Const.DNEG) || (op >= Const.I2L && op <= Const.I2S);
      int consumed = i.consumeStack(pool);
      if (!unary) b = popValue(stack, consumed / 2);
      a = popValue(stack, unary ? consumed : consumed - consumed / 2);
      result = fold(op, a, unary ? a : b);
      for (int w = 0; w < produced; w++) stack.push(result);
      return;
    }
    else {
      for (int w = i.consumeStack(pool); w > 0; w--) stack.pop();
      if (op == Const.NEW || op == Const.NEWARRAY || op == Const.ANEWARRAY || op == Const.MULTIANEWARRAY) result = NONNULL;
    }
    for (int w = 0; w < produced; w++) stack.push(result);
  }

  /**
   * Takes one value of the given width off the stack; the two words of a long or double must agree.
   */
  protected static Object popValue(Stack stack, int words) {
    Object top = stack.pop();
    if (words == 1) return top;
    Object low = stack.pop();
    return (low == top || (low != null && low.equals(top))) ? top : NONCONSTANT;
  }

  /**
   * The result of an arithmetic, shift, logic, conversion or compare instruction on known operands
   * a and b (b is a again for a unary instruction), as the JVM computes it. Unknown operands and
   * division or remainder by zero give the non-constant marker.
   */
  protected static Object fold(int op, Object a, Object b) {
    if (!(a instanceof Number) || !(b instanceof Number)) return NONCONSTANT;
    if (op >= Const.IDIV && op <= Const.DREM && ((Number)b).doubleValue() == 0) return NONCONSTANT;
    try {
      switch (op) {
        case Const.IADD: return Integer.valueOf(i(a) + i(b));
        case Const.LADD: return Long.valueOf(l(a) + l(b));
        case Const.FADD: return Float.valueOf(f(a) + f(b));
        case Const.DADD: return Double.valueOf(d(a) + d(b));
        case Const.ISUB: return Integer.valueOf(i(a) - i(b));
        case Const.LSUB: return Long.valueOf(l(a) - l(b));
        case Const.FSUB: return Float.valueOf(f(a) - f(b));
        case Const.DSUB: return Double.valueOf(d(a) - d(b));
        case Const.IMUL: return Integer.valueOf(i(a) * i(b));
        case Const.LMUL: return Long.valueOf(l(a) * l(b));
        case Const.FMUL: return Float.valueOf(f(a) * f(b));
        case Const.DMUL: return Double.valueOf(d(a) * d(b));
        case Const.IDIV: return Integer.valueOf(i(a) / i(b));
        case Const.LDIV: return Long.valueOf(l(a) / l(b));
        case Const.FDIV: return Float.valueOf(f(a) / f(b));
        case Const.DDIV: return Double.valueOf(d(a) / d(b));
        case Const.IREM: return Integer.valueOf(i(a) % i(b));
        case Const.LREM: return Long.valueOf(l(a) % l(b));
        case Const.FREM: return Float.valueOf(f(a) % f(b));
        case Const.DREM: return Double.valueOf(d(a) % d(b));
        case Const.INEG: return Integer.valueOf(-i(a));
        case Const.LNEG: return Long.valueOf(-l(a));
        case Const.FNEG: return Float.valueOf(-f(a));
        case Const.DNEG: return Double.valueOf(-d(a));
        case Const.ISHL: return Integer.valueOf(i(a) << i(b));
        case Const.LSHL: return Long.valueOf(l(a) << i(b));
        case Const.ISHR: return Integer.valueOf(i(a) >> i(b));
        case Const.LSHR: return Long.valueOf(l(a) >> i(b));
        case Const.IUSHR: return Integer.valueOf(i(a) >>> i(b));
        case Const.LUSHR: return Long.valueOf(l(a) >>> i(b));
        case Const.IAND: return Integer.valueOf(i(a) & i(b));
        case Const.LAND: return Long.valueOf(l(a) & l(b));
        case Const.IOR: return Integer.valueOf(i(a) | i(b));
        case Const.LOR: return Long.valueOf(l(a) | l(b));
        case Const.IXOR: return Integer.valueOf(i(a) ^ i(b));
        case Const.LXOR: return Long.valueOf(l(a) ^ l(b));
        case Const.I2L: return Long.valueOf(i(a));
        case Const.I2F: return Float.valueOf(i(a));
        case Const.I2D: return Double.valueOf(i(a));
        case Const.L2I: return Integer.valueOf((int)l(a));
        case Const.L2F: return Float.valueOf(l(a));
        case Const.L2D: return Double.valueOf(l(a));
        case Const.F2I: return Integer.valueOf((int)f(a));
        case Const.F2L: return Long.valueOf((long)f(a));
        case Const.F2D: return Double.valueOf(f(a));
        case Const.D2I: return Integer.valueOf((int)d(a));
        case Const.D2L: return Long.valueOf((long)d(a));
        case Const.D2F: return Float.valueOf((float)d(a));
        case Const.I2B: return Integer.valueOf((byte)i(a));
        case Const.I2C: return Integer.valueOf((char)i(a));
        case Const.I2S: return Integer.valueOf((short)i(a));
        case Const.LCMP: return Integer.valueOf(Long.compare(l(a), l(b)));
        case Const.FCMPL:
        case Const.FCMPG: return compare(f(a), f(b), op == Const.FCMPG);
        case Const.DCMPL:
        case Const.DCMPG: return compare(d(a), d(b), op == Const.DCMPG);
      }
    } catch (ClassCastException x) {
      // an operand of another type than the instruction's: not a value this analysis trusts
    }
    return NONCONSTANT;
  }

  /**
   * FCMPx and DCMPx: -1, 0 or 1, and for NaN 1 (G variant) or -1 (L variant).
   */
  protected static Integer compare(double x, double y, boolean nanGreater) {
    if (Double.isNaN(x) || Double.isNaN(y)) return Integer.valueOf(nanGreater ? 1 : -1);
    return Integer.valueOf(x < y ? -1 : (x > y ? 1 : 0));
  }

  private static int i(Object o) { return ((Integer)o).intValue(); }
  private static long l(Object o) { return ((Long)o).longValue(); }
  private static float f(Object o) { return ((Float)o).floatValue(); }
  private static double d(Object o) { return ((Double)o).doubleValue(); }
}
