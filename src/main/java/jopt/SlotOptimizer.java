package jopt;

import org.apache.bcel.classfile.LocalVariable;
import org.apache.bcel.classfile.LocalVariableTypeTable;
import org.apache.bcel.generic.CodeExceptionGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.IINC;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.JsrInstruction;
import org.apache.bcel.generic.LoadInstruction;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.LocalVariableInstruction;
import org.apache.bcel.generic.RET;
import org.apache.bcel.generic.StoreInstruction;
import org.apache.bcel.generic.Type;

import java.util.BitSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import unnamed.ExtendedConstantPool;
import unnamed.JoGa;
import unnamed.MethodInfo;

/**
 * Slot order and slot width optimization of a method's local variables.
 *
 * Both passes work on blocks: a block is a run of slots that is always moved as a whole, because a
 * long or double joins its slot to the next one (and javac gives a slot to locals of different
 * types and widths in different scopes). The block's width is its number of slots, accessCount the
 * number of instructions that name one of its slots. Blocks with a slot of `this` or a parameter
 * are not movable and keep their place. Each pass chooses a new first slot for every movable block
 * and then renames the slots of the loads, stores, IINCs and RETs and of the local variable table.
 */
class SlotOptimizer {

   /**
    * Slot order: the movable blocks, most used first, get the lowest slots that are free.
    */
   static void optimizeSlots(MethodInfo method, ExtendedConstantPool pool) {
      Block[] slots = blocksOf(method, pool);
      if (slots == null) return;
      renameSlots(method, pool, place(slots, false));
   }

   /**
    * Slot width: blocks whose areas never overlap may share slots. An area is a run of instruction
    * positions (firstLine to lastLine, in list order) where a slot of the block is taken: live after
    * the instruction, named by it (a store of a value that is never read still overwrites its
    * slot), or live at the entry of a handler whose range holds the instruction.
    */
   static void compressSlots(MethodInfo method, ExtendedConstantPool pool) {
      InstructionList il = method.getInstructionList();
      Block[] slots = blocksOf(method, pool);
      BitSet[] live;
      BitSet[] positions;
      InstructionHandle[] handles;
      CodeExceptionGen[] handlers = method.getExceptionHandlers();
      Hashtable index = new Hashtable();
      
      if (slots == null) return;
      // The liveness analysis does not follow subroutines well enough to share their slots.
      for (InstructionHandle ih = il.getStart(); ih != null; ih = ih.getNext())
         if (ih.getInstruction() instanceof JsrInstruction) return;
      // The live set of position pos is the one after instruction pos (the backward analysis
      // gives each instruction its value at its entry in analysis direction).
      live = CodeFlowAnalysis.liveVariableSets(method, pool);
      handles = il.getInstructionHandles();
      if (live == null || live.length != handles.length) return;
      positions = new BitSet[slots.length];
      for (int s = 0; s < slots.length; ++s) positions[s] = new BitSet();
      for (int pos = 0; pos < handles.length; ++pos) {
         for (int s = live[pos].nextSetBit(0); s >= 0 && s < slots.length; s = live[pos].nextSetBit(s + 1))
            positions[s].set(pos);
         int slot = slotOf(handles[pos].getInstruction());
         if (slot >= 0)
            for (int k = 0; k < widthOf(handles[pos].getInstruction(), pool); ++k) positions[slot + k].set(pos);
         index.put(handles[pos], new Integer(pos));
      }
      // The verifier matches the frame of every instruction of a protected range against the
      // handler's, not only of those that may throw: what is live at the handler's entry takes its
      // slots all over the range, so no store in it, even one after the last throw, may share them.
      for (int h = 0; h < handlers.length; ++h) {
         int pos = ((Integer)index.get(handlers[h].getHandlerPC())).intValue();
         int last = ((Integer)index.get(handlers[h].getEndPC())).intValue();
         BitSet entry = (BitSet)live[pos].clone();
         Instruction i = handles[pos].getInstruction();
         if (i instanceof StoreInstruction) entry.clear(slotOf(i));
         else if (slotOf(i) >= 0) entry.set(slotOf(i));
         for (int s = entry.nextSetBit(0); s >= 0 && s < slots.length; s = entry.nextSetBit(s + 1))
            positions[s].set(((Integer)index.get(handlers[h].getStartPC())).intValue(), last + 1);
      }
      // The areas of a block are the runs of positions where any of its slots is taken.
      for (int s = 0; s < slots.length; ++s) {
         if (slots[s] == null) continue;
         BitSet taken = new BitSet();
         for (int k = s; k < slots.length && slots[k] == slots[s]; ++k) taken.or(positions[k]);
         for (int first = taken.nextSetBit(0); first >= 0; first = taken.nextSetBit(first)) {
            Area area = new Area();
            area.firstLine = first;
            area.lastLine = taken.nextClearBit(first) - 1;
            area.firstHandle = handles[area.firstLine];
            area.lastHandle = handles[area.lastLine];
            slots[s].areas.add(area);
            if (JoGa.log) JoGa.logfile.println("*** slot " + s + " taken from " + area.firstHandle + " to " + area.lastHandle);
            first = area.lastLine + 1;
         }
         s += slots[s].width - 1;
      }
      renameSlots(method, pool, place(slots, true));
   }

