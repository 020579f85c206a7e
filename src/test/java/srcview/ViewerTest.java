/*
 * Drives NiftyState and the renderers the way the viewer does, with no window shown. Java sources
 * are written to a temporary directory and added as classes. A method is chosen, and the tests
 * step through its intended functions and render them into an off-screen image. They also check
 * three more things: the switch between showing limited and all statements, the reporting of parse
 * and builder errors to a listener, and the arm-by-arm table of a branch function in
 * IntendedFunctionView.
 */
package srcview;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import annotated.Module;
import nifty.Parser;

/**
 * The viewer's state driven as NiftyViewer drives it, headless.
 */
public class ViewerTest {
    @TempDir
    Path dir;

    /**
     * Shapes holds a branch method and a method whose loop carries its own intended function. It
     * also holds an inner class whose method must be listed after the outer ones.
     */
    static final String SHAPES = "public class Shapes {\n    private int count;\n    int sign;\n\n" +
        "    /*[ x > 0 => sign := 1 | true => sign := 0 ]*/\n" +
        "    public void signum(int x) {\n" +
        "        if (x > 0) {\n            sign = 1;\n        } else {\n            sign = 0;\n        }\n    }\n\n" +
        "    /*[ count := count + n ]*/\n" +
        "    public void addUp(int n) {\n        int i = 0;\n" +
        "        /*[ count, i := count + n - i, n ]*/\n" +
        "        while (i < n) {\n            count = count + 1;\n            i++;\n        }\n    }\n\n" +
        "    public class Inner {\n        int total;\n\n" +
        "        /*[ total := 0 ]*/\n        public void reset() {\n            total = 0;\n        }\n    }\n}\n";

    /**
     * Writes the text into the test's temporary directory and returns it as a File for the
     * parsers.
     */
    File file(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    static Graphics graphics() {
        // Rendering goes to an in-memory RGB image, so no display is needed. The clip is set to
        // the whole 600×400 image.
        Graphics g = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).getGraphics();
        g.setClip(0, 0, 600, 400);
        return g;
    }

    @Test
    void openedClassShowsItsMethodsAndStepsInsideTheChosenOne() throws IOException {
        NiftyState state = new NiftyState();
        state.addClass(file("Shapes.java", SHAPES));
        state.addClass(file("Second.java", "public class Second {\n    int y;\n" +
            "    /*[ y := y * 2 ]*/\n    public void twice() {\n        y = y * 2;\n    }\n}\n"));
        // Classes are listed in the order added, and the last class added becomes current.
        assertArrayEquals(new Object[] {"Shapes", "Second"}, state.getClassList());
        assertEquals("Second", state.getCurrentClass());

        state.setCurrentClass("Shapes");
        MethodRef[] methods = state.getMethodList();
        // The inner class's method is listed after the outer methods, prefixed with the class
        // name.
        assertEquals("[void signum(int), void addUp(int), Inner.[void reset()]]", java.util.Arrays.toString(methods));

        // choosing a method shows its first intended function at once
        state.setCurrentMethod(methods[1]);
        ShowLimited renderer = state.methodRenderer();
        assertEquals("count := count + n", renderer.currentIntendedFunction().toString());
        state.renderCurrentMethod(graphics());
        Dimension size = state.currentPreferredSize();
        assertTrue(size.width > 0 && size.height > 0, size.toString());

        // up and down stay inside the method: its function, the traced one, the loop's two
        List<String> seen = new ArrayList<String>();
        // Each step records the current function before moving, so seen holds six positions
        // starting from the method's own function.
        for (int i = 0; i < 6; i++) {
            seen.add(renderer.currentIntendedFunction().toString());
            renderer.nextIntended();
        }
        // Stepping past the last function stays on it, so positions 3 to 5 repeat the same
        // function.
        assertEquals(seen.get(3), seen.get(5));
        assertTrue(seen.get(2).startsWith("i, count := "), seen.toString());
        for (int i = 0; i < 6; i++)
            renderer.prevIntended();
        assertEquals(seen.get(0), renderer.currentIntendedFunction().toString());

        // Choosing the inner class's method shows that method's own function.
        state.setCurrentMethod(methods[2]);
        assertEquals("total := 0", state.methodRenderer().currentIntendedFunction().toString());
    }

