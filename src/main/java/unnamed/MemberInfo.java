package unnamed;

import java.util.Collection;
import java.util.HashMap;

/**
 * Infos about a method or a field
 */
public class MemberInfo extends NamedItem {
	/**
	 * Infos about a method or a field, with its reference links and dependencies.
	 */
	public boolean unused;
	public boolean protectedFlag;
	public boolean entryPoint;
	public boolean renamed;
	public boolean used;
	public String type;
	public String memberName;
	public String descriptor;
	/**
	 * These maps are used as sets; each key is stored as its own value.
	 */
	private HashMap references;
	private HashMap referencedBy;
	private HashMap dependencies;
	
	public MemberInfo() {
		this.unused = false;
		this.protectedFlag = false;
		this.entryPoint = false;
		this.renamed = false;
		this.used = false;
		this.references = new HashMap();
		this.referencedBy = new HashMap();
		this.dependencies = new HashMap();
	}
	
	public void addDependency(String d) {
		this.dependencies.put(d, d);
	}
	
	public void removeDependency(String d) {
		if(this.dependencies.containsKey(d)) {
			this.dependencies.remove(d);
		}
	}
	
	public Collection getDependencies() {
		return this.dependencies.values();
	}
	
	/**
	 * A name is stored on only one side. Whichever of references or referencedBy receives it first
	 * blocks it from the other.
	 */
	public void addReference(String r) {
		// only if it is not already in referencedBy
		if(!this.referencedBy.containsKey(r)) {
			this.references.put(r, r);
		}
	}
	
	public void removeReference(String r) {
		this.references.remove(r);
	}
	
	public void addReferencedBy(String e) {
		// only if it is not already in references
		if(!this.references.containsKey(e)) {
			this.referencedBy.put(e,e);
		}
	}
	
	public Collection getReferences() {
		return this.references.values();
	}
	
	public Collection getReferencedBy() {
		return this.referencedBy.values();
	}
	
	public String getNameAndDescriptor() {
		// String.valueOf turns a null memberName into "null" in the result.
		return new StringBuffer(String.valueOf(this.memberName)).append(this.descriptor).toString();
	}
	
	public String getFullName() {
		// getName(), a dot, memberName, then the descriptor. For example "A", "m" and "(I)V" give
		// "A.m(I)V". TreeTable uses this as the key into its members map.
		return new StringBuffer(String.valueOf(this.getName())).append(".").append(this.memberName).append(this.descriptor).toString();
	}
	
	public String sortKey() {
		return this.memberName;
	}
}
