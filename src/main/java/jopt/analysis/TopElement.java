package jopt.analysis;

import jopt.analysis.domains.Element;

/**
 * Not a ConstantFoldingPropagationElement, so lattice equality rejects it; meet recognizes it by
 * identity.
 */
final class TopElement implements Element {
    public String toString() {
        return "top of ConstantFoldingPropagationLattice";
    }
}
