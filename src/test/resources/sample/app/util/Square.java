/*
 * Implements Shape; note is written but never read, and toString is reached only through string
 * concatenation.
 */
package app.util;

public class Square implements Shape {
    private final int side;
    private String note;

    public Square(int side) { this.side = side; note = "square"; }

    public int area() { return side * side; }

    public String toString() { return "Square(" + side + ")"; }
}
