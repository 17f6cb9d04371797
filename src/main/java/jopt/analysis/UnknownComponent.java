package jopt.analysis;

//object representing "?" for constant folding and propagation analysis
final class UnknownComponent {
    /**
     * The "?" string matters: the lattice compares frames by their string forms.
     */
    public UnknownComponent() {
    }
    
    public String toString() {
        return "?";
    }
}
