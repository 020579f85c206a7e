/*
 * Accepts only directories, so listFiles returns subpackage folders.
 */
package javaParser;

import java.io.File;
import java.io.FileFilter;

public class DirectoryFilter implements FileFilter {
    public boolean accept(File pathname) {
	return pathname.isDirectory();
    }
}
