/*
 * Sample program whose output, run from the compiled sample classes, is "hi area=9 total=12
 * Square(3)" then "6 counted". Its members cover a write-only field, a lambda, a private helper, a
 * null-only reference and a method nothing calls.
 */
package app;

import app.util.Shape;
import app.util.Square;
import java.util.function.IntUnaryOperator;

public class Main {
    static int writtenOnly;
    static final String GREETING = "hi";
    static lib.Never never;

    public static void main(String[] args) {
        writtenOnly = 42;
        Shape s = new Square(3);
        IntUnaryOperator twice = x -> x * 2;
        int total = 0;
        // twice gives 0+2+4+6, so total is 12.
        for (int i = 0; i < 4; i++) total += twice.applyAsInt(i);
        System.out.println(GREETING + " area=" + s.area() + " total=" + total + " " + s);
        lib.Counter counter = new lib.Counter();
        System.out.println(counter.count(sq(2)) + counter.name());
        // never is never assigned, so this call is reachable in the code but not run.
        if (never != null) System.out.println(never.size());
    }

    private static int sq(int v) {
        return v * v;
    }

    static void unusedMethod() {
        System.out.println("never");
    }
}
