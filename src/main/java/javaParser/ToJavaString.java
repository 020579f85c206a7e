/*
 * Walks a Module tree as a Visitor and builds the translated Java source as a list of indented
 * lines. Each visit emits only a header line, such as a method signature or a loop head. Braces
 * come from openBlock, closeBlock and insertElse, and depth, which all of these share, sets the
 * indentation that addLine applies. Intended-function comment lines are interleaved with the code,
 * and their zero-based line indices are recorded in sets and lists. Callers can then ask which
 * lines are user or generated intended functions, which blank lines start methods, and where each
 * intended function begins. The TraceTable is filled per method and queried for each method and
 * loop.
 */
package javaParser;

import annotated.Block;
import annotated.ClassMember;
import annotated.Code;
import annotated.ForEachLoop;
import annotated.ForLoop;
import annotated.IfElse;
import annotated.Method;
import annotated.Module;
import annotated.ScopedBlock;
import annotated.State;
import annotated.Statement;
import annotated.TraceTable;
import annotated.Visitor;
import annotated.WhileLoop;

import java.util.ArrayList;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

import nifty.Intended;

/**
 * ToJavaString acts as a visitor for a Module tree in order to generate the
 * java equivalent output of the code it parses. ToJavaString also acts as a
 * whitespace manager for the new code.
 */
public class ToJavaString implements Visitor {
    /**
     * Holds one entry per output line, already prefixed with indentation; the indices here are the
     * line numbers every query method uses.
     */
    private ArrayList<String>   codeLines;
    /**
     * Current nesting level; each level adds four spaces.
     */
    private int                 depth;

    private Set<Integer>        linesUserIF; //lines with a user intended function
    private Set<Integer>        linesNiftyIF; //lines with a nifty intended function
    private Set<Integer>        linesMethodStart; //blank lines that start a method
    /**
     * Runs parallel to intendedFunctions: entry n is the index of the first line of the nth
     * intended function.
     */
    private ArrayList<Integer>  intendedStartLines; //used for nthIntendedStartLine
    private ArrayList<Intended> intendedFunctions; //intended functions in order of appearance

    private TraceTable trace;

    /**
     * Create a new ToJavaString with an empty String to build.
     */
    public ToJavaString() {
        codeLines          = new ArrayList<String>();
        linesUserIF        = new TreeSet<Integer>();
        linesNiftyIF       = new TreeSet<Integer>();
        linesMethodStart   = new TreeSet<Integer>();
        intendedStartLines = new ArrayList<Integer>();
        intendedFunctions  = new ArrayList<Intended>();
        depth              = 0;

        trace = new TraceTable();
    }

    /**
     * Create a new ToJavaString with the Java source of the given module.
     * 
     * @param m The Module to generate source for.
     */
    public ToJavaString(Module m) {
        this();
        // Hands this visitor to the module at construction, so the output is built here rather
        // than by a later call.
        m.accept(this);
    }

    /**
     * Return the number of lines in the file.
     * 
     * @Pre
     *      True
     * @Post
     *      result >= 0
     */
    public int numLines() {
        return codeLines.size();
    }
    /**
     * Return the contents of a line of code.
     */
    public String getLine(int line) {
        return codeLines.get(line);
    }

    /**
     * Return the number of intended functions.
     * 
     * @Pre
     *      True
     * @Post
     *      result >= 0
     */
    public int numIntended() {
        return intendedStartLines.size();
    }
    /**
     * Return the line number of the nth intended function, or numLines()
     * if n >= numIntended().
     */
    public int nthIntendedStartLine(int n) {
        // Past the end it returns numLines(), one past the last valid line index; with 40 lines
        // and 3 intended functions, n = 3 gives 40.
        return n >= numIntended() ? numLines() : intendedStartLines.get(n);
    }
    /**
     * Return the nth intended function.
     * @Pre
     *      n < numIntended()
     */
    public Intended nthIntended(int n) {
        return intendedFunctions.get(n);
    }

    /**
     * Return true if the line is part of an Intended Function.
     */
    public boolean isIntendedFunction(int line) {
        return isUserIntendedFunction(line) || isNiftyIntendedFunction(line);
    }

    /**
     * Return true if the line is part of a user Intended Function.
     */
    public boolean isUserIntendedFunction(int line) {
        return linesUserIF.contains(line);
    }

    /**
     * Return true if the line is part of a nifty Intended Function.
     */
    public boolean isNiftyIntendedFunction(int line) {
        return linesNiftyIF.contains(line);
    }

    /**
     * Return true if the line is the blank line that starts a method.
     */
    public boolean isMethodStart(int line) {
        return linesMethodStart.contains(line);
    }

