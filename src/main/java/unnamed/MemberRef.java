package unnamed;

/**
 * The tree item of a method or field: getName() is the owning class, memberName the member's name and
 * descriptor its signature.
 */
public class MemberRef extends MemberInfo {
	/** the label shown for a method */
	public String simpleName;

	public MemberRef(String className, String name, String descriptor, String simpleName) {
		setName(className);
		this.memberName = name;
		this.descriptor = descriptor;
		this.simpleName = simpleName;
	}
}
