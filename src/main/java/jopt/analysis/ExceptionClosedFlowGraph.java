package jopt.analysis;

import org.apache.bcel.classfile.CodeException;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ExceptionThrower;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;

import java.util.Enumeration;

//flow graph that additionally has edges from instructions that may
//throw to the exception handlers covering them
public class ExceptionClosedFlowGraph extends FlowGraph {
    //no-arg constructor
    public ExceptionClosedFlowGraph() {
    }

    //constructor
    public ExceptionClosedFlowGraph(String methodName,
	    InstructionList instructions,
	    CodeException[] exceptionTable)
	    throws Exception {
        this();
	setLabel(methodName);

        // Indexing nodes like positions assumes makeFlowGraph creates one node per instruction in
        // list order.
        Graph.Node[] nodes=makeFlowGraph(instructions,
                exceptionTable);
        int[] positions=instructions.getInstructionPositions();
        for(int i=0;i<exceptionTable.length;i++) {
            //find the exception handler
            int j;
            // Linear search for the instruction starting at the handler PC; a handler PC that is
            // not an instruction start throws.
            for(j=0;j<positions.length;j++)
                if(positions[j] == exceptionTable[i].getHandlerPC())
                    break;
            if(j>=positions.length)
                throw
                    new Exception("no node for exception handler with "+
                                  "PC "+exceptionTable[i].getHandlerPC());
            Graph.Node handler=nodes[j];

            //find all nodes that may have thrown the corresponding
            //exception
            j=0;
            // j advances with the enumeration so it indexes both positions and nodes. The covered
            // range is start inclusive, end exclusive, and only ExceptionThrower instructions get
            // an edge, labelled "ex" plus the table index.
            for(Enumeration e=java.util.Collections.enumeration(java.util.Arrays.asList(instructions.getInstructionHandles()));
                e.hasMoreElements();j++)
                if(((InstructionHandle)e.nextElement()).getInstruction()
                        instanceof ExceptionThrower &&
                        positions[j]>=exceptionTable[i].getStartPC() &&
                        positions[j]<exceptionTable[i].getEndPC())
		    //add an edge from this node to the handler
                    nodes[j].new Edge(handler,"ex"+i);
        }
    }

    //constructor
    public ExceptionClosedFlowGraph(Method method) throws Exception {
        // The instruction list is rebuilt from the method's raw bytecode, so positions refer to
        // that code's offsets.
        this(method.getName(),
            new InstructionList(method.getCode().getCode()),
            method.getCode().getExceptionTable());
    }
}