    /**
     * Return the converted Java code as a String.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Every line, including the last, ends with a newline; with no lines the result is an
        // empty string.
        for (String line : codeLines) {
            sb.append(line); sb.append('\n');
        }
        return sb.toString();
    }

    // VISITS -----------------------------------------------------------------
    public void visit(Module m) {
        for (String include : m.getImportSources())  {
            addLine(include);
        }
        addLine("public class " + m.name());
        // Leaves the class body open at depth 1; its closing brace needs a later closeBlock.
        openBlock();
    }
    public void visit(ScopedBlock s) {
        openBlock(); //will be in scope.
    }

    public void visit(Method m) {
        // codeLines.size() taken before addLine is the index the blank line will get.
        linesMethodStart.add(codeLines.size());
        addLine(""); //Methods have extra whitespace for formatting.

        // Fills the shared trace for this method before addIntendedFunctionFor asks it for the
        // method's intended function.
        m.makeTrace(trace);
        addIntendedFunctionFor(m);

        String header = addProtectionTo(m);
        // A null type adds nothing, so the header goes straight from the modifiers to the name.
        if (m.type() != null) header += m.type() + " ";
        header += m.name() + params(m);
        addLine(header);
    }

    /**
     * Puts commas between parameters but not after the last: parameters (int a) and (String b)
     * give "(int a, String b)", and no parameters give "()".
     */
    private String params(Method m) {
        String params = "(";
        for (int i = 0; i < m.numParams(); i++) {
            params += m.paramType(i) + " " + m.paramName(i);
            if (i < m.numParams() - 1) params += ", ";
        }
        return params + ")";
    }

    public void visit(Statement s) {
        addLine(s.getCode() + ";");
    }

    /**
     * Emits nothing; unlike ScopedBlock, it does not open a brace.
     */
    public void visit(Block b) { //will be in scope.
    }

    public void visit(State s) {
        String stateDecl = addProtectionTo(s) + s.type() + " " + s.name() + ";";
        addLine(stateDecl);
    }

    public void visit(IfElse ie) {
        // Emits only the if header; the else keyword is added separately through insertElse.
        addLine("if (" + ie.condition() + ")");
    }

    public void visit(WhileLoop wl) {
        addIntendedFunctionFor(wl);
        addLine("while (" + wl.condition() + ")");
    }

    public void visit(ForLoop fl) {
        addIntendedFunctionFor(fl);
        addLine("for (" + fl.init() + "; " + fl.condition() + 
                    "; " + fl.update() + ")");
    }

    public void visit(ForEachLoop fel) {
        addIntendedFunctionFor(fel);
        addLine("for (" + fel.each().type() + " " +
                    fel.each().name() + ": " + fel.sequence() + ")");
    }

    private final static boolean debug = false;
    public void addIntendedFunctionFor(Code c) {
        // A user-written intended function, when present, is emitted before the generated one, so
        // such code adds two entries to intendedFunctions.
        if (c.hasUserIntendedFunction()) {
            addIntendedFunction(trace.fromUserFor(c), "?", linesUserIF);
        }
        addIntendedFunction(trace.forCode(c), "!", linesNiftyIF);
    }

    private void addIntendedFunction(Intended f, String mark, Set<Integer> markSet) {
        // The start index is recorded before any lines are added; if the text is empty, a start is
        // still recorded but no lines follow it.
        intendedStartLines.add(codeLines.size());
        intendedFunctions.add(f);
        // Emits one marked line per line of the function's text: with mark "!" and text "x := x +
        // 1", the line reads "! x := x + 1 !" and its index goes into markSet.
        Scanner sc = new Scanner(f.toString());
        while (sc.hasNextLine()) {
            markSet.add(codeLines.size());
            addLine(mark + " " + sc.nextLine() + " " + mark);
        }
    }

    private String tabs() {
        String tabs = "";
        for (int i = 0; i < depth; i++) {
            tabs += "    ";
        }
        return tabs;
    }

    /**
     * Builds the modifier prefix with static ahead of the access word, e.g. "static public ". Only
     * the first of public, private and protected that holds is used, and if none holds, no access
     * word is added.
     */
    private String addProtectionTo(ClassMember m) {
        String protect = "";
        
        if (m.isStatic()) protect += "static ";
        
        if (m.isPublic()) protect += "public ";
        else if (m.isPrivate()) protect += "private ";
        else if (m.isProtected()) protect += "protected ";

        return protect;
    }

    public void openBlock() {
        addLine("{");
        // The opening brace stays at the outer indent; only the lines after it are indented.
        depth++;
    }

    public void closeBlock() {
        // Depth drops before the brace is written, so the closing brace lines up with the line
        // that opened it.
        depth--;
        addLine("}");
    }

    public void insertElse() {
        addLine("else");
    }

    private void addLine(String line) {
        codeLines.add(tabs() + line);
    }

}
