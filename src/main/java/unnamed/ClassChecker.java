/*
 * Walks every class entry in a map keyed by dotted class name and, for classes flagged unresolved,
 * rewrites field and method references in their constant pools. Each rewritten reference points at
 * the nearest loaded class, starting from the referenced one and climbing superclasses, that
 * declares a member with the same name and descriptor. checkClasses parks the map in a static
 * field that resolveOwnerClass reads, so resolution only works while checkClasses is running. A
 * progress bar advances once per entry, and a short sleep per entry lets an interrupt end the
 * walk.
 */
package unnamed;

import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantCP;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantDynamic;
import org.apache.bcel.classfile.ConstantInvokeDynamic;
import org.apache.bcel.classfile.ConstantNameAndType;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.generic.ConstantPoolGen;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ClassChecker
{
	/**
	 * Shared with resolveOwnerClass; set at the start of checkClasses and cleared at its end.
	 */
	private static HashMap classes;
	
	public static void checkClasses(JoGa owner,HashMap classes) throws InterruptedException
	{
		int number=0;
		
		ClassChecker.classes=classes;

		owner.updateStatusLabel("check classes ...");
		owner.setStatusBarMax(classes.size());
		owner.updateStatusBar(0);

		Collection c=classes.values();			

		ClassEntry classEntry;
	
		for(Iterator it=c.iterator();it.hasNext();)
		{
			// Sleeping 5 ms per entry makes the loop a point where an interrupt is noticed; sleep
			// throws if the flag is set, and the check below catches a flag raised in between.
			Thread.sleep(5);
			if (Thread.interrupted()) throw new InterruptedException();

			classEntry=(ClassEntry)it.next();			
	
			// Only classes flagged unresolved have their pool rewritten; all others are just
			// counted.
			if (classEntry.javaClass.unresolved)
				fixConstantRefs(classEntry);		
		
			// Counts every entry, so the bar ends at classes.size(), the maximum set above.
			owner.updateStatusBar(++number);
		}
	
		ClassChecker.classes=null;
	}
	
	private static void fixConstantRefs(ClassEntry cEntry)
	{

		int cpSize=cEntry.constantPool.getSize();
		ConstantPoolGen cp=cEntry.constantPool;

		for (int i=0;i<cpSize;i++)
		{		
			Constant constant;
		
			// Field, method and interface method references are ConstantCP, and so are the dynamic
			// call sites, whose class index is a bootstrap method index; empty slots fail the
			// instanceof test.
			if ((constant = cp.getConstant(i)) instanceof ConstantCP && !(constant instanceof ConstantInvokeDynamic) && !(constant instanceof ConstantDynamic))
			{
				ConstantCP cpRef;
				cpRef = (ConstantCP)constant;
				
				// Follows class index to the class constant and then to its UTF-8 name, which is
				// in slashed form such as "a/b/C".
				String ownerClass = ((ConstantUtf8)cp.getConstant(((ConstantClass)cp.getConstant(cpRef.getClassIndex())).getNameIndex())).getBytes();
				
				int nameAndTypeIndex=cpRef.getNameAndTypeIndex();
				
				// Builds name plus descriptor, for example "size" and "()I" give "size()I", the
				// same form resolveOwnerClass builds from method name plus signature.
				String nameAndDescriptor = 	((ConstantUtf8)cp.getConstant(((ConstantNameAndType)cp.getConstant(nameAndTypeIndex)).getNameIndex())).getBytes();
				nameAndDescriptor+=		   	((ConstantUtf8)cp.getConstant(((ConstantNameAndType)cp.getConstant(nameAndTypeIndex)).getSignatureIndex())).getBytes();
				
				String newOwner = resolveOwnerClass(ownerClass,nameAndDescriptor);
				
				// An unchanged owner or no result leaves the reference as it is, so the pool gains
				// no entries for it.
				if (newOwner != null && !newOwner.equals(ownerClass))
				{
					// addClass yields the index of a class constant for the new owner, and the
					// reference's class index is set to it.
					cpRef.setClassIndex( cp.addClass( newOwner ) );
				}

			}		

			
		}
			
	}
	
	/** method for resolving real owner class of a constant pool class/interface reference .... */
	private static String resolveOwnerClass(String className,String nameAndDescriptor)
	{
		ClassEntry classEntry;
										
		// Map keys use dots, so "a/b/C" becomes "a.b.C" before the lookup.
		String normalizedName = className.replace('/','.');
							
		if ((classEntry = (ClassEntry)classes.get(normalizedName))!=null)
		{
			String nameCheck;
										
			// Methods are tried before fields; a match in the class itself returns its own name,
			// which the caller then leaves unchanged.
			for (int i=0,len=classEntry.methods.length;i<len;i++)
			{
				nameCheck= classEntry.methods[i].getMethodName();
				nameCheck+=classEntry.methods[i].getMethodSignature();
					
				if (nameCheck.equals(nameAndDescriptor))
					return normalizedName.replace('.','/');
			}
											
			for (int i=0,len=classEntry.fields.length;i<len;i++)
			{
				nameCheck=classEntry.fields[i].getName();
				nameCheck+=classEntry.fields[i].getSignature();
					
				if (nameCheck.equals(nameAndDescriptor))
					return normalizedName.replace('.','/');
			}
										
			// Climbs one superclass per call. Example: B extends A, the reference is B.foo()V and
			// only A declares foo()V; B fails, the call on A matches and returns "A". The climb
			// ends with null once a superclass is not in the map.
			return resolveOwnerClass(classEntry.javaClass.getSuperclassName(),nameAndDescriptor);
		}
		else
		{
			// Not declared in a loaded class: a class that is not loaded or an interface may
			// declare it, so the reference keeps its owner.
			return null;
		}                                                
	} 				    
	
}// ClassChecker
