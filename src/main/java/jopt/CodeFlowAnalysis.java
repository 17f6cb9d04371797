package jopt;

import org.apache.bcel.classfile.CodeException;
import org.apache.bcel.generic.CodeExceptionGen;
import org.apache.bcel.generic.InstructionList;

import java.util.BitSet;

import jopt.analysis.ConstantFoldingPropagationElement;
import jopt.analysis.ConstantFoldingPropagationJVMAbstraction;
import jopt.analysis.JVMAbstractionSolver;
import jopt.analysis.LiveVariablesJVMAbstraction;
import jopt.analysis.domains.BitVectorElement;
import jopt.analysis.domains.Element;

import unnamed.ClassFileUtil;
import unnamed.ExtendedConstantPool;
import unnamed.MethodInfo;

//auxiliary class that packages the data flow analyses on methods
class CodeFlowAnalysis {
    //analysis: live intervals of local variables
    public static BitSet[] liveVariableSets(MethodInfo methodInfo,
	    ExtendedConstantPool constantPool) {
        //get instruction list
        InstructionList instructions=methodInfo.getInstructionList();
        // A method with no instruction list yields null rather than an empty result.
        if(instructions==null)
            return null;
        // Byte offsets must be current so that instruction positions and the exception table's PCs
        // describe the same code.
        instructions.setPositions();

        //get exception table
        CodeExceptionGen[] exceptionTableGen=
            methodInfo.getExceptionHandlers();
        // The solver takes class-file CodeException entries, so each generator entry is converted
        // against the constant pool.
        CodeException[] exceptionTable=
            new CodeException[exceptionTableGen.length];
        for(int i=0;i<exceptionTable.length;i++)
            exceptionTable[i]=exceptionTableGen[i].getCodeException
                (constantPool);

        //do live variable analysis and return the bit sets
        JVMAbstractionSolver solver=new JVMAbstractionSolver
            (new LiveVariablesJVMAbstraction
                 (methodInfo.getMaxLocals()),
             methodInfo.getMethodName(),
             instructions,
             exceptionTable);
        // Any solver failure is only reported through showError and turns into a null result, so
        // callers must check for null.
        try {
            Element[] solution=solver.getSolution();
            BitSet[] solutionSets=new BitSet[solution.length];
            for(int i=0;i<solution.length;i++)
                solutionSets[i]=((BitVectorElement)solution[i]).
                    getBitSet();
            return solutionSets;
        }
        catch(Exception x) {
            ClassFileUtil.showError(
                    "exception: "+x);
        }
        return null;
    }

    //analysis: constant folding and propagation
    public static ConstantFoldingPropagationElement[]
            constantFoldingSolution(MethodInfo methodInfo,
	    ExtendedConstantPool constantPool) {
        //get instruction list
        InstructionList instructions=methodInfo.getInstructionList();
        if(instructions==null)
            return null;
        // Offsets are refreshed for the same reason as in liveVariableSets, and max stack because
        // earlier passes changed the code.
        instructions.setPositions();
        methodInfo.setMaxStack();

        //get exception table
        CodeExceptionGen[] exceptionTableGen=
            methodInfo.getExceptionHandlers();
        CodeException[] exceptionTable=
            new CodeException[exceptionTableGen.length];
        for(int i=0;i<exceptionTable.length;i++)
            exceptionTable[i]=exceptionTableGen[i].getCodeException
                (constantPool);

        //do constant folding and propagation on the stack
        JVMAbstractionSolver solver=
            new JVMAbstractionSolver
                (new ConstantFoldingPropagationJVMAbstraction
                 (methodInfo.getMaxLocals(),
                  methodInfo.getMaxStack(),
                constantPool),
             methodInfo.getMethodName(),
             instructions,
             exceptionTable);
        // Same contract as liveVariableSets: a failure is reported and null is returned.
        try {
            Element[] solution=solver.getSolution();
            ConstantFoldingPropagationElement[] solutionSets=
                new ConstantFoldingPropagationElement[solution.length];
            for(int i=0;i<solution.length;i++) {
                // An instruction no path reaches has no frame to fold with.
                if(!(solution[i] instanceof ConstantFoldingPropagationElement))
                    return null;
                solutionSets[i]=(ConstantFoldingPropagationElement)
                    solution[i];
            }
            return solutionSets;
        }
        catch(Exception x) {
            ClassFileUtil.showError(
                    "exception: "+x);
        }
        return null;
    }
}
