/*
 * Builds classes from source strings and checks the functions that the printed class shows for
 * them. Each source is parsed, built into a Module and printed with ToJavaString, whose
 * construction runs the trace, so a failing trace surfaces there. A line between question marks is
 * the user's function as written; a line between exclamation marks is the traced one.
 */
package annotated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javaParser.AnnotatedCodeBuilder;
import javaParser.GlobalScopeBuilder;
import javaParser.JavaParser;
import javaParser.ToJavaString;

import org.junit.jupiter.api.Test;

/**
 * What the tracing rules compute, read as AnnotatedCodeBuilder and ToJavaString print it.
 */
public class TracingTest {

    /** builds the class as the AnnotatedCodeBuilder main does */
    static Module build(String source) throws IOException {
        return new AnnotatedCodeBuilder().makeModule(GlobalScopeBuilder.buildTopLevel(),
            new JavaParser().parse(new ByteArrayInputStream(source.getBytes())));
    }

    /** the printed lines of the class, trimmed */
    static List<String> lines(String source) throws IOException {
        // Splitting on a newline with its surrounding whitespace trims every line, and because \s
        // also matches newlines, a run of blank lines collapses into one separator.
        return Arrays.asList(new ToJavaString(build(source)).toString().trim().split("\\s*\n\\s*"));
    }

    /** asserts that the lines follow one another in the printed class */
    static void assertPrinted(String source, String... expected) throws IOException {
        List<String> lines = lines(source);
        // Only the first occurrence of the first expected line is used.
        int at = lines.indexOf(expected[0]);
        assertTrue(at >= 0, expected[0] + " in " + lines);
        // Math.min keeps subList inside the list, so a run cut short by the end fails as unequal
        // instead of throwing.
        assertEquals(Arrays.asList(expected), lines.subList(at, Math.min(lines.size(), at + expected.length)));
    }

    // ---- statements ----

    @Test
    void declarationWithoutInitialiserIsDroppedWithItsBlock() throws IOException {
        // The uninitialised local t belongs to the method's block, so the traced function names
        // only count: t := n, then count := t, gives count := n.
        assertPrinted("public class Locals {\n    int count;\n" +
            "    /*[ count := n ]*/\n    public void set(int n) {\n" +
            "        int t;\n        t = n;\n        count = t;\n    }\n}\n",
            "! count := n !", "public void set(int n)");
    }

    @Test
    void anArraysElementTypeKeepsItsName() throws IOException {
        // The field's type is int[], whose element type is the primitive int.
        TypeName element = build("public class Arrays {\n    int[] a;\n}\n").getStateFor("a").type().elementType();
        assertEquals("int", element.getName());
        assertFalse(element.isUserDefined());
    }

    // ---- control flow ----

    @Test
    void ifReadsItsConditionInTheStateBeforeIt() throws IOException {
        // r starts as x, so the condition read before the if becomes x < 0 and 0 - r becomes (0 -
        // x); with no else part, the other arm is return := x.
        assertPrinted("public class Abs {\n" +
            "    /*[ x < 0 => return := 0 - x | true => return := x ]*/\n" +
            "    public int abs(int x) {\n        int r = x;\n" +
            "        if (r < 0) {\n            r = 0 - r;\n        }\n        return r;\n    }\n}\n",
            "! x < 0 => return := (0 - x) !", "! |true => return := x !", "public int abs(int x)");
    }

    @Test
    void elseIfChainGivesOneArmPerCondition() throws IOException {
        // The nested if's Branch becomes the outer otherwise part, so the three conditions print
        // as three arms at one level.
        assertPrinted("public class Sign {\n    int sign;\n" +
            "    /*[ x > 0 => sign := 1 | x < 0 => sign := 0 - 1 | true => sign := 0 ]*/\n" +
            "    public void signum(int x) {\n" +
            "        if (x > 0) {\n            sign = 1;\n" +
            "        } else if (x < 0) {\n            sign = 0 - 1;\n" +
            "        } else {\n            sign = 0;\n        }\n    }\n}\n",
            "! x > 0 => sign := 1 !", "! |x < 0 => sign := 0 - 1 !", "! |true => sign := 0 !",
            "public void signum(int x)", "{", "if (x > 0)", "{", "sign = 1;", "}",
            "else", "if (x < 0)", "{", "sign = 0 - 1;", "}", "else", "{", "sign = 0;", "}");
    }

    /**
     * Each loop is traced from the state that the previous loop's intended function leaves, so the
     * sum(a) terms accumulate.
     */
    static final String LOOPS = "public class Loops {\n    int total;\n" +
        "    /*[ total := total + sum(a) ]*/\n" +
        "    public void all(int[] a, int n) {\n" +
        "        int i = 0;\n" +
        "        /*[ total, i := total + sum(a), n ]*/\n" +
        "        while (i < n) {\n            total = total + a[i];\n            i++;\n        }\n" +
        "        /*[ total := total + sum(a) ]*/\n" +
        "        for (int j = 0; j < n; j++) {\n            total += a[j];\n        }\n" +
        "        /*[ total := total + sum(a) ]*/\n" +
        "        for (int x : a) {\n            total = total + x;\n        }\n" +
        "    }\n}\n";