    @Test
    void allStatementsAddsAFunctionBeforeEachStatement() throws IOException {
        NiftyState state = new NiftyState();
        state.addClass(file("Shapes.java", SHAPES));
        // The count is taken in the limited view, which is the starting view here.
        int limited = state.methodRenderer().numIntended();
        state.chooseShowAll();
        // one before the if and one before each of the six statements
        assertEquals(limited + 7, state.methodRenderer().numIntended());
        // Switching back restores the limited count exactly, so the added functions are not kept.
        state.chooseShowLimited();
        assertEquals(limited, state.methodRenderer().numIntended());
    }

    @Test
    void errorsReachTheErrorListenerAndTheViewerGoesOn() throws IOException {
        NiftyState state = new NiftyState();
        List<String> messages = new ArrayList<String>();
        // Each error message is collected in order, and nothing is thrown to the test.
        state.addErrorListener(messages::add);
        state.addClass(file("Shapes.java", SHAPES));
        state.addClass(file("Broken.java", "public class Broken {\n    int x;\n    public void f() {\n        x = 1\n    }\n}\n"));
        // The copy of Shapes has its loop annotation removed, so it parses but the builder reports
        // the loop.
        state.addClass(file("NoLoopFunction.java", SHAPES.replace("Shapes", "NoLoopFunction")
            .replace("/*[ count, i := count + n - i, n ]*/", "")));
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).startsWith("Parse error in line 5"), messages.get(0));
        assertEquals("No intended function for loop", messages.get(1));
        // Neither failed class becomes current, and Shapes keeps its three methods.
        assertEquals("Shapes", state.getCurrentClass());
        assertEquals(3, state.getMethodList().length);
    }

    @Test
    void branchFunctionListsItsConditionsAndShowsTheChosenArm() {
        IntendedFunctionView view = new IntendedFunctionView();
        view.setFunc(new Parser().parse("x > 0 => y, z := 1, 2 | true => y := 3"));
        // Component 1 of the view is the combo box of branch conditions, one entry per arm.
        JComboBox<?> conditions = (JComboBox<?>) view.getComponent(1);
        assertEquals(2, conditions.getItemCount());
        assertEquals("x > 0", conditions.getItemAt(0).toString());
        // For the first arm, row 0 holds "States" and the names y and z, and row 1 holds their
        // values.
        assertEquals(3, view.numRows());
        assertEquals("States", view.at(0, 0));
        assertEquals("z", view.at(0, 2).toString());
        assertEquals("2", view.at(1, 2).toString());

        conditions.setSelectedIndex(1);
        // Choosing the second arm rebuilds the table for its single variable y, so it loses a row.
        assertEquals(2, view.numRows());
        assertEquals("3", view.at(1, 1).toString());
    }

    @Test
    void renderersShowMethodsBlocksAndStatements() throws IOException {
        // The module is built straight from the parser and builders, bypassing NiftyState.
        Module shapes = new javaParser.AnnotatedCodeBuilder().makeModule(javaParser.GlobalScopeBuilder.buildTopLevel(),
            new javaParser.JavaParser().parse(file("Shapes.java", SHAPES)));
        ShowLimited limited = new ShowLimited(shapes);
        // each block: the two of the if, the bodies of the three methods and of the loop
        assertEquals(limited.numIntended() + 6, new ShowBlock(shapes).numIntended());
        // The 1 picks the addUp overload with one parameter.
        MethodRef addUp = new MethodRef(shapes.getMethodByName("addUp", 1).prototype());
        for (ShowLimited renderer : new ShowLimited[] {limited, new ShowAll(shapes)}) {
            Dimension size = renderer.renderMethod(addUp, graphics());
            assertTrue(size.width > 0 && size.height > 0, size.toString());
            // After rendering, the current function's start line lies in the highlighted zone for
            // both renderers.
            assertTrue(renderer.inCurrentHighlightZone(renderer.nthIntendedStartLine(renderer.currentIntended())));
        }
        // A reference to the class "Nowhere", which the module lacks, renders nothing and gives a
        // zero size.
        assertEquals(new Dimension(0, 0), limited.renderMethod(new MethodRef(addUp.getPrototype(), "Nowhere"), graphics()));
    }
}
