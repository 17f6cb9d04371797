package jopt.analysis.domains;

/**
 * An element of a set, partially ordered set or lattice.
 */
public interface Element {
}