    @Test
    void eachLoopIsTracedFromItsIntendedFunction() throws IOException {
        // From i := 0, the body gives total + a[0], then the intended function sets i to n and
        // adds sum(a); the false arm is the state before the loop.
        assertPrinted(LOOPS, "! i < n => i, total := n, (total + a[0]) + sum(a) !", "! |true => i := 0 !",
            "while (i < n)");
        // The initialiser adds j := 0, the body adds a[0], the update gives j := 0 + 1, and the
        // intended function, which leaves j alone, adds sum(a).
        assertPrinted(LOOPS, "! j < n => i, total, j := n, ((total + sum(a)) + a[0]) + sum(a), 0 + 1 !",
            "! |true => i, total, j := n, total + sum(a), 0 !", "for (int j = 0; j < n; j++)");
        // A for-each has no false arm: x := elementOf(a) is added to total, then sum(a).
        assertPrinted(LOOPS, "! i, total, x := n, (((total + sum(a)) + sum(a)) + elementOf(a)) + sum(a), elementOf(a) !",
            "for (int x: a)");
        // the loop variables are not in scope after their loops
        assertPrinted(LOOPS, "! total := ((total + sum(a)) + sum(a)) + sum(a) !", "public void all(int[] a, int n)");
    }

    @Test
    void loopWithoutIntendedFunctionStopsTheTrace() throws IOException {
        // Only the for loop's comment is followed by "for (int j", so only that loop loses its
        // intended function; building still succeeds.
        Module loops = build(LOOPS.replace("/*[ total := total + sum(a) ]*/\n        for (int j", "for (int j"));
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> new ToJavaString(loops));
        assertEquals("No intended function for loop", e.getMessage());
    }

    // ---- calls ----

    static final String CALLS = "public class Calls {\n    int count;\n    Calls other;\n" +
        "    /*[ count := count + n ]*/\n    public void add(int n) {\n        count = count + n;\n    }\n" +
        "    /*[ return := count ]*/\n    public int get() {\n        return count;\n    }\n";

    @Test
    void ownMethodsAndConstructorsAreTracedThroughTheirCallers() throws IOException {
        String calls = CALLS +
            "    /*[ count := count + 5 + 1 ]*/\n    public void twice() {\n        add(5);\n        add(1);\n    }\n" +
            "    /*[ other := new Calls() ]*/\n    public void fresh() {\n        other = new Calls();\n    }\n}\n";
        // add's function is composed twice, with n bound to 5 and then 1, and the trace shows that
        // nesting as parentheses.
        assertPrinted(calls, "? count := count + 5 + 1 ?", "! count := (count + 5) + 1 !", "public void twice()",
            "{", "add(5);", "add(1);", "}");
        // A constructor call has no callee, so other takes the new expression itself.
        assertPrinted(calls, "? other := new Calls() ?", "! other := new Calls() !");
    }

    @Test
    void aLoneCallDropsTheCalleesReturnEntry() throws IOException {
        // The lone get() keeps get's function without its return entry, leaving only the count
        // update.
        assertPrinted(CALLS + "    /*[ count := count + 1 ]*/\n    public void touch() {\n" +
            "        get();\n        count = count + 1;\n    }\n}\n",
            "! count := count + 1 !", "public void touch()");
    }

    @Test
    void callsOnAnotherObjectUseThatObjectsFields() throws IOException {
        String calls = CALLS +
            "    /*[ other.count := other.count + 2 ]*/\n    public void bumpOther() {\n        other.add(2);\n    }\n" +
            "    /*[ return := other.count + size(count) ]*/\n    public int peek() {\n" +
            "        return other.get() + size(count);\n    }\n}\n";
        // A call on another object rebinds add's count to other.count on both sides.
        assertPrinted(calls, "! other.count := other.count + 2 !", "public void bumpOther()", "{", "other.add(2);");
        // an unknown function stays as it is
        assertPrinted(calls, "! return := other.count + size(count) !", "public int peek()");
    }

    @Test
    void libraryClassesAreFoundThroughImports() throws IOException {
        // The traced function keeps the call as Math.max(count, 0), while the user wrote
        // max(count, 0).
        assertPrinted(CALLS + "    /*[ return := max(count, 0) ]*/\n    public int atLeastZero() {\n" +
            "        return Math.max(count, 0);\n    }\n}\n",
            "! return := Math.max(count, 0) !", "public int atLeastZero()");
    }

    @Test
    void aChainedCallIsLookedUpInTheClassOfTheReturnType() throws IOException {
        // next() returns a Calls, so get is looked up in Calls and reads count through next's
        // value, other.
        assertPrinted(CALLS + "    /*[ return := other ]*/\n    public Calls next() {\n" +
            "        return other;\n    }\n" +
            "    /*[ return := other.count ]*/\n    public int twoAway() {\n        return next().get();\n    }\n}\n",
            "! return := other.count !", "public int twoAway()");
    }
}
