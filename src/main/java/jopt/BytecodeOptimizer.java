/*
 * Rewrites one method's BCEL instruction list in rounds until no rewrite fires, then hands it to
 * slot optimization. Each round runs peephole rewrites, then constant folding driven by
 * CodeFlowAnalysis.constantFoldingSolution, then dead store removal driven by
 * CodeFlowAnalysis.liveVariableSets. A round restarts at the peephole pass as soon as one of them
 * edits the list, so every analysis runs on the list as it now stands. Edits append replacement
 * instructions after a handle and delete the old one; these edits raise the shared static flag
 * changed, and targeters of a deleted handle are moved to a neighbouring handle. Several rewrites
 * leave a pattern, such as a computation followed by POP, for a later round to finish.
 */
package jopt;

import org.apache.bcel.generic.AALOAD;
import org.apache.bcel.generic.ACONST_NULL;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ARRAYLENGTH;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.BALOAD;
import org.apache.bcel.generic.BIPUSH;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.CALOAD;
import org.apache.bcel.generic.D2F;
import org.apache.bcel.generic.D2I;
import org.apache.bcel.generic.D2L;
import org.apache.bcel.generic.DADD;
import org.apache.bcel.generic.DALOAD;
import org.apache.bcel.generic.DCMPG;
import org.apache.bcel.generic.DCMPL;
import org.apache.bcel.generic.DCONST;
import org.apache.bcel.generic.DDIV;
import org.apache.bcel.generic.DLOAD;
import org.apache.bcel.generic.DMUL;
import org.apache.bcel.generic.DNEG;
import org.apache.bcel.generic.DREM;
import org.apache.bcel.generic.DSTORE;
import org.apache.bcel.generic.DSUB;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.DUP2;
import org.apache.bcel.generic.F2D;
import org.apache.bcel.generic.F2I;
import org.apache.bcel.generic.F2L;
import org.apache.bcel.generic.FADD;
import org.apache.bcel.generic.FALOAD;
import org.apache.bcel.generic.FCMPG;
import org.apache.bcel.generic.FCMPL;
import org.apache.bcel.generic.FCONST;
import org.apache.bcel.generic.FDIV;
import org.apache.bcel.generic.FLOAD;
import org.apache.bcel.generic.FMUL;
import org.apache.bcel.generic.FNEG;
import org.apache.bcel.generic.FREM;
import org.apache.bcel.generic.FSTORE;
import org.apache.bcel.generic.FSUB;
import org.apache.bcel.generic.GETFIELD;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.I2B;
import org.apache.bcel.generic.I2C;
import org.apache.bcel.generic.I2D;
import org.apache.bcel.generic.I2F;
import org.apache.bcel.generic.I2L;
import org.apache.bcel.generic.I2S;
import org.apache.bcel.generic.IADD;
import org.apache.bcel.generic.IALOAD;
import org.apache.bcel.generic.IAND;
import org.apache.bcel.generic.ICONST;
import org.apache.bcel.generic.IDIV;
import org.apache.bcel.generic.IFEQ;
import org.apache.bcel.generic.IFGE;
import org.apache.bcel.generic.IFGT;
import org.apache.bcel.generic.IFLE;
import org.apache.bcel.generic.IFLT;
import org.apache.bcel.generic.IFNE;
import org.apache.bcel.generic.IFNONNULL;
import org.apache.bcel.generic.IFNULL;
import org.apache.bcel.generic.IF_ACMPEQ;
import org.apache.bcel.generic.IF_ACMPNE;
import org.apache.bcel.generic.IF_ICMPEQ;
import org.apache.bcel.generic.IF_ICMPGE;
import org.apache.bcel.generic.IF_ICMPGT;
import org.apache.bcel.generic.IF_ICMPLE;
import org.apache.bcel.generic.IF_ICMPLT;
import org.apache.bcel.generic.IF_ICMPNE;
import org.apache.bcel.generic.IINC;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.IMUL;
import org.apache.bcel.generic.INEG;
import org.apache.bcel.generic.INSTANCEOF;
import org.apache.bcel.generic.IOR;
import org.apache.bcel.generic.IREM;
import org.apache.bcel.generic.ISHL;
import org.apache.bcel.generic.ISHR;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.ISUB;
import org.apache.bcel.generic.IUSHR;
import org.apache.bcel.generic.IXOR;
import org.apache.bcel.generic.IfInstruction;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InstructionTargeter;
import org.apache.bcel.generic.L2D;
import org.apache.bcel.generic.L2F;
import org.apache.bcel.generic.L2I;
import org.apache.bcel.generic.LADD;
import org.apache.bcel.generic.LALOAD;
import org.apache.bcel.generic.LAND;
import org.apache.bcel.generic.LCMP;
import org.apache.bcel.generic.LCONST;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.LDC2_W;
import org.apache.bcel.generic.LDC_W;
import org.apache.bcel.generic.LDIV;
import org.apache.bcel.generic.LLOAD;
import org.apache.bcel.generic.LMUL;
import org.apache.bcel.generic.LNEG;
import org.apache.bcel.generic.LOR;
import org.apache.bcel.generic.LREM;
import org.apache.bcel.generic.LSHL;
import org.apache.bcel.generic.LSHR;
import org.apache.bcel.generic.LSTORE;
import org.apache.bcel.generic.LSUB;
import org.apache.bcel.generic.LUSHR;
import org.apache.bcel.generic.LXOR;
import org.apache.bcel.generic.LocalVariableInstruction;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.POP;
import org.apache.bcel.generic.POP2;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReturnInstruction;
import org.apache.bcel.generic.SALOAD;
import org.apache.bcel.generic.SIPUSH;
import org.apache.bcel.generic.TargetLostException;

import java.util.BitSet;
import java.util.Stack;

import jopt.analysis.ConstantFoldingPropagationElement;
import jopt.analysis.ConstantFoldingPropagationLattice;

import unnamed.ClassFileUtil;
import unnamed.ExtendedConstantPool;
import unnamed.JoGa;
import unnamed.MethodInfo;

