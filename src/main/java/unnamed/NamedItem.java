/*
 * Abstract base for named items holding a name, a display label and five independent boolean
 * flags, each with a plain getter and setter; subclasses supply only the sort key.
 */
package unnamed;

abstract class NamedItem implements Comparable {

  private boolean expanded;
  private boolean active;
  private boolean external;
  private boolean hidden;
  private boolean editable;
  private String name;
  private String label;

  /**
   * Compares the other item's key with this one's, giving descending key order: for keys "a" and
   * "b", "b".compareTo("a") is positive, so "b" sorts first. A non-NamedItem argument or a null
   * key throws.
   */
  public int compareTo( Object o ) {
    String that = ( ( NamedItem ) o ).sortKey( );
    String thisKey = sortKey( );
    return that.compareTo( thisKey );
  }
  abstract String sortKey( );
  
  public void setName( String name ) {
    this.name = name;
  }
  public String getName( ) {
    return this.name;
  }
  
  public void setLabel( String label ) {
    this.label = label;
  }
  public String getLabel( ) {
    return this.label;
  }
  
  public void setActive( boolean active ) {
    this.active = active;
  }
  public boolean isActive( ) {
    return this.active;
  }
  
  public void setExpanded( boolean expanded ) {
    this.expanded = expanded;
  }
  public boolean isExpanded( ) {
    return this.expanded;
  }
  
  public void setExternal( boolean external ) {
    this.external = external;
  }
  public boolean isExternal( ) {
    return this.external;
  }

   public boolean isHidden( ) {
    return this.hidden;
  }
  public void setHidden( boolean hidden ) {
    this.hidden = hidden;
  }

  public void setEditable( boolean editable ) {
    this.editable = editable;
  }
  public boolean isEditable( ) {
    return this.editable;
  }
}
