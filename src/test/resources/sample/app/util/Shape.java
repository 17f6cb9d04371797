/*
 * Main calls area through this interface, on a Square.
 */
package app.util;

public interface Shape {
    int area();
}
