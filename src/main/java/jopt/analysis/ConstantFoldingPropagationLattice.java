package jopt.analysis;

import java.util.Enumeration;

import jopt.analysis.domains.CompleteLattice;
import jopt.analysis.domains.Element;

//a lattice for constant folding and constant propagation
//
//top:
//  dummy object called "top"
//bottom:
//  vector of local variables (each containing ? for "unknown")
//  and an empty stack
//elements:
//  pair (locals,stack) where locals is a vector of local variables
//  and stack is the operand stack of a stack frame
//order:
//  componentwise on stack frame entries,
//  element<=top
//operations:
//  join is always top
//  meet is component-wise, where Object.equals() is used
//  as a test for equality
public class ConstantFoldingPropagationLattice
		implements CompleteLattice {
    protected int maxLocals;
    protected int maxStack;

    //used objects
    public static final Object UNKNOWNCOMPONENT=new UnknownComponent();
    public static final Object NONNULLCOMPONENT=new NonNullComponent();
    public static final Object NONCONSTANTCOMPONENT=
        new NonConstantComponent();

    //the top of the lattice
    protected Element top=new TopElement();

    public ConstantFoldingPropagationLattice(int maxLocals,
	    int maxStack) {
        this.maxLocals=maxLocals;
        this.maxStack=maxStack;
    }

    /**
     * The domain is not finite in practice, so there is no enumeration and size reports -1.
     */
    public Enumeration elements() {
        //the elements are not enumerated
        return null;
    }

    public long size() {
        //size is unknown
        return -1;
    }

    public Element top() {
        return top;
    }

    public Element bottom() {
        return new ConstantFoldingPropagationElement(maxLocals,
            maxStack);
    }

    /**
     * A stack deeper than maxStack+1 throws an Error instead of returning false; one slot beyond
     * maxStack is tolerated.
     */
    public boolean isElement(Element e) {
        if(e instanceof ConstantFoldingPropagationElement)
            if(((ConstantFoldingPropagationElement)e).getStack().size()>1+
                    maxStack)
                throw
                        new Error(e+" has stack size>1+"+
                                        maxStack);
        // top is recognized by identity; null is not an element.
        return (e==top || e instanceof ConstantFoldingPropagationElement);
    }

    /**
     * top never equals anything here, not even itself, because it is not a
     * ConstantFoldingPropagationElement.
     */
    public boolean equals(Element a,Element b) {
        if(a==null || !(a instanceof ConstantFoldingPropagationElement))
            return false;
        if(b==null || !(b instanceof ConstantFoldingPropagationElement))
            return false;
        ConstantFoldingPropagationElement p=
            (ConstantFoldingPropagationElement)a;
        ConstantFoldingPropagationElement q=
            (ConstantFoldingPropagationElement)b;

        //componentwise, compared by their string forms
        if(p.locals.toString().equals(q.locals.toString()) && 
                p.stack.toString().equals(q.stack.toString()))
            return true;
        return false;
    }
    
    /**
     * Join is trivial: any pair of elements joins to top.
     */
    public Element join(Element a,Element b) {
        return top;
    }

    /**
     * Equal values survive, the unknown marker absorbs any difference, two distinct values give
     * non-constant. Example: meet(3,3)=3, meet(3,?)=?, meet(3,2)=!, and meet(?,!)=?.
     */
    public Object meetComponent(Object c,Object d) {
        if((c==d) || (c!=null && c.equals(d)))
            return c;
        if(c==UNKNOWNCOMPONENT || d==UNKNOWNCOMPONENT)
            return UNKNOWNCOMPONENT;
        return NONCONSTANTCOMPONENT;
    }

    /**
     * Non-elements give null; top is the identity element of meet.
     */
    public Element meet(Element a,Element b) {
        if(!isElement(a) || !isElement(b))
            return null;
        if(a==top)
            return b;
        if(b==top)
            return a;
        ConstantFoldingPropagationElement p=
            (ConstantFoldingPropagationElement)a;
        ConstantFoldingPropagationElement q=
            (ConstantFoldingPropagationElement)b;

        //component-wise meet,
        //but if stack sizes don't match,
        //the stack is cut to the smaller size
        ConstantFoldingPropagationElement r=null;
        // Working on a clone leaves both arguments unchanged; because the class implements
        // Cloneable, this clone does not throw.
        try {
            r=(ConstantFoldingPropagationElement)p.clone();
        }
        catch(CloneNotSupportedException x) {}

        // q must have at least as many locals as p, otherwise elementAt throws.
        for(int i=0;i<r.locals.size();i++)
            r.locals.setElementAt(
                meetComponent(r.locals.elementAt(i),
                q.locals.elementAt(i)),
            i);
        // Stacks are aligned from the bottom: with depths 4 and 2, only the two bottom entries are
        // met and the deeper stack's top two are dropped.
        if(r.stack.size()>q.stack.size())
            r.stack.setSize(q.stack.size());
        for(int i=0;i<r.stack.size();i++)
            r.stack.setElementAt(
                meetComponent(r.stack.elementAt(i),
                q.stack.elementAt(i)),
            i);
        return r;
    }

    public boolean le(Element a,Element b) {
        //a<=b <=> a=a meet b (==greatest lower bound), equal as this lattice compares elements
        if(b==top || equals(a,meet(a,b)))
            return true;
        return false;
    }

    public boolean lt(Element a,Element b) {
        if(le(a,b) && !equals(a,b))
            return true;
        return false;
    }

    public static void main(String[] args) {
        try {
            //very simple test bed for this lattice
            ConstantFoldingPropagationLattice lattice=
                new ConstantFoldingPropagationLattice(4,4);
            ConstantFoldingPropagationElement p=
                new ConstantFoldingPropagationElement(4,4);
            p.stack.push(new Integer(3));
            p.stack.push(new Integer(2));
            p.stack.push(new Integer(1));
            p.stack.push(UNKNOWNCOMPONENT);
            p.locals.setElementAt(new Integer(3),1);
            p.locals.setElementAt(new Integer(2),2);
            System.err.println(p+" "+lattice.equals(p,p));
            ConstantFoldingPropagationElement q=
                new ConstantFoldingPropagationElement(4,4);
            q.stack.push(UNKNOWNCOMPONENT);
            q.stack.push(new Integer(3));
            q.stack.push(new Integer(1));
            q.stack.push(NONCONSTANTCOMPONENT);
            q.locals.setElementAt(new Integer(2),0);
            q.locals.setElementAt(new Integer(2),1);
            q.locals.setElementAt(new Integer(2),2);
            System.err.println(q+" "+lattice.equals(p,q));
            // Expected output: ([?, !, 2, ?],[?, !, 1, ?]).
            System.err.println(lattice.meet(p,q));
        }
        catch(Exception x) {
            x.printStackTrace(System.err);
        }
    }
}