/**
 * All state is static: one flag shared by the passes, while every method takes the method and
 * constant pool it works on as parameters.
 */
public class BytecodeOptimizer {
   
   /**
    * Raised by insertAfter, deleteInstruction and deleteRange, so any edit made through these
    * helpers marks the round as productive; optimizeMethod clears it before each pass sequence and
    * reads it after each pass. Retargeting a branch through updateTarget alone does not raise it.
    */
   private static boolean changed = false;
   
   /**
    * Runs the passes in a fixed priority: the constant pass runs only in a round where the
    * peephole pass changed nothing, and the liveness pass only when neither earlier pass did. The
    * loop exits only after a round in which all three passes leave the list untouched, and only
    * then are slots reordered or compressed, once.
    */
   public static void optimizeMethod(MethodInfo method, ExtendedConstantPool pool) {
     InstructionList il = method.getInstructionList();
           
     if (JoGa.log) {
        JoGa.logfile.println("==================== OPTIMIZING METHOD '" + method.getMethodName() + method.getMethodSignature() + "' ====================");
        JoGa.logfile.println();
        ClassFileUtil.printCode(JoGa.logfile, "original code", il, method.getExceptionHandlers(), null, false);
     }        
     
     // Without an instruction list, neither the passes nor the slot work run.
     if (il == null) return;
     // Each continue restarts from the peephole pass rather than going on to the next pass,
     // because a fold or a removed store usually leaves a pattern, such as an instruction followed
     // by POP, that only the peephole rules clean up.
     do {
        changed = false;
        peepholeOptimize(method, pool);
        if (changed) continue;
        runConstantPass(method, pool);
        if (changed) continue;
        runLivenessPass(method, pool);
        if (changed) continue;
        break;
     } while (true);
     // Slot work comes after the fixpoint, so it sees the final set of loads and stores.
     optimizeSlots(method, pool);
     
     if (JoGa.log) {
        ClassFileUtil.printCode(JoGa.logfile, "final optimized code", il, method.getExceptionHandlers(), null, false);
     }
   }
   
   /**
    * Edits the list only when the liveness flags are set and the analysis returns a result.
    */
   private static void runLivenessPass(MethodInfo method, ExtendedConstantPool pool) {
     removeDeadStores(method, pool);
   }
   
   /**
    * Edits the list only when JoGa.analyseConstants is set and the analysis returns a result.
    */
   private static void runConstantPass(MethodInfo method, ExtendedConstantPool pool) {
     propagateConstants(method, pool);
   }
   
