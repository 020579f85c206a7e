/*
 * Runs the command-line mains of the Java parser, the two builders and the Nifty parser on files
 * written to a temporary folder, and compares what they print. printed puts an in-memory stream in
 * place of System.out around one main and restores it afterwards, even if the main throws. One
 * test builds a jar by hand to check that the library reader turns folder entries into nested
 * modules.
 */
package javaParser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import annotated.Module;

/**
 * The command-line mains, run as a user runs them, with what they print.
 */
public class MainsTest {
    /**
     * JUnit gives each test a new empty folder, so file names can repeat across tests.
     */
    @TempDir
    Path dir;

    /** runs a main and returns what it prints */
    interface Main { void run() throws Exception; }

    static String printed(Main main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush makes each print reach the byte buffer at once.
        System.setOut(new PrintStream(bytes, true));
        try {
            main.run();
        } finally {
            // Restoring in finally keeps a throwing main from leaving the capture in place.
            System.setOut(out);
        }
        return bytes.toString();
    }

    String file(String name, String text) throws IOException {
        // Returns the written path as a string, ready to pass as a main's argument.
        return Files.writeString(dir.resolve(name), text).toString();
    }

    /**
     * reset's intended function says count := 0 while its body computes old - old; the trace
     * replaces old by count and shows count - count.
     */
    static final String COUNTER =
        "public class Counter {\n" +
        "    private int count;\n\n" +
        "    /*[ count := count + n ]*/\n" +
        "    public void add(int n) {\n" +
        "        count += n;\n" +
        "    }\n\n" +
        "    /*[ count := count + 1 ]*/\n" +
        "    public void tick() {\n" +
        "        count++;\n" +
        "    }\n\n" +
        "    /*[ return := count ]*/\n" +
        "    public int get() {\n" +
        "        return count;\n" +
        "    }\n\n" +
        "    /*[ count := 0 ]*/\n" +
        "    public void reset() {\n" +
        "        int old = count;\n" +
        "        count = old - old;\n" +
        "    }\n" +
        "}\n";

    @Test
    void annotatedCodeBuilderPrintsBothIntendedFunctions() throws Exception {
        String counter = file("Counter.java", COUNTER);
        // The output starts with a Module: header and an import of java.lang, each user function
        // is followed by its traced one, and an indented blank line separates members.
        assertEquals(
            "Module:\n" +
            "import java.lang.*;\n" +
            "public class Counter\n" +
            "{\n" +
            "    private int count;\n" +
            "    \n" +
            "    ? count := count + n ?\n" +
            "    ! count := count + n !\n" +
            "    public void add(int n)\n" +
            "    {\n" +
            "        count += n;\n" +
            "    }\n" +
            "    \n" +
            "    ? count := count + 1 ?\n" +
            "    ! count := count + 1 !\n" +
            "    public void tick()\n" +
            "    {\n" +
            "        count++;\n" +
            "    }\n" +
            "    \n" +
            "    ? return := count ?\n" +
            "    ! return := count !\n" +
            "    public int get()\n" +
            "    {\n" +
            "        return count;\n" +
            "    }\n" +
            "    \n" +
            "    ? count := 0 ?\n" +
            "    ! count := count - count !\n" +
            "    public void reset()\n" +
            "    {\n" +
            "        int old = count;\n" +
            "        count = old - old;\n" +
            "    }\n" +
            "}\n\n",
            printed(() -> AnnotatedCodeBuilder.main(new String[] {counter})));
    }

    @Test
    void globalScopeBuilderReadsTheLibraryFolder() throws Exception {
        // With no arguments the library tree is printed; the top module and the packages print as
        // classes, with max's modifiers as static public.
        String tree = printed(() -> GlobalScopeBuilder.main(new String[0]));
        assertTrue(tree.startsWith("public class _top_\n{\n    public class java\n    {\n        public class lang\n"), tree);
        assertTrue(tree.contains("public class Math"), tree);
        assertTrue(tree.contains("static public int max(int a, int b)"), tree);
    }

