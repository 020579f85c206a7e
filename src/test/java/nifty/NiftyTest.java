/*
 * Exercises the Nifty notation through its public calls. The Parser reads text into intended
 * functions, values and specification functions. Composition, keepOnly, rebound and valueFor then
 * rewrite those functions, and the expected strings show exactly how substitution and branch
 * conditions come out. UpdateFinder and JavaTreeNodeAbstract.combine are checked last: the first
 * reduces one function to the changes it makes over another, and the second composes two function
 * texts given as strings.
 */
package nifty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import javaParser.JavaTreeNodeAbstract;

import org.junit.jupiter.api.Test;

/**
 * The public calls of the Nifty notation.
 */
public class NiftyTest {
    /**
     * JUnit 5 creates a fresh test instance per test method by default, so each test gets its own
     * Parser.
     */
    private Parser parser = new Parser();

    @Test
    void parserReadsFunctionsValuesAndSpecificationFunctions() {
        assertEquals("x, y := y, x", parser.parse("x, y := y, x").toString());
        assertTrue(parser.parse("I").isIdentity());
        Intended branch = parser.parse("x > 0 => y := 1 | true => y := 2");
        // A printed branch puts each arm on its own line, with the later arms prefixed by "|" and
        // no space.
        assertEquals("x > 0 => y := 1\n|true => y := 2\n", branch.toString());

        Value phrase = parser.parseValue("sum of a[i...j]");
        assertTrue(phrase instanceof PhraseValue);
        assertEquals("sum of a[i...j] ", phrase.toString());
        assertTrue(parser.parseValue("a[i...j]") instanceof ArrayElement);
        assertTrue(parser.parseValue("f(x, y + 1)") instanceof SpecFunc);

        SpecFunc defined = parser.parseSpecFunc("sum(a) = `the sum of a`");
        assertTrue(defined instanceof DefinedSpecFunc);
        assertEquals("the sum of a", defined.definition());
        assertEquals("sum(a)", parser.parseSpecFunc("sum(a)").toString());
    }

    @Test
    void compositionRunsTheFirstFunctionFirst() {
        Intended inc = parser.parse("x := x + 1");
        // The second function's x * 2 becomes (x + 1) * 2 because x is replaced by its value after
        // the first function. The result assigns both x and y.
        assertEquals("x, y := x + 1, (x + 1) * 2", inc.compose(parser.parse("y := x * 2")).toString());
        // the condition of a branch is read after the assignment before it
        Intended branch = parser.parse("x > 0 => y := x | true => y := 0");
        assertEquals("(x + 1) > 0 => x, y := x + 1, (x + 1)\n|true => x, y := x + 1, 0\n",
            inc.compose(branch).toString());
        // With the branch first, each arm keeps its own condition and just appends x := x + 1
        // after its assignments.
        assertEquals("x > 0 => y, x := x, x + 1\n|true => y, x := 0, x + 1\n", branch.compose(inc).toString());
        // a returning assignment ignores what follows
        assertEquals("return := x", parser.parse("return := x").compose(inc).toString());

        // A Monad value is built directly, with no text form. Composing out with itself
        // substitutes the first state into the second, so the actions chain as out |- a |- a.
        Intended out = new Assignment(new Variable("out"), new Monad(new Variable("out"), new Variable("out"), new Variable("a")));
        assertEquals("out := out |- a |- a", out.compose(out).toString());
    }

    @Test
    void keepOnlyReboundAndValueFor() {
        Intended temp = parser.parse("t, x := a + b, t * 2");
        // keepOnly drops t only after its value a + b has been substituted into x's expression, so
        // x loses no information.
        assertEquals("x := (a + b) * 2", temp.keepOnly(v -> !v.toString().equals("t")).toString());

        Map<Value, Value> bindings = new LinkedHashMap<Value, Value>();
        bindings.put(new Variable("x"), parser.parseValue("a + b"));
        // Rebinding x to a + b rewrites both the condition and the right-hand side.
        assertEquals("(a + b) > 0 => y := (a + b)\n", parser.parse("x > 0 => y := x").rebound(bindings).toString());
        // bound in its parameters only, a Monad leaves its actions as they are, like its state
        Monad monad = new Monad(new Variable("x"), new Variable("s"), new Variable("x"));
        assertEquals("s |- x", monad.reboundParamsOnly(bindings).toString());

        // Asking a branch for one variable merges the arms into a nested ternary, with the last
        // arm as the else value.
        Value y = parser.parse("x > 0 => y := 1 | true => y := 2").valueFor(new Variable("y"));
        assertTrue(y instanceof TernaryValue);
        assertEquals("(x > 0 ? 1 : 2)", y.toString());
        // A variable the function never assigns yields itself.
        assertEquals("z", parser.parse("y := 1").valueFor(new Variable("z")).toString());
    }

    @Test
    void updateFinderKeepsOnlyWhatChanged() {
        UpdateFinder finder = new UpdateFinder();
        // Compared with x, y := 1, 2, x keeps the same value and is dropped. y changes and z is
        // new.
        Intended updates = finder.findUpdatesFor(parser.parse("x, y := 1, 2"), parser.parse("x, y, z := 1, 3, 4"));
        assertEquals("y, z := 3, 4", updates.toString());
        // updatedVars lists z before y, so its order is not the assignment order.
        assertEquals("[z, y]", finder.updatedVars().toString());
    }

    @Test
    void combineComposesTwoFunctionTexts() {
        assertEquals("x, y := x + 1, (x + 1) * 2", JavaTreeNodeAbstract.combine("x := x + 1", "y := x * 2"));
        // A null or empty text on either side yields the other text unchanged; two such texts give
        // the empty string.
        assertEquals("y := 2", JavaTreeNodeAbstract.combine(null, "y := 2"));
        assertEquals("x := 1", JavaTreeNodeAbstract.combine("x := 1", ""));
        assertEquals("", JavaTreeNodeAbstract.combine("", null));
    }
}
