package jopt.analysis;

//object representing "!" for constant folding and propagation analysis
final class NonConstantComponent {
    /**
     * The "!" string matters: the lattice compares frames by their string forms.
     */
    public NonConstantComponent() {
    }
    
    public String toString() {
        return "!";
    }
}
