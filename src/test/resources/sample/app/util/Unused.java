/*
 * Nothing in the sample refers to this class or its method.
 */
package app.util;

public class Unused {
    public int value() { return 7; }
}