   /**
    * Makes one forward sweep with a window of the current instruction and the two after it, then
    * one backward sweep. In the forward sweep the else-if chain applies at most one rule per
    * position. The next position is the handle saved as ihnext before any edit, so instructions
    * appended behind the current one are not revisited in this sweep; the stack/pop rule and the
    * two if rules pick the next position themselves. Rules that remove a handle check hasTargeters
    * on it first, since a jump landing there would otherwise see a different stack.
    */
   private static void peepholeOptimize(MethodInfo method, ExtendedConstantPool pool) {
     InstructionList il = method.getInstructionList();
     InstructionHandle ihandle, ihnext, ihnnext;
     Instruction i, inext, innext;
     String pattern;
     
     if (il == null) return;
     ihandle = il.getStart();
     while (ihandle != null) {
        i = ihandle.getInstruction();
        ihnext = ihandle.getNext();
        if (ihnext != null) {
           inext = ihnext.getInstruction();
           ihnnext = ihnext.getNext();
        }
        else {
           inext = null;
           ihnnext = null;
        }
        if (ihnnext != null) innext = ihnnext.getInstruction();
        else innext = null;
        /* remove NOP instructions */
        if (i instanceof NOP) {
           if (JoGa.log) JoGa.logfile.println("*** removing NOP instruction: " + ihandle);
           // With no ihbefore, any jumps to the NOP move to the following handle.
           deleteInstruction(il, ihandle, null);
        } 
        /* remove GOTO instructions to immediate next instructions */
        else if (i instanceof GOTO && ((BranchInstruction)i).getTarget() == ihnext) {
           if (JoGa.log) JoGa.logfile.println("*** removing GOTO instruction to immediately following instruction: " + ihandle);
           // Jumps to the GOTO move to the next handle, which is where the GOTO led anyway, so
           // control flow is unchanged.
           deleteInstruction(il, ihandle, null);
        } 
        /* retarget branch instructions that jump to a GOTO */
        else if (i instanceof BranchInstruction && ((BranchInstruction)i).getTarget().getInstruction() instanceof GOTO) {
           if (JoGa.log) JoGa.logfile.println("*** redirecting branch instruction: " + ihandle);
           InstructionHandle inh = ((BranchInstruction)i).getTarget();
           InstructionHandle ng = ((BranchInstruction)inh.getInstruction()).getTarget();
           ((BranchInstruction)i).updateTarget(inh, ng);
        }
        /* replace GOTO instructions to Return instructions */
        else if (i instanceof GOTO && ((BranchInstruction)i).getTarget().getInstruction() instanceof ReturnInstruction) {
           if (JoGa.log) JoGa.logfile.println("*** replacing GOTO by RETURN instruction: " + ihandle);
           insertAfter(il, ihandle, ((BranchInstruction)i).getTarget().getInstruction());
           deleteInstruction(il, ihandle, null);
        }
        /* remove unreachable code after GOTO or Return instructions,
         * the last instruction of the list is kept */
        else if ((i instanceof GOTO || i instanceof ReturnInstruction) &&
            (ihnext != null) && !ihnext.hasTargeters() && (ihnext.getNext() != null)) {
           if (JoGa.log) JoGa.logfile.println("*** removing dead code: " + ihnext);
           deleteInstruction(il, ihnext, null);
        }
        /* remove multiple Return instructions */
        else if (i instanceof ReturnInstruction && inext instanceof ReturnInstruction) {
           if (JoGa.log) JoGa.logfile.println("*** removing RETURN instruction: " + ihnext);
           deleteInstruction(il, ihnext, ihandle);
        }
        /* remove dup/store/pop instructions */
        else if (i instanceof DUP && inext instanceof LocalVariableInstruction && 
            !ihnext.hasTargeters() && innext instanceof POP && !ihnnext.hasTargeters() &&
            (inext instanceof ASTORE || inext instanceof DSTORE || inext instanceof FSTORE ||
            inext instanceof ISTORE || inext instanceof LSTORE)) {
           if (JoGa.log) JoGa.logfile.println("*** replacing dup/store/pop by store: " + ihandle + " / " + ihnext);
           deleteInstruction(il, ihandle, null);
           deleteInstruction(il, ihnnext, null);
        }
        /* remove STACK/LOAD & POP instructions */
        else if (inext != null && !ihnext.hasTargeters() &&
          (inext instanceof POP || inext instanceof POP2) &&
           !(pattern = getStackPattern(i)).equals("/")) {
          if (JoGa.log) JoGa.logfile.println("*** removing StackLoad/POP instructions: " + ihandle + " / " + ihnext);
          // Each pop is appended directly after the original POP, so the pops end up in reverse
          // pattern order, topmost operand first. For LSHL, pattern "DW" leaves POP; POP2 behind
          // the original POP: POP drops the int shift count on top, POP2 the long beneath it.
          for (int p = 0; p < pattern.length(); ++p) {
             switch (pattern.charAt(p)) {
                case 'W':     insertAfter(il, ihnext, new POP());
                              break;
                case 'D':     insertAfter(il, ihnext, new POP2());
                              break;
                default:      ClassFileUtil.showError("unknown stackparam type");
             }
          }
          // The next position is read before the range is deleted: it is the first appended pop,
          // or the instruction after the original POP when the pattern is empty. deleteRange moves
          // targeters of the removed pair, which can only sit on the first of the two, to that
          // same handle.
          InstructionHandle prev = ihandle;
          ihandle = ihnext.getNext();
          deleteRange(il, prev, ihnext, null);
          continue;
        }
        /* replace xstore/xload instructions by dup/xstore */
        else if (i instanceof LocalVariableInstruction && inext instanceof LocalVariableInstruction &&
            !ihnext.hasTargeters() && (i instanceof ASTORE || i instanceof DSTORE || i instanceof FSTORE ||
            i instanceof ISTORE || i instanceof LSTORE) &&
            (inext instanceof ALOAD || inext instanceof DLOAD || inext instanceof FLOAD ||
            inext instanceof ILOAD || inext instanceof LLOAD) && ((LocalVariableInstruction)i).getIndex() ==
            ((LocalVariableInstruction)inext).getIndex()) {
           if (JoGa.log) JoGa.logfile.println("*** replacing xstore/xload by dup/xstore: " + ihandle + " / " + ihnext);
           insertAfter(il, insertAfter(il, ihnext, dupFor(i)), i);
           deleteInstruction(il, ihandle, null);
           deleteInstruction(il, ihnext, null);
        }
        /* replace if X: goto Y: X: instructions by if notX> Y: */
        else if (i instanceof IfInstruction && inext instanceof GOTO && !ihnext.hasTargeters() &&
            ((IfInstruction)i).getTarget() == ihnext.getNext()) {
           if (JoGa.log) JoGa.logfile.println("*** replacing if->X/goto->Y/X: by if->Y" + ihandle);
           InstructionHandle target = ((GOTO)inext).getTarget();
           i = ((IfInstruction)i).negate();
           ((IfInstruction)i).setTarget(target);
           InstructionHandle inserted = insertAfter(il, ihnext, i);
           deleteInstruction(il, ihandle, null);
           deleteInstruction(il, ihnext, null);
           ihnext = inserted.getNext();
        }
        /* replace if X: return: X: instructions by if notX> last instruction,
         * only if the last instruction is a Return */
        else if (i instanceof IfInstruction && inext instanceof ReturnInstruction && !ihnext.hasTargeters() &&
            il.getEnd().getInstruction() instanceof ReturnInstruction && 
            ((IfInstruction)i).getTarget() == ihnext.getNext()) {
           if (JoGa.log) JoGa.logfile.println("*** replacing if->X/return/X: by if->lastinstruction" + ihandle);
           i = ((IfInstruction)i).negate();
           ((IfInstruction)i).setTarget(il.getEnd());
           InstructionHandle inserted = insertAfter(il, ihnext, i);
           deleteInstruction(il, ihandle, null);
           deleteInstruction(il, ihnext, null);
           ihnext = inserted.getNext();
        }
        // Moves to the handle saved before the edits, or to the one the two if rules set.
        ihandle = ihnext;
     }
     // Backward sweep: xLOAD n; xLOAD n becomes xLOAD n; DUP, or DUP2 for a two-word load. Walking
     // from the end lets a run collapse in one sweep: ILOAD 1; ILOAD 1; ILOAD 1 first turns its
     // last pair into ILOAD 1; DUP, then its first pair, giving ILOAD 1; DUP; DUP. The second load
     // must have no targeters, since a jump to it expects it to push the value itself.
     ihandle = il.getEnd();
     while (ihandle != null) {
        i = ihandle.getInstruction();
        ihnext = ihandle.getNext();
        if (ihnext != null) inext = ihnext.getInstruction();
        else inext = null;
        /* replace repeated xLOAD instructions of the same slot by xLOAD/DUP */
        if ((i instanceof LocalVariableInstruction) && (inext instanceof LocalVariableInstruction) && !ihnext.hasTargeters() &&
            ((LocalVariableInstruction)i).getIndex() == ((LocalVariableInstruction)inext).getIndex() &&
            (i instanceof ALOAD || i instanceof DLOAD || i instanceof FLOAD ||
                i instanceof ILOAD || i instanceof LLOAD) &&
            (inext instanceof ALOAD || inext instanceof DLOAD || inext instanceof FLOAD ||
                inext instanceof ILOAD || inext instanceof LLOAD)) {
           if (JoGa.log) JoGa.logfile.println("*** replacing xload/xload by xload/dup: " + ihandle + " / " + ihnext);
           insertAfter(il, ihandle, dupFor(i));
           deleteInstruction(il, ihnext, null);
        }
        // Only the handle after the current one is deleted here, so the current handle's previous
        // link is still valid.
        ihandle = ihandle.getPrev();         
     }
     if (JoGa.log) JoGa.logfile.println();
   }

