package jopt;

import org.apache.bcel.generic.InstructionHandle;

//This class represents an area of a method, i.e. a number of lines of
//the source code.
class Area {
    /**
     * Source line range of the area, paired with the handles of its first and last instruction.
     */
    int firstLine, lastLine;
    InstructionHandle firstHandle, lastHandle;
}
