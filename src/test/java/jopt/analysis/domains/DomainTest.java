/*
 * Checks that checkProperties accepts a bit-vector lattice and a product of two of them, and that
 * it rejects a lattice whose join is really its meet, naming the upper-bound law it breaks. Also
 * checks that a product with a frame lattice has no known size, and how two constant-propagation
 * frames are ordered by the value in their single local.
 */
package jopt.analysis.domains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import jopt.analysis.ConstantFoldingPropagationElement;
import jopt.analysis.ConstantFoldingPropagationLattice;

public class DomainTest {
    @Test
    public void latticeLawsHoldAndBrokenOnesAreFound() throws Exception {
        Domain.checkProperties(new BitVectorLattice(3));
        Domain.checkProperties(new CartesianProductCompletePartiallyOrderedSet(new BitVectorLattice(1), new BitVectorLattice(2)));
        try {
            // The anonymous subclass answers join with meet, so checkProperties has to throw.
            Domain.checkProperties(new BitVectorLattice(2) {
                public Element join(Element x, Element y) { return meet(x, y); }
            });
            // fail throws an AssertionError, which is an Error and not an Exception, so the catch
            // below cannot swallow it.
            fail("join as meet passed");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("join is not an upper bound"));
        }
    }

    @Test
    public void unknownSizesStayUnknownAndFramesAreOrderedByValue() {
        ConstantFoldingPropagationLattice frames = new ConstantFoldingPropagationLattice(1, 1);
        // A size of -1 is what the test expects when the size of one factor, here the frame
        // lattice, is not known.
        assertEquals(-1, new CartesianProductSet(new BitVectorLattice(2), frames).size());
        // Both frames start as bottom; only local 0 is then set: NONCONSTANTCOMPONENT in a, the
        // constant 3 in b.
        ConstantFoldingPropagationElement a = (ConstantFoldingPropagationElement) frames.bottom(), b = (ConstantFoldingPropagationElement) frames.bottom();
        a.getLocals().setElementAt(ConstantFoldingPropagationLattice.NONCONSTANTCOMPONENT, 0);
        b.getLocals().setElementAt(Integer.valueOf(3), 0);
        assertTrue(frames.le(b, b));
        assertTrue(frames.lt(a, b));
        assertFalse(frames.le(b, a));
    }
}