   /**
    * Gives the operands an instruction pops, from bottom to top of stack: 'W' for a one-word
    * value, 'D' for a long or double. "" means the instruction only pushes, and "/" that the
    * stack/pop rule leaves it alone. Array loads give "WW" for array reference and index, GETFIELD
    * gives "W" for its object, and long shifts give "DW" because the shift count is an int. DUP
    * and DUP2 give "", so DUP; POP cancels out entirely.
    */
   private static String getStackPattern(Instruction i) {
   
      if (i instanceof AALOAD     ) return "WW";
      if (i instanceof ACONST_NULL) return "";
      if (i instanceof ALOAD      ) return "";
      if (i instanceof ARRAYLENGTH) return "W";
      if (i instanceof BALOAD     ) return "WW";
      if (i instanceof BIPUSH     ) return "";
      if (i instanceof CALOAD     ) return "WW";
      if (i instanceof D2F        ) return "D";
      if (i instanceof D2I        ) return "D";
      if (i instanceof D2L        ) return "D";
      if (i instanceof DADD       ) return "DD";
      if (i instanceof DALOAD     ) return "WW";
      if (i instanceof DCMPG      ) return "DD";
      if (i instanceof DCMPL      ) return "DD";
      if (i instanceof DCONST     ) return "";
      if (i instanceof DDIV       ) return "DD";
      if (i instanceof DLOAD      ) return "";
      if (i instanceof DMUL       ) return "DD";
      if (i instanceof DNEG       ) return "D";
      if (i instanceof DREM       ) return "DD";
      if (i instanceof DSUB       ) return "DD";
      if (i instanceof DUP        ) return "";
      if (i instanceof DUP2       ) return "";
      if (i instanceof F2D        ) return "W";
      if (i instanceof F2I        ) return "W";
      if (i instanceof F2L        ) return "W";
      if (i instanceof FADD       ) return "WW";
      if (i instanceof FALOAD     ) return "WW";
      if (i instanceof FCMPG      ) return "WW";
      if (i instanceof FCMPL      ) return "WW";
      if (i instanceof FCONST     ) return "";
      if (i instanceof FDIV       ) return "WW";
      if (i instanceof FLOAD      ) return "";
      if (i instanceof FMUL       ) return "WW";
      if (i instanceof FNEG       ) return "W";
      if (i instanceof FREM       ) return "WW";
      if (i instanceof FSUB       ) return "WW";
      if (i instanceof GETFIELD   ) return "W";
      if (i instanceof GETSTATIC  ) return "";
      if (i instanceof I2B        ) return "W";
      if (i instanceof I2C        ) return "W";
      if (i instanceof I2D        ) return "W";
      if (i instanceof I2F        ) return "W";
      if (i instanceof I2L        ) return "W";
      if (i instanceof I2S        ) return "W";
      if (i instanceof IADD       ) return "WW";
      if (i instanceof IALOAD     ) return "WW";
      if (i instanceof IAND       ) return "WW";
      if (i instanceof ICONST     ) return "";
      if (i instanceof IDIV       ) return "WW";
      if (i instanceof ILOAD      ) return "";
      if (i instanceof IMUL       ) return "WW";
      if (i instanceof INEG       ) return "W";
      if (i instanceof INSTANCEOF ) return "W";
      if (i instanceof IOR        ) return "WW";
      if (i instanceof IREM       ) return "WW";
      if (i instanceof ISHL       ) return "WW";
      if (i instanceof ISHR       ) return "WW";
      if (i instanceof ISUB       ) return "WW";
      if (i instanceof IUSHR      ) return "WW";
      if (i instanceof IXOR       ) return "WW";
      if (i instanceof L2D        ) return "D";
      if (i instanceof L2F        ) return "D";
      if (i instanceof L2I        ) return "D";
      if (i instanceof LADD       ) return "DD";
      if (i instanceof LALOAD     ) return "WW";
      if (i instanceof LAND       ) return "DD";
      if (i instanceof LCMP       ) return "DD";
      if (i instanceof LCONST     ) return "";
      if (i instanceof LDC        ) return "";
      if (i instanceof LDC_W      ) return "";
      if (i instanceof LDC2_W     ) return "";
      if (i instanceof LDIV       ) return "DD";
      if (i instanceof LLOAD      ) return "";
      if (i instanceof LMUL       ) return "DD";
      if (i instanceof LNEG       ) return "D";
      if (i instanceof LOR        ) return "DD";
      if (i instanceof LREM       ) return "DD";
      if (i instanceof LSHL       ) return "DW";
      if (i instanceof LSHR       ) return "DW";
      if (i instanceof LSUB       ) return "DD";
      if (i instanceof LUSHR      ) return "DW";
      if (i instanceof LXOR       ) return "DD";
      if (i instanceof SALOAD     ) return "WW";
      if (i instanceof SIPUSH     ) return "";
      return "/";
   }
         
  
   /* remove store instructions to unused variables */
   private static void removeDeadStores(MethodInfo method, ExtendedConstantPool pool) {
      BitSet liveVariableSets[];
      InstructionList il;
      InstructionHandle ihandle, ihnext;
      Instruction i;
      int pos;
      String liveVariableStrings[];
     
      // Both flags must be set; otherwise the list stays unchanged and this pass never reports a
      // change.
      if (!JoGa.analyseLiveness || !JoGa.optimizeDeadLocals) return;
    
      // A null analysis result also leaves the method as it is.
      if ((liveVariableSets = CodeFlowAnalysis.liveVariableSets(method, pool)) == null) return;
      il = method.getInstructionList();
      if (JoGa.log) {
         liveVariableStrings = new String[liveVariableSets.length];
         for (int c = 0; c < liveVariableSets.length; ++c)
            liveVariableStrings[c] = ClassFileUtil.bitSetToString(liveVariableSets[c], method.getMaxLocals());  
         ClassFileUtil.printCode(JoGa.logfile, "method '" + method.getMethodName() + "' live analysis", il, method.getExceptionHandlers(), liveVariableStrings, false);
      }        
      ihandle = il.getStart();
      pos = 0;
      // pos counts the original handles in list order, matching the analysis array; ihnext is
      // saved before any edit, so an appended pop is never visited and pos stays in step.
      while (ihandle != null) {
         ihnext = ihandle.getNext(); 
         i = ihandle.getInstruction();
         if (i instanceof LocalVariableInstruction) {
            /* remove dead store instructions */
            int slot = ((LocalVariableInstruction)i).getIndex();
            if ((i instanceof ASTORE || i instanceof DSTORE || i instanceof FSTORE ||
                i instanceof ISTORE || i instanceof LSTORE) &&
                !liveVariableSets[pos].get(slot)) {
               if (JoGa.log) JoGa.logfile.println("*** removed store instruction to dead variable: " + ihandle);
               // Deleting the store moves its targeters to the appended pop, now the next handle.
               insertAfter(il, ihandle, popFor(i));
               deleteInstruction(il, ihandle, null);
            }
         }
         else if (i instanceof IINC) {
            int slot = ((IINC)i).getIndex();
            if (!liveVariableSets[pos].get(slot)) {
               if (JoGa.log) JoGa.logfile.println("*** removed IINC instruction on dead variable: " + ihandle);
               deleteInstruction(il, ihandle, null);
            }
         }
         ihandle = ihnext;
         pos++;
      }
   }

