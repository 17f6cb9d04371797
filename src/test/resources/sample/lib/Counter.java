/*
 * Inherits name from Named; n keeps growing across calls, and count(4) from zero gives 0+1+2+3 =
 * 6.
 */
package lib;

public class Counter implements Named {
    private int n;
    public int count(int k) {
        for (int i = 0; i < k; i++) n += i;
        return n;
    }
}
