/*
 * The default name is what Counter supplies when Main calls counter.name().
 */
package lib;

public interface Named {
    default String name() { return " counted"; }
}