   /**
    * Reads the analysis entry at an instruction's position as the state before it runs, and the
    * entry at pos + 1 as the state whose stack top is its result. Folding does not delete the
    * computation: it appends a pop of the result and a push of the constant. Example: ILOAD 1;
    * ICONST 2; IADD known to yield 5 gets POP; ICONST 5 behind the IADD, and in later rounds the
    * peephole stack/pop rule strips IADD; POP, then ICONST 2 and ILOAD 1. The if, goto, IMUL and
    * IDIV rewrites replace the instruction itself.
    */
   private static void propagateConstants(MethodInfo method, ExtendedConstantPool pool) {
      
      ConstantFoldingPropagationElement constantElementReturn[];
      InstructionList il;
      InstructionHandle ihandle, ihnext;
      Instruction i;
      String constantStrings[];
      int pos;
      
      // Without constant analysis enabled the pass does nothing.
      if (!JoGa.analyseConstants) return;
      // A null analysis result leaves the method unchanged.
      if ((constantElementReturn = CodeFlowAnalysis.constantFoldingSolution(method, pool)) == null) return;
      il = method.getInstructionList();
      if (JoGa.log) {
         constantStrings = new String[constantElementReturn.length];
         for (int c = 0; c < constantElementReturn.length; ++c)
            constantStrings[c] = constantElementReturn[c].toString();  
         ClassFileUtil.printCode(JoGa.logfile, "method '" + method.getMethodName() + "' constant analysis", il, method.getExceptionHandlers(), constantStrings, false);
      }        
      ihandle = il.getStart();
      pos = 0;
      // As in the dead store pass, ihnext is saved before edits, so appended instructions are
      // skipped and pos stays aligned with the analysed order.
      while (ihandle != null) {
         ihnext = ihandle.getNext(); 
         i = ihandle.getInstruction();
         
         /* replace foldable instructions by push constant result */
         if (isFoldable(i)) {
            // A known Number is pushed through pushConstant and a known null through ACONST_NULL.
            // A value only known to be a non-null reference names no concrete value, so it is left
            // alone.
            Object o = constantElementReturn[pos + 1].getStack().peek();
            if (isKnownConstant(o)) {
               if (o instanceof Number) {
                  if (JoGa.log) JoGa.logfile.println("*** removed calculation instruction with constant result: " + ihandle);
                  // The nested insertAfter keeps the order: the pop lands right after the
                  // instruction and the push right after the pop.
                  insertAfter(il, insertAfter(il, ihandle, popFor(i)), pushConstant(o, pool));
               }
               else if (o == null) {
                  if (JoGa.log) JoGa.logfile.println("*** removed calculation instruction with constant result: " + ihandle);
                  insertAfter(il, insertAfter(il, ihandle, popFor(i)), new ACONST_NULL());
               }
               else if (!isNonNullConstant(o)) ClassFileUtil.showError("unknown constant stacktop");
            }
         }
         /* replace if-instructions with constant operands */
         else if (i instanceof IfInstruction) {
            // Passes the stack from before the if, which holds its operands.
            foldConstantIf(il, ihandle, constantElementReturn[pos].getStack());  
         }
         /* replace gotos to if-instructions while a constant is on top of the stack */
         if (i instanceof GOTO && !constantElementReturn[pos].getStack().isEmpty() && 
            isKnownConstant(constantElementReturn[pos].getStack().peek())) {
            InstructionHandle ihged = ((GOTO)i).getTarget();
            Instruction ig = ihged.getInstruction();
            if (ig instanceof IFEQ || ig instanceof IFNE || ig instanceof IFGT|| ig instanceof IFGE 
              || ig instanceof IFLT || ig instanceof IFLE || ig instanceof IFNULL || ig instanceof IFNONNULL) {
               if (JoGa.log) JoGa.logfile.println("*** replacing goto to constant branch instruction: " + ihandle);
               insertAfter(il, insertAfter(il, ihandle, ig.copy()), new GOTO(ihged.getNext()));
               deleteInstruction(il, ihandle, null);
            }
         }
         /* use efficent integer multiplications with constant powers of 2 operand */
         if (i instanceof IMUL) {
            Object o = constantElementReturn[pos].getStack().peek();
            if (isKnownConstant(o) && (o instanceof Integer)) {
               int factor = ((Integer)o).intValue();
               if (factor == 1) {
                  if (JoGa.log) JoGa.logfile.println("*** removing *1" + ihandle);
                  insertAfter(il, ihandle, new POP()); 
                  deleteInstruction(il, ihandle, null);
               }
               else if (factor == 2) {
                  if (JoGa.log) JoGa.logfile.println("*** replacing *2 with dup/add: " + ihandle);
                  insertAfter(il, insertAfter(il, insertAfter(il, ihandle, new POP()), new DUP()), new IADD()); 
                  deleteInstruction(il, ihandle, null);
               }
               else {
                  int log2val = log2Exact(factor);
                  if(log2val != 0) {
                     if (JoGa.log) JoGa.logfile.println("*** replacing *" + factor + " with shifts: " + ihandle);
                     insertAfter(il, insertAfter(il, insertAfter(il, ihandle, new POP()),
                           new PUSH(pool, new Integer(log2val)).getInstruction()), new ISHL()); 
                     deleteInstruction(il, ihandle, null);
                  }
               }
            }
         }
         /* use efficent integer divisions with constant powers of 2 operand*/
         else if (i instanceof IDIV) {
            Object o = constantElementReturn[pos].getStack().peek();
            if (isKnownConstant(o) && (o instanceof Integer)) {
               int divisor = ((Integer)o).intValue();
               // IDIV by 1 becomes POP, leaving the dividend.
               if (divisor == 1) {
                  if (JoGa.log) JoGa.logfile.println("*** removing /1" + ihandle);
                  insertAfter(il, ihandle, new POP()); 
                  deleteInstruction(il, ihandle, null);
               }
               else {
                  int log2val = log2Exact(divisor);
                  // x / 2^n rounds toward zero: (x + ((x >> 31) >>> (32 - n))) >> n, longer than IDIV
                  if(JoGa.optimizeForTime && log2val != 0) {
                     if (JoGa.log) JoGa.logfile.println("*** replacing /" + divisor + " with shifts: " + ihandle);
                     // Trace for x = -7 and divisor 4 (n = 2): POP leaves -7; DUP, 31, ISHR gives
                     // -7, -1; 30, IUSHR gives -7, 3; IADD gives -4; 2, ISHR gives -1, matching -7
                     // / 4 truncated toward zero. For x >= 0 the added bias is 0.
                     Instruction[] shifts = {new POP(), new DUP(), new PUSH(pool, 31).getInstruction(), new ISHR(),
                           new PUSH(pool, 32 - log2val).getInstruction(), new IUSHR(), new IADD(), new PUSH(pool, log2val).getInstruction(), new ISHR()};
                     InstructionHandle at = ihandle;
                     // Each instruction is appended after the previous one, keeping array order;
                     // IDIV is deleted afterwards, so its targeters move to the first of them, the
                     // POP.
                     for (int k = 0; k < shifts.length; k++) at = insertAfter(il, at, shifts[k]);
                     deleteInstruction(il, ihandle, null);
                  }
               }
            }
         }
         ihandle = ihnext;
         pos++;
      }
   }
  
