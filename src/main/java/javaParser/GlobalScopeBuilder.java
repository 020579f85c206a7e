/*
 * Builds a Module tree rooted at "_top_" from the Java sources under javaParser/java, falling back
 * to the same prefix inside srcview.jar when that directory cannot be read. Each .java file is
 * parsed by the shared JavaParser, and AnnotatedCodeBuilder turns it into a module under its
 * package module. The directory walk recurses through subfolders. The jar walk instead keeps a
 * stack of package modules and path prefixes, so it depends on a package's entries coming right
 * after that package's directory entry.
 */
package javaParser;

import annotated.Module;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import squirrel.Squirrel;

/*
 * This class will convert a directory (or jar) of *.java source files into a Module tree.  It uses the Module and annotated.* classes.
 */
public class GlobalScopeBuilder {
    private static boolean debug = false;

    private static JavaParser parser = new JavaParser();
    private static AnnotatedCodeBuilder acb = new AnnotatedCodeBuilder();

    /**
     * Serves both as a path relative to the working directory and as the prefix that jar entry
     * names must start with.
     */
    private static String pathFilter = "javaParser/java";

    public static void main(String a[]) throws IOException {
        Module top = buildTopLevel();
	System.out.println(new ToJavaString(top));
    }

    public static Module buildTopLevel() throws IOException {
	Module top = new Module("_top_");
	File dir = new File("./" + pathFilter);
	if (dir.canRead()) {
	    addPackageTo(top, dir);
	} else {   	    
	    try (JarFile jar = new JarFile("./srcview.jar")) {
		addPackageTo(top, jar, jar.entries());
	    }
	}
	if (debug) System.out.println("top: " + top);
	return top;
    }

    public static void addPackageTo(Module mod, File packageDir) {
	if (!packageDir.isDirectory()) 
	    throw new IllegalArgumentException(packageDir.toString() + " is not a directory");
	if (debug) System.out.println("Checking package " + packageDir);
	if (debug) System.out.println("Parent module: " + mod.name());
	
	// Named after the last path segment, so the root folder itself becomes a module named "java"
	// under top.
	Module pack = new Module(mod, packageDir.getName());
	if (debug) System.out.println("packageDir.getName(): " + packageDir.getName());
	mod.addModule(pack);

	File[] fileList = packageDir.listFiles(new JavaSrcFilter());
	for(File file: fileList) {
	    if (debug) System.out.println("Building file " + file);
	    Squirrel.ParseTree parseTree = parser.parse(file);
	    Module fileModule = acb.makeModule(pack, parseTree);
	    if (debug) System.out.println("pack.name(): " + fileModule.name() + "; path is " + fileModule.path());
	    pack.addModule(fileModule);
	    if (debug) System.out.println(fileModule);
	}
      
	File[] packageList = packageDir.listFiles(new DirectoryFilter());
	for(File dir: packageList)
	    addPackageTo(pack, dir);
    }

    public static void addPackageTo(Module top, JarFile jar, Enumeration<JarEntry> jarEntries) throws IOException {
	ArrayList<String> packPaths = new ArrayList<String>();
	ArrayList<Module> packStack = new ArrayList<Module>();
	Module curPack = top;
	String curPath = "";
	while(jarEntries.hasMoreElements()) {
	    JarEntry curElement = jarEntries.nextElement();
	    if (!curElement.getName().startsWith(pathFilter)) continue;
	    // When an entry leaves the current package prefix, saved levels are restored until it lies
	    // under the prefix; e.g. after "javaParser/java/util/concurrent/" an entry
	    // "javaParser/java/io/" pops back to "javaParser/java/".
	    while (packPaths.size() > 0 && !curElement.getName().startsWith(curPath)) {
		if (debug) System.out.println("Popping " + curPath);
		curPack = packStack.remove(packStack.size()-1);
		curPath = packPaths.remove(packPaths.size()-1);
		if (debug) System.out.println("thisPack.path(): " + curPack.path());
	    }
	    if (isJavaFile(curElement)) {
		Squirrel.ParseTree pTree = parser.parse(jar.getInputStream(curElement));
		Module mod = acb.makeModule(curPack, pTree);
		curPack.addModule(mod);
		if (debug) System.out.println("Adding java class " + mod.name() + "; path is " + mod.path());
		if (debug) System.out.println(mod);
	    } else if (curElement.isDirectory()) {
		// The parent module and prefix are saved before descending, so that the pop above can
		// return to them.
		packPaths.add(curPath);
		packStack.add(curPack);
		
		/* Code for building hierarchical structure */
		String packName = findFilename(curElement.getName());

		Module newPack = new Module(curPack, packName);
		curPack.addModule(newPack);
		curPack = newPack;

		// For a directory entry such as "javaParser/java/util/", the last character is already
		// '/', so the whole name becomes the new prefix.
		curPath = findPackagePath(curElement.getName());
		if (debug) System.out.println("Adding package directory " + packName);
	    }
	}
    }

    public static boolean isJavaFile(JarEntry e) {
	return e.getName().endsWith(".java");
    }

    private static boolean isDirChar(char c) {
	return c=='/';
    }

    /**
     * Drops one trailing slash, then returns the text after the last slash, e.g.
     * "javaParser/java/util/" gives "util".
     */
    public static String findFilename(String fileString) {
        int i=fileString.length()-1;
        if (isDirChar(fileString.charAt(i))) { fileString = fileString.substring(0,i); i--; }
        while(i>=0 && !isDirChar(fileString.charAt(i)))
            i--;
        return fileString.substring(i+1);
    }

    /**
     * Returns everything up to and including the last slash, e.g. "a/b/C.java" gives "a/b/".
     */
    public static String findPackagePath(String fileString) {
        int i=fileString.length()-1;
        while(i>0 && !isDirChar(fileString.charAt(i)))
            i--;
        return fileString.substring(0,i+1);
    }
}
