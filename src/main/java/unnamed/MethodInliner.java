package unnamed;

import java.util.HashMap;

/**
 * Placeholder until the issue "Merging classes and inlining methods" is resolved.
 */
class MethodInliner {

	static void inlineMethods(JoGa app, HashMap classes) {
		throw new UnsupportedOperationException("Merging classes and inlining methods");
	}
}
