/*
 * Identifies a class by a prefix and suffix: equality needs both parts equal, key() joins them,
 * and four flags hold hidden, modified, checked and selected state.
 */
package unnamed;

public class ClassKey 
{
	public String prefix;
	public String suffix;
	
	public boolean hidden = false;
	public boolean modified = false;
	public boolean checked = false;
	public boolean selected = false;
	
	public boolean equals(Object obj)
	{
		if ( obj == null || ! (obj instanceof ClassKey)) return false;
		
		if ( prefix.equals(((ClassKey)obj).prefix) && suffix.equals(((ClassKey)obj).suffix))
			return true;
		else 
			return false;		
	}
	
	public String key()
	{
		return prefix+suffix;
	}

}// ClassKey