    @Test
    void globalScopeBuilderReadsTheLibraryFromAJar() throws Exception {
        // Folder entries as well as files are written, with concurrent nested inside util, under
        // the javaParser prefix.
        File jarFile = dir.resolve("srcview.jar").toFile();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile))) {
            jar.putNextEntry(new JarEntry("javaParser/java/"));
            jar.putNextEntry(new JarEntry("javaParser/java/util/"));
            jar.putNextEntry(new JarEntry("javaParser/java/util/Box.java"));
            jar.write("public class Box {\n    int size;\n}\n".getBytes());
            jar.putNextEntry(new JarEntry("javaParser/java/util/concurrent/"));
            jar.putNextEntry(new JarEntry("javaParser/java/util/concurrent/Lock.java"));
            jar.write("public class Lock {\n    int held;\n}\n".getBytes());
            jar.putNextEntry(new JarEntry("javaParser/java/io/"));
            jar.putNextEntry(new JarEntry("javaParser/java/io/Pipe.java"));
            jar.write("public class Pipe {\n    int end;\n}\n".getBytes());
        }
        Module top = new Module("_top_");
        try (JarFile jar = new JarFile(jarFile)) {
            GlobalScopeBuilder.addPackageTo(top, jar, jar.entries());
        }
        Module java = top.getModuleFor("java");
        assertTrue(java.getModuleFor("util").introducedModules().containsKey("Box"));
        assertTrue(java.getModuleFor("util").getModuleFor("concurrent").introducedModules().containsKey("Lock"));
        assertTrue(java.getModuleFor("io").introducedModules().containsKey("Pipe"));
        // The path starts at _top_ without the javaParser prefix, so that prefix does not become a
        // module.
        assertEquals("_top_.java.io.Pipe", java.getModuleFor("io").getModuleFor("Pipe").path());
    }

    @Test
    void javaParserPrintsTheTreeOrTheParseError() throws Exception {
        // The tree begins at the start rule, and the class name's token keeps its trailing space.
        String tree = printed(() -> JavaParser.main(new String[] {file("Counter.java", COUNTER)}));
        assertTrue(tree.startsWith("<start>") && tree.contains("<validVarName>: \"Counter \""), tree);

        String broken = file("Broken.java", "public class Broken {\n    int x;\n    public void f() {\n        x = 1\n    }\n}\n");
        String error = printed(() -> JavaParser.main(new String[] {broken}));
        assertTrue(error.startsWith("Parse error in line 5: "), error);
        assertTrue(error.contains("    }\n    ^"), error);
    }

    @Test
    void javaParserReadsADottedPackageAndTwoTypeParameters() throws Exception {
        // A dotted package and a two-argument generic both parse, and the package node is the
        // first child, indented by a tab.
        String tree = printed(() -> JavaParser.main(new String[] {file("Table.java",
            "package com.example;\npublic class Table {\n    Map<String, Integer> cells;\n}\n")}));
        assertTrue(tree.startsWith("<start>\n\t<package>") && tree.contains("<validVarName>: \"Integer\""), tree);
    }

    @Test
    void anIndexAfterACallTakesOneElementOfTheResult() throws Exception {
        // Although the user wrote x := 0, the trace prints x := vals()[1]: vals has no method, so
        // it stays a call by name, indexed by 1.
        String pick = file("Pick.java", "public class Pick {\n    int x;\n\n    /*[ x := 0 ]*/\n" +
            "    public void first() {\n        x = vals()[1];\n    }\n}\n");
        String out = printed(() -> AnnotatedCodeBuilder.main(new String[] {pick}));
        assertTrue(out.contains("! x := vals()[1] !"), out);
    }

    @Test
    void niftyParserPrintsTreeAndFunction() throws Exception {
        // A two-arm function is printed first as a tree starting at a Branch, then with each arm
        // on its own line, the later arm led by a bar.
        String f = file("f.txt", "x > 0 => y := 1 | true => y := 2\n");
        String out = printed(() -> nifty.Parser.main(new String[] {f}));
        assertTrue(out.startsWith("Parse tree:\nBranch:\n"), out);
        assertTrue(out.endsWith("Intended function:\nx > 0 => y := 1\n|true => y := 2\n\n"), out);
    }
}
