package lib;

public class Never {
    public int size() { return 1; }
}
