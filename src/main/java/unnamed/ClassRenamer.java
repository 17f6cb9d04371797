package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Placeholder until the issue "Renaming packages, classes, methods and fields" is resolved.
 */
class ClassRenamer {

	static ArrayList rename(JoGa app, HashMap classes) {
		throw new UnsupportedOperationException("Renaming packages, classes, methods and fields");
	}
}
