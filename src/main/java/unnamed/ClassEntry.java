/*
 * Holds one loaded class with its pool and members; compareTo orders entries by class name,
 * descending.
 */
package unnamed;

class ClassEntry implements Comparable
{
	ClassInfo javaClass;
	ExtendedConstantPool constantPool;
	MethodInfo[] methods;
	FieldInfo[] fields;
	
	public int compareTo(Object o)
	{
		return ((ClassEntry)o).javaClass.getClassName().compareTo(javaClass.getClassName());
	}
}