   /**
    * Returns, for each slot below max locals, the block it belongs to, or null when no instruction
    * names it and it holds no parameter. Null for a method without code.
    */
   private static Block[] blocksOf(MethodInfo method, ConstantPoolGen pool) {
      InstructionList il = method.getInstructionList();
      int argSize = argumentSize(method);
      int n = Math.max(method.getMaxLocals(), argSize);
      int[] count;
      boolean[] used, joined;
      Block[] slots;
      
      if (il == null) return null;
      for (InstructionHandle ih = il.getStart(); ih != null; ih = ih.getNext()) {
         Instruction i = ih.getInstruction();
         if (slotOf(i) >= 0) n = Math.max(n, slotOf(i) + widthOf(i, pool));
      }
      count = new int[n];
      used = new boolean[n];
      // joined[s]: slots s and s+1 hold one long or double somewhere, so they stay together.
      joined = new boolean[n];
      for (int s = 0; s < argSize; ++s) used[s] = true;
      for (InstructionHandle ih = il.getStart(); ih != null; ih = ih.getNext()) {
         Instruction i = ih.getInstruction();
         int slot = slotOf(i);
         if (slot < 0) continue;
         count[slot]++;
         used[slot] = true;
         if (widthOf(i, pool) == 2) {
            used[slot + 1] = true;
            joined[slot] = true;
         }
      }
      slots = new Block[n];
      for (int s = 0; s < n; ++s) {
         if (!used[s]) continue;
         if (s > 0 && joined[s - 1]) slots[s] = slots[s - 1];
         else {
            slots[s] = new Block();
            slots[s].movable = s >= argSize;
            slots[s].areas = new LinkedList();
         }
         slots[s].width++;
         slots[s].accessCount += count[s];
      }
      return slots;
   }

   /**
    * Chooses the new first slot of each block and returns the new slot of each old one (-1 for an
    * unused slot). Blocks that are not movable stay. The movable ones, most used first and else in
    * their old order, each take the lowest slots where no block is yet placed, or with shared set,
    * no block whose areas overlap theirs.
    */
   private static int[] place(Block[] slots, boolean shared) {
      int[] map = new int[slots.length];
      Vector[] placed = new Vector[2 * slots.length + 2];
      Vector order = new Vector();
      
      for (int s = 0; s < placed.length; ++s) placed[s] = new Vector();
      for (int s = 0; s < slots.length; ++s) {
         map[s] = -1;
         if (slots[s] == null || (s > 0 && slots[s - 1] == slots[s])) continue;
         if (!slots[s].movable) {
            for (int k = 0; k < slots[s].width; ++k) {
               placed[s + k].addElement(slots[s]);
               map[s + k] = s + k;
            }
            continue;
         }
         // Insertion after all blocks used as often keeps the old order among equals.
         int at = order.size();
         while (at > 0 && slots[((Integer)order.elementAt(at - 1)).intValue()].accessCount < slots[s].accessCount) at--;
         order.insertElementAt(new Integer(s), at);
      }
      for (Iterator it = order.iterator(); it.hasNext();) {
         int old = ((Integer)it.next()).intValue();
         Block block = slots[old];
         int base = 0;
         while (!fits(placed, base, block, shared)) base++;
         for (int k = 0; k < block.width; ++k) {
            placed[base + k].addElement(block);
            map[old + k] = base + k;
         }
      }
      return map;
   }

