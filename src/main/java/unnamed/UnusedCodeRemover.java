/*
 * Runs the shrinking passes over a map of class entries: dropping unreached classes, dropping
 * unused methods, replacing the bodies of removed methods with stubs, dropping unselected fields
 * together with the stores into them, and stripping debug attributes. Each public pass stores the
 * given optimizer in a static field, resets the shared progress counter, writes a header to the
 * log file and the log panel, then walks a sorted array of the map's values and advances the
 * status bar once per class. Between classes each pass sleeps briefly and checks the interrupt
 * flag, so a cancelled run stops part way with InterruptedException. All passes but
 * removeDebugInfo print "none" when they changed nothing.
 */
package unnamed;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.BootstrapMethods;
import org.apache.bcel.classfile.NestHost;
import org.apache.bcel.classfile.NestMembers;
import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.ConstantValue;
import org.apache.bcel.classfile.ExceptionTable;
import org.apache.bcel.generic.ACONST_NULL;
import org.apache.bcel.generic.ARETURN;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.CodeExceptionGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DRETURN;
import org.apache.bcel.generic.FRETURN;
import org.apache.bcel.generic.FieldInstruction;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.IRETURN;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InstructionTargeter;
import org.apache.bcel.generic.LRETURN;
import org.apache.bcel.generic.LineNumberGen;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.POP;
import org.apache.bcel.generic.POP2;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.PUTFIELD;
import org.apache.bcel.generic.PUTSTATIC;
import org.apache.bcel.generic.RETURN;
import org.apache.bcel.generic.TargetLostException;
import org.apache.bcel.generic.Type;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class UnusedCodeRemover {

  /**
   * Shared by all passes and reassigned on entry to each, so log and status updates go to the
   * optimizer of the latest call.
   */
  private static JoGa optimizer;
  /**
   * Classes handled so far in the current pass; each pass resets it to zero and raises it toward
   * the maximum it set on the status bar.
   */
  private static int progress;
  
  /**
   * Removes from the map every class that was neither reached by the analysis nor kept by the
   * user. Entries are removed by class name, so the map must be keyed by that name.
   */
  public static void removeClasses(JoGa optimizer, HashMap classes) throws InterruptedException {

    UnusedCodeRemover.optimizer = optimizer;

    // start message
    boolean display = false;
    if (JoGa.log) {
      JoGa.logfile.println();
      JoGa.logfile.println("REMOVING CLASSES:");
      JoGa.logfile.println("=================");
    }

    UnusedCodeRemover.optimizer.updateLogPanel("\n");
    UnusedCodeRemover.optimizer.updateLogPanel("REMOVED CLASSES:\n");
    UnusedCodeRemover.optimizer.updateLogPanel("================\n");
    
    // find unused classes
    progress = 0;
    UnusedCodeRemover.optimizer.setStatusBarMax(classes.size());
    UnusedCodeRemover.optimizer.updateStatusBar(progress);
    UnusedCodeRemover.optimizer.updateStatusLabel("remove unused classes ...");
    // Copying the values to an array lets the loop remove map entries without disturbing its own
    // iteration.
    Object[] list = classes.values().toArray();
    // Sorting uses the entries' natural ordering, so they must be mutually Comparable or
    // ClassCastException is thrown; it gives the log a repeatable order.
    Arrays.sort(list);
    for (int i = 0; i < list.length; i++) {
      ClassEntry classEntry = (ClassEntry) list[i];
      // Sleep throws InterruptedException if the thread is already interrupted; the check below
      // catches an interrupt that arrives after sleep returns, and Thread.interrupted also clears
      // the flag.
      Thread.sleep(5);
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }
      if (!classEntry.javaClass.reached && !classEntry.javaClass.keptByUser) {
        String classname = classEntry.javaClass.getClassName();
        display = true;
        classes.remove(classname);
        if (JoGa.log) {
          JoGa.logfile.println("   remove class: " + classname);
        }
        UnusedCodeRemover.optimizer.updateLogPanel("   removed class: " + classname + "\n");
      }
      progress++;
      UnusedCodeRemover.optimizer.updateStatusBar(progress);
    }

    // display records whether anything was removed; when nothing was, "none" appears under the
    // header.
    if (!display) {
      if (JoGa.log) {
        JoGa.logfile.println("   none");
      }
      UnusedCodeRemover.optimizer.updateLogPanel("   none\n");
    }

  }
  
  /**
   * Shrinks each class's method array to the methods that are used or marked, keeping their order.
   * Dropped methods are only logged and left out of the entry; their bytecode is not touched here.
   */
  public static void removeMethods(JoGa optimizer, HashMap classes) throws InterruptedException {
    
    UnusedCodeRemover.optimizer = optimizer;

    // variables
    int j, k, m;
    ClassEntry classEntry;
    int count;
    boolean[] flag;
    MethodInfo[] array;
    
    // start message
    boolean display = false;
    if (JoGa.log) {
      JoGa.logfile.println();
      JoGa.logfile.println("REMOVING METHODS:");
      JoGa.logfile.println("=================");
    }
    UnusedCodeRemover.optimizer.updateLogPanel("\nREMOVED METHODS:\n");
    UnusedCodeRemover.optimizer.updateLogPanel("================\n");

    // find unused methods
    progress = 0;
    UnusedCodeRemover.optimizer.setStatusBarMax(classes.size());
    UnusedCodeRemover.optimizer.updateStatusBar(progress);
    UnusedCodeRemover.optimizer.updateStatusLabel("remove unused methods ...");
    Object[] list = classes.values().toArray();
    Arrays.sort(list);
    for (j = 0; j < list.length; j++) {
      classEntry = (ClassEntry) list[j];
      classEntry.javaClass.getClassName();
      Thread.sleep(5);
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }
      count = classEntry.methods.length;
      flag = new boolean[count];
      for (k = 0; k < count; k++) {
        flag[k] = true;
      }
      // The first loop flags dropped methods and counts survivors in ind, the second copies
      // survivors. Example: five methods where the second and fourth are unused and unmarked give
      // ind = 3 and a new array of methods 0, 2 and 4.
      int ind = 0;
      for (k = 0; k < count; k++) {
        if (!classEntry.methods[k].used) {
          if (!classEntry.methods[k].marked) {
            if (JoGa.log) {
              JoGa.logfile.println("   remove method: " + classEntry.methods[k].getFullSignature());
            }
            UnusedCodeRemover.optimizer.updateLogPanel("   removed methods: " + classEntry.methods[k].getFullSignature() + "\n");
            display = true;
            flag[k] = false;
          } else {
            ind++;
          }
        } else {
          ind++;
        }
      }
      // The array is sized to the kept count exactly; a class with no methods gets an empty array,
      // not null.
      array = new MethodInfo[ind];
      m = 0;
      for (k = 0; k < count; k++) {
        if (flag[k]) {
          array[m++] = classEntry.methods[k];
        }
      }
      classEntry.methods = array;
      progress++;
      UnusedCodeRemover.optimizer.updateStatusBar(progress);
    }
    
    if (!display) {
      if (JoGa.log) {
        JoGa.logfile.println("   none");
      }
      UnusedCodeRemover.optimizer.updateLogPanel("   none\n");
    }
    
  }

  /**
   * Replaces the body of each method flagged removed and not marked with a stub returning a
   * default value; unlike removeMethods, the method itself stays in the class.
   */
  public static void removeSuperfluousByteCode(JoGa optimizer, HashMap classes) throws InterruptedException {

    UnusedCodeRemover.optimizer = optimizer;

    int j;
    ClassEntry classEntry;
    int count;

    // start message
    boolean display = false;
    if (JoGa.log) {
      JoGa.logfile.println();
      JoGa.logfile.println("REMOVE SUPERFLUOUS BYTE CODE:");
      JoGa.logfile.println("=============================");
    }
    UnusedCodeRemover.optimizer.updateLogPanel("\n");
    UnusedCodeRemover.optimizer.updateLogPanel("REMOVED SUPERFLUOUS BYTE CODE:\n");
    UnusedCodeRemover.optimizer.updateLogPanel("==============================\n");

    // find superfluous byte code
    progress = 0;
    UnusedCodeRemover.optimizer.setStatusBarMax(classes.size());
    UnusedCodeRemover.optimizer.updateStatusBar(progress);
    UnusedCodeRemover.optimizer.updateStatusLabel("remove superfluous byte code ...");
    Object[] list = classes.values().toArray();
    Arrays.sort(list);
    for (j = 0; j < list.length; j++) {
      classEntry = (ClassEntry) list[j];
      count = classEntry.methods.length;
      Thread.sleep(5);
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }
      for (int k = 0; k < count; k++) {
        if (classEntry.methods[k].removed) {
          if (!classEntry.methods[k].marked) {
            if (JoGa.log) {
              JoGa.logfile.println("   remove byte code from method: " + classEntry.methods[k].getFullSignature());
            }
            UnusedCodeRemover.optimizer.updateLogPanel("   removed byte code from method: " + classEntry.methods[k].getFullSignature() + "\n");
            // The superclass name lets a stubbed constructor still call its parent's no-argument
            // constructor.
            stubMethodBody(classEntry.methods[k], classEntry.javaClass.getSuperclassName());
            display = true;
          }
        }
      }
      progress++;
      UnusedCodeRemover.optimizer.updateStatusBar(progress);
    }
    
    if (!display) {
      if (JoGa.log) {
        JoGa.logfile.println("   none");
      }
      UnusedCodeRemover.optimizer.updateLogPanel("   none\n");
    }

  }
  
  
  /**
   * Drops every field that is neither inlinable nor selected, then, in every method of every
   * class, replaces stores into those fields with pops that discard the stored value.
   */
  public static void removeFields(JoGa optimizer, HashMap classes) throws InterruptedException {
    
    UnusedCodeRemover.optimizer = optimizer;
    
    // variables
    int m;
    ClassEntry classEntry;
    String fldname;
    int count;
    boolean[] flag;
    FieldInfo[] array;
    // Keys are the field's className, a dot and its name; removeFieldStores builds the same form
    // from each field instruction, so both spellings of the class name must agree.
    HashMap removed = new HashMap();
    
    // start message
    boolean display = false;
    if (JoGa.log) {
      JoGa.logfile.println();
      JoGa.logfile.println("REMOVE FIELDS:");
      JoGa.logfile.println("==============");
    }

    UnusedCodeRemover.optimizer.updateLogPanel("\n");
    UnusedCodeRemover.optimizer.updateLogPanel("REMOVED FIELDS:\n");
    UnusedCodeRemover.optimizer.updateLogPanel("===============\n");

    // find unused fields
    progress = 0;
    // Twice the class count because the status bar advances once per class in each of the two
    // loops below.
    UnusedCodeRemover.optimizer.setStatusBarMax(2 * classes.size());
    UnusedCodeRemover.optimizer.updateStatusBar(progress);
    UnusedCodeRemover.optimizer.updateStatusLabel("remove fields ...");
    Object[] list = classes.values().toArray();
    Arrays.sort(list);
    for (int j = 0; j < list.length; j++) {
      classEntry = (ClassEntry) list[j];
      Thread.sleep(5);
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }
      count = classEntry.fields.length;
      flag = new boolean[count];
      for (int k = 0; k < count; k++) {
        flag[k] = true;
      }
      int ind = 0;
      for (int k = 0; k < count; k++) {
        // An inlinable field stays even when not selected; only a field with both flags false is
        // dropped and recorded.
        if (classEntry.fields[k].inlinable || classEntry.fields[k].selected) {
          ind++;
        } else {
          fldname = classEntry.fields[k].className + "." + classEntry.fields[k].getName();
          if (JoGa.log) {
            JoGa.logfile.println("   remove field: " + fldname);
          }
          UnusedCodeRemover.optimizer.updateLogPanel("   removed field: " + fldname + "\n");
          removed.put(fldname, fldname);
          display = true;
          flag[k] = false;
        }
      }
      array = new FieldInfo[ind];
      m = 0;
      for (int k = 0; k < count; k++) {
        if (flag[k])
          array[m++] = classEntry.fields[k];
      }
      classEntry.fields = array;
      progress++;
      UnusedCodeRemover.optimizer.updateStatusBar(progress);
    }

    if (!display) {
      if (JoGa.log) {
        JoGa.logfile.println("   none");
      }
      UnusedCodeRemover.optimizer.updateLogPanel("   none\n");
    }

    // remove not referenced field stores
    for (Iterator iterator = classes.values().iterator(); iterator.hasNext();) {
      classEntry = (ClassEntry) iterator.next();
      Thread.sleep(5);
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }
      int len = classEntry.methods.length;
      for (int j = 0; j < len; j++) {
        removeFieldStores(classEntry.methods[j], removed);
      }
      progress++;
      UnusedCodeRemover.optimizer.updateStatusBar(progress);
    }
    
    // clear hashmap
    removed.clear();

  }

  /**
   * Strips non-essential attributes from every class, field and method and clears line-number and
   * local-variable tables from method code. Unlike the other passes it logs each class it visits
   * and never prints "none".
   */
  public static void removeDebugInfo(JoGa optimizer, HashMap classes) throws InterruptedException {
    
    UnusedCodeRemover.optimizer = optimizer;

    // variables
    int j, k, m;
    ClassEntry classEntry;
    Attribute[] attribute;

    // start message
    if (JoGa.log) {
      JoGa.logfile.println();
      JoGa.logfile.println("REMOVE DEBUG INFOS:"); 
      JoGa.logfile.println("===================");
    }
    UnusedCodeRemover.optimizer.updateLogPanel("\n");
    UnusedCodeRemover.optimizer.updateLogPanel("REMOVED DEBUG INFOS:\n");
    UnusedCodeRemover.optimizer.updateLogPanel("====================\n");
    progress = 0;
    UnusedCodeRemover.optimizer.setStatusBarMax(classes.size());
    UnusedCodeRemover.optimizer.updateStatusBar(progress);
    UnusedCodeRemover.optimizer.updateStatusLabel(" remove debug infos ...");

    // remove debug infos
    Object[] list = classes.values().toArray();
    Arrays.sort(list);
    for (int i = 0; i < list.length; i++) {
      classEntry = (ClassEntry) list[i];
      Thread.sleep(5);
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }
      if (JoGa.log) {
        JoGa.logfile.println("   from class: " + classEntry.javaClass.getClassName());
      }
      UnusedCodeRemover.optimizer.updateLogPanel("   from class: " + classEntry.javaClass.getClassName() + "\n");
      // remove class attributes // sourcefile
      attribute = classEntry.javaClass.getAttributes();
      // Every class attribute is dropped, not only the source file, but for those the class
      // needs to run: bootstrap methods of dynamic call sites and the nest of private access.
      for (j = 0; j < attribute.length; j++) {
        if (!(attribute[j] instanceof BootstrapMethods || attribute[j] instanceof NestHost || attribute[j] instanceof NestMembers))
          classEntry.javaClass.removeAttribute(attribute[j]);
      }
      // remove field attributes, except constant values of static final fields
      for (j = 0; j < classEntry.fields.length; j++) {
        attribute = classEntry.fields[j].getAttributes();
        if (attribute != null) {
          for (k = 0; k < attribute.length; k++) {
            if (!(attribute[k] instanceof ConstantValue)) {
              classEntry.fields[j].removeAttribute(attribute[k]);
            } else if (!classEntry.fields[j].isStatic() || !classEntry.fields[j].isFinal()) {
              classEntry.fields[j].removeAttribute(attribute[k]);
            }
          }
        }
      }
      for (m = 0; m < classEntry.methods.length; m++) {
        // remove method attributes, except code and exceptions
        attribute = classEntry.methods[m].getAttributes();
        if (attribute != null) {
          for (k = 0; k < attribute.length; k++) {
            if (!(attribute[k] instanceof Code) && !(attribute[k] instanceof ExceptionTable))
              classEntry.methods[m].removeAttribute(attribute[k]);
          }
        }
        // remove method.code attributes // linenumbertable
        LineNumberGen[] lines = classEntry.methods[m].getLineNumbers();
        for (k = 0; k < lines.length; k++)
          classEntry.methods[m].removeLineNumber(lines[k]);
        // remove method.code attributes // localvariabletable
        LocalVariableGen[] local = classEntry.methods[m].getLocalVariables();
        for (k = 0; k < local.length; k++)
          classEntry.methods[m].removeLocalVariable(local[k]);
      }
      progress++;
      UnusedCodeRemover.optimizer.updateStatusBar(progress);
    }

  }

    
  /**
   * Replaces each PUTFIELD or PUTSTATIC whose class-and-field key is in fldNames with pops of the
   * operands it would have consumed, so the operand stack stays balanced. Methods with no
   * instruction list are left alone.
   */
  private static void removeFieldStores(MethodGen methGen, HashMap fldNames) {
    
    // variables 
    InstructionList iList;
    InstructionHandle[] handles;
    InstructionTargeter[] targeter;
    Instruction ins;
    FieldInstruction fIns;
    Type type;
    InstructionHandle[] targets;
    
    if ((iList = methGen.getInstructionList()) != null) {
      // The handle array is taken once, before any edits, so the pops appended below are never
      // visited by this loop.
      handles = iList.getInstructionHandles();
      for(int i = 0; i < handles.length; i++) {
        ins = handles[i].getInstruction();
        if ((ins instanceof FieldInstruction)) {
          fIns = (FieldInstruction) ins;
          if ((fIns instanceof PUTFIELD) || (fIns instanceof PUTSTATIC)) {
            if (fldNames.containsKey(fIns.getClassName(methGen.getConstantPool()) + "." + fIns.getFieldName(methGen.getConstantPool()))) {
              // Both pops are appended directly after the store, so the second append lands ahead
              // of the first: for PUTFIELD the value is popped before the object reference beneath
              // it. Example: this.total = 5L on a dropped long field becomes aload_0, ldc2_w,
              // pop2, pop.
              try {
                // remove 
                if (fIns instanceof PUTFIELD)
                  iList.append(handles[i], new POP());
                // Doubles and longs get POP2 for the value, all others one POP. The choice must
                // match the stack slots the value occupies.
                if (((type = fIns.getFieldType(methGen.getConstantPool())).getType() == Const.T_DOUBLE) || (type.getType() == Const.T_LONG))
                  iList.append(handles[i], new POP2());
                else
                  iList.append(handles[i], new POP());
                // update targeter
                if (handles[i].hasTargeters()) {
                  // Branches and handler ranges that pointed at the store now point at the value
                  // pop, which takes its place.
                  targeter = handles[i].getTargeters();
                  for (int k = 0; k < targeter.length; k++) {
                    targeter[k].updateTarget(handles[i], handles[i].getNext());
                  }
                }
                // With every targeter moved first, the delete normally loses none; any it still
                // reports are moved the same way in the handler.
                iList.delete(handles[i]);
              } catch (TargetLostException e) {
                targets = e.getTargets();
                for (int j = 0; j < targets.length; j++) {
                  targeter = targets[j].getTargeters();
                  for (int k = 0; k < targeter.length; k++) {
                    targeter[k].updateTarget(targets[j], handles[i].getNext());
                  }
                }
              }
            }
          }
        }
      }
    }

  }

  /**
   * Empties a method's code and inserts a minimal body: a constructor first calls its superclass's
   * no-argument constructor, then the method returns the default of its return type. Exception
   * handlers, line numbers and local variables are removed whether or not there was code.
   */
  private static void stubMethodBody(MethodGen methGen, String superclassname) {

    // variables 
    ConstantPoolGen constPool = methGen.getConstantPool();
    InstructionList iList;
    InstructionHandle[] handles;
    InstructionTargeter[] targeter;
    Type type;
    InstructionHandle[] targets;
    CodeExceptionGen[] exceptionHandlers;
    LineNumberGen[] lineNumbers;
    LocalVariableGen[] localVariables;
    

    if ((iList = methGen.getInstructionList()) != null) {
      
      // get instruction handles
      handles = iList.getInstructionHandles();
      

      // delete code
      for(int i = 0; i < handles.length; i++) {
        // Each delete still takes place; the exception lists deleted handles that were targeted,
        // and their targeters move to the following handle, which a later turn of the loop deletes
        // in turn.
        try {
          // remove 
          iList.delete(handles[i]);
        } catch (TargetLostException e) {
          targets = e.getTargets();
          for (int j = 0; j < targets.length; j++) {
            targeter = targets[j].getTargeters();
            // The last instruction has no next one; its targeters are cleared below.
            for (int k = 0; k < targeter.length && handles[i].getNext() != null; k++) {
              targeter[k].updateTarget(targets[j], handles[i].getNext());
            }
          }
        }
      }
      
      // insert "default value" or "super( )"
      if (methGen.getName().equals("<init>")) {
        iList.append(InstructionConstants.THIS);
        iList.append(new INVOKESPECIAL(constPool.addMethodref(superclassname, "<init>", "()V")));
      }
      // BasicType covers the primitives and void; any other return type is a reference or array
      // and the stub returns null.
      if ((type = methGen.getReturnType()) instanceof BasicType) {
        BasicType basicType = (BasicType) type;
        if (basicType.equals(Type.DOUBLE)) {
          iList.append(new PUSH(constPool, 0.0d));
          iList.append(new DRETURN());
        } else if (basicType.equals(Type.FLOAT)) {
          iList.append(new PUSH(constPool, 0.0f));
          iList.append(new FRETURN());
        } else if (basicType.equals(Type.LONG)) {
          iList.append(new PUSH(constPool, 0l));
          iList.append(new LRETURN());
        } else if (basicType.equals(Type.VOID)) {
          iList.append(new RETURN());
        } else {
          iList.append(new PUSH(constPool, 0));
          iList.append(new IRETURN());
        }
      } else {
        iList.append(new ACONST_NULL());
        iList.append(new ARETURN());
      }
      
    }
    
    // clear method  
    exceptionHandlers = methGen.getExceptionHandlers();
    for (int i = 0; i < exceptionHandlers.length; i++)
      methGen.removeExceptionHandler(exceptionHandlers[i]);
    
    lineNumbers = methGen.getLineNumbers();
    for (int i = 0; i < lineNumbers.length; i++)
      methGen.removeLineNumber(lineNumbers[i]);

    localVariables = methGen.getLocalVariables();
    for (int i = 0; i < localVariables.length; i++)
      methGen.removeLocalVariable(localVariables[i]);
    
  }

}
