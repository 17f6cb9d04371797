package jopt.analysis;

import java.util.Stack;
import java.util.Vector;

import jopt.analysis.domains.Element;

/**
 * Abstract stack frame: one entry per local slot plus an operand stack, each entry a constant or
 * one of the lattice's marker objects.
 */
public class ConstantFoldingPropagationElement 
		implements Element, Cloneable {
    protected Vector locals=null;
    protected Stack stack=null;

    public ConstantFoldingPropagationElement
            (int maxLocals,int maxStack) {
        // maxStack only sizes nothing here; the stack starts empty and is not bounded by this
        // class.
        locals=new Vector(maxLocals);
        for(int i=0;i<maxLocals;i++)
            locals.addElement(ConstantFoldingPropagationLattice.
                UNKNOWNCOMPONENT);
        stack=new Stack();
    }
    
    public Vector getLocals() {
        return locals;
    }

    public Stack getStack() {
        return stack;
    }

    public Object clone() throws CloneNotSupportedException {
        ConstantFoldingPropagationElement result=
            (ConstantFoldingPropagationElement)super.clone();
        // Both containers are copied so that meet can overwrite entries of the clone without
        // touching the original; the entries themselves are shared.
        result.locals=(Vector)locals.clone();
        result.stack=(Stack)stack.clone();
        return result;
    }

    public String toString() {
        return "("+locals.toString()+","+stack.toString()+")";
    }

    public static void main(String[] args) {
        try {
            ConstantFoldingPropagationElement e=
                new ConstantFoldingPropagationElement(3,4);
            e.stack.push(new Integer(3));
            System.err.println(e);
            ConstantFoldingPropagationElement f=
                (ConstantFoldingPropagationElement)e.clone();
            System.err.println(f);
        }
        catch(Exception x) {
            System.err.println(x);
        }
    }
}
