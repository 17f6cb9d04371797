package jopt.analysis;

//object representing "<>" for constant folding and propagation analysis
final class NonNullComponent {
    /**
     * The "<>" string matters: the lattice compares frames by their string forms.
     */
    public NonNullComponent() {
    }
    
    public String toString() {
        return "<>";
    }
}