   private static boolean fits(Vector[] placed, int base, Block block, boolean shared) {
      for (int k = 0; k < block.width; ++k) {
         for (Iterator it = placed[base + k].iterator(); it.hasNext();) {
            Block other = (Block)it.next();
            if (!shared || !other.movable || overlap(other, block)) return false;
         }
      }
      return true;
   }

   // Both area lists are in position order.
   private static boolean overlap(Block a, Block b) {
      Iterator ia = a.areas.iterator(), ib = b.areas.iterator();
      Area x = ia.hasNext() ? (Area)ia.next() : null;
      Area y = ib.hasNext() ? (Area)ib.next() : null;
      while (x != null && y != null) {
         if (x.firstLine <= y.lastLine && y.firstLine <= x.lastLine) return true;
         if (x.lastLine < y.lastLine) x = ia.hasNext() ? (Area)ia.next() : null;
         else y = ib.hasNext() ? (Area)ib.next() : null;
      }
      return false;
   }

   /**
    * Gives every slot-naming instruction and local variable table entry its new slot and sets max
    * locals anew. Entries of the table whose slot no instruction names any more are dropped, as they
    * would keep max locals up.
    */
   private static void renameSlots(MethodInfo method, ConstantPoolGen pool, int[] map) {
      InstructionList il = method.getInstructionList();
      LocalVariableGen[] vars = method.getLocalVariables();
      
      for (InstructionHandle ih = il.getStart(); ih != null; ih = ih.getNext()) {
         Instruction i = ih.getInstruction();
         int slot = slotOf(i);
         if (slot < 0 || map[slot] == slot) continue;
         if (JoGa.log) JoGa.logfile.println("*** moving local variable from slot " + slot + " to slot " + map[slot] + ": " + ih);
         // A new instruction each time: the short forms (ILOAD_0 ...) may be shared objects.
         if (i instanceof IINC) ih.setInstruction(new IINC(map[slot], ((IINC)i).getIncrement()));
         else if (i instanceof RET) ih.setInstruction(new RET(map[slot]));
         else if (i instanceof LoadInstruction) ih.setInstruction(InstructionFactory.createLoad(((LocalVariableInstruction)i).getType(pool), map[slot]));
         else ih.setInstruction(InstructionFactory.createStore(((LocalVariableInstruction)i).getType(pool), map[slot]));
      }
      for (int v = 0; v < vars.length; ++v) {
         int slot = vars[v].getIndex();
         if (slot < map.length && map[slot] >= 0) vars[v].setIndex(map[slot]);
         else {
            method.removeLocalVariable(vars[v]);
            dropTypeEntry(method, vars[v]);
         }
      }
      method.setMaxLocals();
   }

   // BCEL moves each entry of the local variable type table along with the table entry of the same
   // name and original slot; one left without it would no longer match the table and is dropped.
   private static void dropTypeEntry(MethodInfo method, LocalVariableGen var) {
      LocalVariableTypeTable table = method.getLocalVariableTypeTable();
      LocalVariable[] entries;
      Vector kept = new Vector();
      
      if (table == null) return;
      entries = table.getLocalVariableTypeTable();
      for (int e = 0; e < entries.length; ++e)
         if (entries[e].getIndex() != var.getOrigIndex() || !entries[e].getName().equals(var.getName())) kept.addElement(entries[e]);
      table.setLocalVariableTable((LocalVariable[])kept.toArray(new LocalVariable[kept.size()]));
      // The attribute keeps its length in bytes: the count and 10 per entry.
      table.setLength(2 + 10 * kept.size());
   }

   // Slot named by a load, store, IINC or RET, else -1.
   private static int slotOf(Instruction i) {
      if (i instanceof LocalVariableInstruction) return ((LocalVariableInstruction)i).getIndex();
      if (i instanceof RET) return ((RET)i).getIndex();
      return -1;
   }

   // Number of slots the instruction's value takes: 2 for long and double.
   private static int widthOf(Instruction i, ConstantPoolGen pool) {
      if (i instanceof LocalVariableInstruction) return ((LocalVariableInstruction)i).getType(pool).getSize();
      return 1;
   }

   // Slots of `this` and the parameters.
   private static int argumentSize(MethodInfo method) {
      Type[] args = method.getArgumentTypes();
      int size = method.isStatic() ? 0 : 1;
      for (int a = 0; a < args.length; ++a) size += args[a].getSize();
      return size;
   }
}