   /* returns n if i is 2^n, else 0 */
   private static int log2Exact(int i) {
     int r = 0, ip = 1;
     while (ip < i && ip > 0) {
        r++;
        ip *= 2;
     }
     if (ip == i) return r;
     return 0;
   }
   
   /* returns true if this instruction can be replaced by a new one
    * which pushes the calculated value */
   private static boolean isFoldable(Instruction i) {
      if (i instanceof ALOAD) return true;
      if (i instanceof D2I) return true;
      if (i instanceof F2I) return true;
      if (i instanceof IADD) return true;
      if (i instanceof IAND) return true;
      if (i instanceof IDIV) return true;
      if (i instanceof ILOAD) return true;
      if (i instanceof IMUL) return true;
      if (i instanceof INEG) return true;
      if (i instanceof IOR) return true;
      if (i instanceof IREM) return true;
      if (i instanceof ISHL) return true;
      if (i instanceof ISHR) return true;
      if (i instanceof ISUB) return true;
      if (i instanceof IUSHR) return true;
      if (i instanceof IXOR) return true;
      if (i instanceof L2I) return true;

      if (JoGa.optimizeForTime) {
         if (i instanceof LADD) return true;
         if (i instanceof LAND) return true;
         if (i instanceof LCMP) return true;
         if (i instanceof LDIV) return true;
         if (i instanceof LLOAD) return true;
         if (i instanceof LMUL) return true;
         if (i instanceof LNEG) return true;
         if (i instanceof LOR) return true;
         if (i instanceof LREM) return true;
         if (i instanceof LSHL) return true;
         if (i instanceof LSHR) return true;
         if (i instanceof LSUB) return true;
         if (i instanceof LUSHR) return true;
         if (i instanceof LXOR) return true;
        
         if (i instanceof D2F) return true;
         if (i instanceof D2L) return true;
         if (i instanceof DADD) return true;
         if (i instanceof DCMPG) return true;
         if (i instanceof DCMPL) return true;
         if (i instanceof DDIV) return true;
         if (i instanceof DLOAD) return true;
         if (i instanceof DMUL) return true;
         if (i instanceof DNEG) return true;
         if (i instanceof DREM) return true;
         if (i instanceof DSUB) return true;

         if (i instanceof F2D) return true;
         if (i instanceof F2L) return true;
         if (i instanceof FADD) return true;
         if (i instanceof FCMPG) return true;
         if (i instanceof FCMPL) return true;
         if (i instanceof FDIV) return true;
         if (i instanceof FLOAD) return true;
         if (i instanceof FMUL) return true;
         if (i instanceof FNEG) return true;
         if (i instanceof FREM) return true;
         if (i instanceof FSUB) return true;

         if (i instanceof I2B) return true;
         if (i instanceof I2C) return true;
         if (i instanceof I2D) return true;
         if (i instanceof I2F) return true;
         if (i instanceof I2L) return true;
         if (i instanceof I2S) return true;
      }
      return false;
   }      
   
