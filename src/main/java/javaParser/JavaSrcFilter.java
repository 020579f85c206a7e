/*
 * Accepts a directory entry only when its name ends in ".java".
 */
package javaParser;

import java.io.File;
import java.io.FilenameFilter;

public class JavaSrcFilter implements FilenameFilter{
	public boolean accept(File dir, String name) {
		return name.endsWith(".java");
	}	
}
