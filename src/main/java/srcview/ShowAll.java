package srcview;

import annotated.IfElse;
import annotated.Module;
import annotated.Statement;

/**
 * A visitor to render annotated code showing all statements with intended
 * functions.
 */
public class ShowAll extends ShowLimited {

    public ShowAll(Module m) {
        super(m); // build internal data structures to help with rendering
    }

    /**
     * Adds an intended-function marker for every plain statement before the parent renders it.
     */
    public void visit(Statement s) {
        addIntendedFunctionFor(s);
        super.visit(s);
    }

    /**
     * If/else statements get their own marker too.
     */
    public void visit(IfElse ie) {
        addIntendedFunctionFor(ie);
        super.visit(ie);
    }
}
