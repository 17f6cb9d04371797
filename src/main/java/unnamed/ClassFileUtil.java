package unnamed;

import java.io.PrintStream;
import java.util.BitSet;

import org.apache.bcel.generic.CodeExceptionGen;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.Type;

/**
 * Printing helpers for code, bit sets and errors.
 */
public class ClassFileUtil {

	public static void showError(String message) {
		System.err.println("ERROR: " + message);
		if (JoGa.log && JoGa.logfile != null)
			JoGa.logfile.println("ERROR: " + message);
	}

	/**
	 * Prints the title, one line per instruction with its note (notes[i] belongs to the i-th
	 * instruction) and the exception handlers. With positions the byte offsets are printed too.
	 */
	public static void printCode(PrintStream out, String title, InstructionList il, CodeExceptionGen[] handlers, String[] notes, boolean positions) {
		out.println("--- " + title + " ---");
		if (il == null) {
			out.println("   (no code)");
			return;
		}
		if (positions)
			il.setPositions();
		int i = 0;
		for (InstructionHandle ih = il.getStart(); ih != null; ih = ih.getNext(), i++) {
			String line = "   " + i + ": " + (positions ? ih.toString() : ih.getInstruction().toString());
			if (notes != null && i < notes.length && notes[i] != null)
				line += "   " + notes[i];
			out.println(line);
		}
		if (handlers != null)
			for (int h = 0; h < handlers.length; h++)
				out.println("   handler: " + handlers[h]);
		out.println();
	}

	/** the first n bits as a list of ones and zeros in parentheses */
	public static String bitSetToString(BitSet set, int n) {
		StringBuffer result = new StringBuffer("(");
		for (int i = 0; i < n; i++)
			result.append(i == 0 ? "" : ",").append(set.get(i) ? "1" : "0");
		return result.append(")").toString();
	}

	/**
	 * Gives the local variable a new type. Instructions keep their targeters in hash sets and a
	 * local's hash is its name and type, so it leaves its instructions while the type changes.
	 */
	public static void setType(LocalVariableGen local, Type type) {
		InstructionHandle start = local.getStart(), end = local.getEnd();
		local.setStart(null);
		local.setEnd(null);
		local.setType(type);
		local.setStart(start);
		local.setEnd(end);
	}
}