   /**
    * stack is the analysed stack before the if and must not be changed. IFxx, IFNULL and IFNONNULL
    * consume 1 value, and IF_ICMPxx and IF_ACMPxx consume 2. A taken branch becomes pops plus a
    * goto to the target, and one not taken becomes pops only. With any unknown operand the if
    * stays.
    */
   private static void foldConstantIf(InstructionList il, InstructionHandle ih, Stack stack) {
      Instruction i;
      Object o, p;
      BranchInstruction bi;
      int opSize;
      int tvalue = 0, pvalue = 0;
     
      bi = (IfInstruction)(i = ih.getInstruction());
      if ((opSize = bi.consumeStack(null)) == 1) {
         o = stack.peek();
         // A known operand is an Integer, null for a known null reference, or the non-null marker.
         // In the last two cases tvalue stays 0 and the decision comes from the IFNULL and
         // IFNONNULL tests on o. Any other known value prints the code and ends the program.
         if (isKnownConstant(o)) {
            if (o instanceof Integer) {
               tvalue = ((Integer)o).intValue();
            } else if (o != null && !isNonNullConstant(o)) {
               ClassFileUtil.printCode(System.err, "unknown if instruction stack type", il, null, null, false);
               System.err.println(ih);
               System.err.println(o);
               System.exit(1);
            }
            // Example: IFLT with known -3 is taken, so it becomes POP; GOTO target; with known 4
            // it falls through and becomes a single POP. The POP removes the operand the if would
            // have consumed.
            if (i instanceof IFEQ && tvalue == 0 ||
                    i instanceof IFNE && tvalue != 0 ||
                    i instanceof IFLT && tvalue < 0 ||
                    i instanceof IFLE && tvalue <= 0 ||
                    i instanceof IFGT && tvalue > 0 ||
                    i instanceof IFGE && tvalue >= 0 ||
                    i instanceof IFNULL && o == null ||
                    i instanceof IFNONNULL && o != null) {
               if (JoGa.log) JoGa.logfile.println("*** optimizing constant branching if instruction: " + ih);
               // The if is deleted after the POP and GOTO are appended, so jumps to it land on the
               // POP.
               insertAfter(il, insertAfter(il, ih, new POP()), new GOTO(bi.getTarget()));
               deleteInstruction(il, ih, null);
               return;
            }
            else if (i instanceof IFEQ && tvalue != 0 ||
                    i instanceof IFNE && tvalue == 0 ||
                    i instanceof IFLT && tvalue >= 0 ||
                    i instanceof IFLE && tvalue > 0 ||
                    i instanceof IFGT && tvalue <= 0 ||
                    i instanceof IFGE && tvalue < 0 ||
                    i instanceof IFNULL && o != null ||
                    i instanceof IFNONNULL && o == null) {
               if (JoGa.log) JoGa.logfile.println("*** optimizing constant non-branching if instruction: " + ih);
               insertAfter(il, ih, new POP());
               deleteInstruction(il, ih, null);
               return;
            }
            ClassFileUtil.showError(new StringBuffer("unknown one value consuming if instruction ").append(i).toString());
         }
      }
      else if (opSize == 2) {
         /* read the two topmost values without changing the stack: o is the first operand,
          * p the second, on top */
         p = stack.pop();
         o = stack.pop();
         stack.push(o);
         stack.push(p);
         if (isKnownConstant(o) && isKnownConstant(p)) {
            /* two non-null references may or may not be the same */
            if (isNonNullConstant(o) && isNonNullConstant(p)) return;
            // Integer operands feed the IF_ICMPxx tests. null and the non-null marker feed
            // IF_ACMPxx through identity, so null against the marker counts as different and null
            // against null as equal. Example: o = 3 and p = 5 with IF_ICMPLT is taken and becomes
            // POP; POP; GOTO target.
            if (o instanceof Integer) {
               tvalue = ((Integer)o).intValue();
            } else if (o != null && !isNonNullConstant(o)) {
               ClassFileUtil.printCode(System.err, "unknown if instruction stack type", il, null, null, false);
               System.err.println(ih);
               System.err.println(o);
               System.exit(1);
            }
            if (p instanceof Integer) {
               pvalue = ((Integer)p).intValue();
            } else if (p != null && !isNonNullConstant(p)) {
               ClassFileUtil.printCode(System.err, "unknown if instruction stack type", il, null, null, false);
               System.err.println(ih);
               System.err.println(p);
               System.exit(1);
            }
            if (i instanceof IF_ICMPEQ && tvalue == pvalue ||
                    i instanceof IF_ICMPNE && tvalue != pvalue ||
                    i instanceof IF_ICMPLT && tvalue < pvalue ||
                    i instanceof IF_ICMPLE && tvalue <= pvalue ||
                    i instanceof IF_ICMPGT && tvalue > pvalue ||
                    i instanceof IF_ICMPGE && tvalue >= pvalue ||
                    i instanceof IF_ACMPEQ && o == p ||
                    i instanceof IF_ACMPNE && o != p) {
               if (JoGa.log) JoGa.logfile.println("*** optimizing constant branching if instruction: " + ih);
               // Two POPs remove both operands before the jump; the not-taken case below keeps
               // only the pops.
               insertAfter(il, insertAfter(il, insertAfter(il, ih, new POP()), new POP()), new GOTO(bi.getTarget()));
               deleteInstruction(il, ih, null);
               return;
            }
            else if (i instanceof IF_ICMPEQ && tvalue != pvalue ||
                    i instanceof IF_ICMPNE && tvalue == pvalue ||
                    i instanceof IF_ICMPLT && tvalue >= pvalue ||
                    i instanceof IF_ICMPLE && tvalue > pvalue ||
                    i instanceof IF_ICMPGT && tvalue <= pvalue ||
                    i instanceof IF_ICMPGE && tvalue < pvalue ||
                    i instanceof IF_ACMPEQ && o != p ||
                    i instanceof IF_ACMPNE && o == p) {
               if (JoGa.log) JoGa.logfile.println("*** optimizing constant non branching if instruction: " + ih);
               insertAfter(il, insertAfter(il, ih, new POP()), new POP());
               deleteInstruction(il, ih, null);
               return;
            }
            ClassFileUtil.showError(new StringBuffer("unknown two value consuming if instruction ").append(i).toString());
         }
      }
      else ClassFileUtil.showError(new StringBuffer("unknown if instruction consume ").append(opSize).toString());
  }
  
