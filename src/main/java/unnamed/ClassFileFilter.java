package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * This FileFilter filters all files ending in .class and all
 * directories.
 **/
class ClassFileFilter extends FileFilter {
	ClassFileFilter(JoGa app) {}

	/**
	 * Directories are accepted so the chooser can navigate into them. The extension check ignores
	 * case, so ".CLASS" also matches.
	 */
	public boolean accept(File pathname) {
		if (pathname.getName().toLowerCase().endsWith(".class")
			|| pathname.isDirectory()) {
			return true;
		}
		return false;
	}
	
	public String getDescription() {
		return "Java Class File (*.class)";
	}
}
