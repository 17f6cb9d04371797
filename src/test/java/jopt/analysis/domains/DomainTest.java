package jopt.analysis.domains;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DomainTest {
    @Test
    public void latticeLawsHoldAndBrokenOnesAreFound() throws Exception {
        Domain.checkProperties(new BitVectorLattice(3));
        Domain.checkProperties(new CartesianProductCompletePartiallyOrderedSet(new BitVectorLattice(1), new BitVectorLattice(2)));
        try {
            Domain.checkProperties(new BitVectorLattice(2) {
                public Element join(Element x, Element y) { return meet(x, y); }
            });
            fail("join as meet passed");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("join is not an upper bound"));
        }
    }
}