   /**
    * Reorders slots when JoGa.optimizeSlotOrder is set, then compresses them when
    * JoGa.optimizeSlotWidth is set; compression also needs JoGa.analyseLiveness.
    */
   private static void optimizeSlots(MethodInfo method, ExtendedConstantPool pool) {
      if (JoGa.optimizeSlotOrder) SlotOptimizer.optimizeSlots(method, pool);
      if (JoGa.optimizeSlotWidth && JoGa.analyseLiveness) SlotOptimizer.compressSlots(method, pool);
   }
   
    /* returns true if the object
     * is not one of the lattice values UNKNOWN or NONCONSTANT
     * that describe a variable which value cant be fixed 
     */
   private static boolean isKnownConstant(Object o) {
      // Everything else counts as known, including null for a known null reference, any Number and
      // the non-null marker, so callers still sort the value by type. equals is called on the
      // lattice components, so a null argument just compares unequal.
      if (ConstantFoldingPropagationLattice.UNKNOWNCOMPONENT.equals(o)) return false;
      if (ConstantFoldingPropagationLattice.NONCONSTANTCOMPONENT.equals(o)) return false;
      return true;
   }
   
   /**
    * Matches the marker for a reference known to be non-null without a fixed value; callers never
    * push such a value as a constant and use it only to decide null and reference tests.
    */
   private static boolean isNonNullConstant(Object o) {
      return ConstantFoldingPropagationLattice.NONNULLCOMPONENT.equals(o);
   }
   
   /**
    * Float.equals and Double.equals compare bit patterns, so only negative zero matches the first
    * two tests; it is added to the pool and loaded with LDC or LDC2_W. Other numbers go through
    * PUSH, null becomes ACONST_NULL, and any other object reports an error and returns null.
    */
   private static Instruction pushConstant(Object o, ExtendedConstantPool pool) {
      /* PUSH gives FCONST_0 and DCONST_0 for negative zero too */
      if (Float.valueOf(-0f).equals(o)) return new LDC(pool.addFloat(-0f));
      if (Double.valueOf(-0d).equals(o)) return new LDC2_W(pool.addDouble(-0d));
      if (o instanceof Number) 
         return (new PUSH(pool, (Number)o)).getInstruction();
      if (o == null) 
         return (new ACONST_NULL());
      ClassFileUtil.showError("PushStack: unknown object type");
      return null;
   }
   
   /**
    * Chooses POP when the instruction pushes or pops one word, otherwise POP2 when it pushes or
    * pops two; the one-word test comes first. ISTORE gives POP, LSTORE POP2, IADD POP from its
    * single result despite consuming two words, and LADD POP2 from its two-word result. Anything
    * else reports an error and yields NOP.
    */
   private static Instruction popFor(Instruction i) {
      if (i.produceStack(null) == 1 || i.consumeStack(null) == 1) return new POP();
      if (i.produceStack(null) == 2 || i.consumeStack(null) == 2) return new POP2();
      ClassFileUtil.showError("popInstruction: unknown stack production/consumation size");
      return new NOP();
   }
  
   /**
    * Same width rule as popFor, giving DUP or DUP2: ILOAD or ISTORE gives DUP, DLOAD or DSTORE
    * gives DUP2.
    */
   private static Instruction dupFor(Instruction i) {
      if (i.produceStack(null) == 1 || i.consumeStack(null) == 1) return new DUP();
      if (i.produceStack(null) == 2 || i.consumeStack(null) == 2) return new DUP2();
      ClassFileUtil.showError("dupInstruction: unknown stack production/consumation size");
      return new NOP();
   }
  
   /* wrapper of append methods in instruction list */
   private static InstructionHandle insertAfter(InstructionList il, InstructionHandle ih, Instruction i) {
      changed = true;
      if (i instanceof BranchInstruction) return il.append(ih, (BranchInstruction)i);
      else return il.append(ih, i);
   }
  
    /* wrapper of delete methods in instruction list */
   private static void deleteInstruction(InstructionList il, InstructionHandle ihstart, InstructionHandle ihbefore) {
      InstructionHandle ihret = ihbefore;
      if (ihret == null) ihret = ihstart.getNext();
      if (ihret == null) {
         Instruction i = ihstart.getInstruction();
         if (i instanceof ReturnInstruction) ClassFileUtil.showError("last instruction (return) cant be removed");
         else ihret = ihstart.getPrev();
      }
      changed = true;
      try {   
         il.delete(ihstart);
      } catch (TargetLostException ex) {
          retargetAll(ex.getTargets(), ihret);
      }
   }
  
   /**
    * Works like deleteInstruction for the inclusive range ihstart to ihend: targeters inside the
    * range go to ihbefore or to the handle after ihend. A range ending at the last handle is
    * reported as an error.
    */
   private static void deleteRange(InstructionList il, InstructionHandle ihstart, InstructionHandle ihend, InstructionHandle ihbefore) {
      InstructionHandle ihret = ihbefore;
     
      if (ihret == null) ihret = ihend.getNext();
      if (ihret == null) ClassFileUtil.showError("ERROR: last instruction cant be removed");
      changed = true;
      try {   
         il.delete(ihstart, ihend);
      } catch (TargetLostException ex) {
          retargetAll(ex.getTargets(), ihret);
      }
   }
  
   /**
    * For each lost handle, every targeter still pointing at it is redirected with updateTarget,
    * which swaps that one reference from the old handle to target.
    */
   private static void retargetAll(InstructionHandle[] ihtargets, InstructionHandle target) {
      for (int i = 0; i < ihtargets.length; ++i) {
         InstructionTargeter[] targeters = ihtargets[i].getTargeters();
         for (int j = 0; j < targeters.length; ++j)
            targeters[j].updateTarget(ihtargets[i], target);
      }
   }
}
