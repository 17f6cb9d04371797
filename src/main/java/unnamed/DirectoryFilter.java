/*
 * Swing file-chooser filter that shows only directories, so the user can pick a folder.
 */
package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * This FileFilter accepts directories only.
 */
class DirectoryFilter extends FileFilter {

	public boolean accept(File pathname) {
		return pathname.isDirectory();
	}

	/**
	 * The label the chooser shows for this filter.
	 */
	public String getDescription() {
		return "Directories";
	}
}
