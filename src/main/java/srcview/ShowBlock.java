package srcview;

import annotated.Block;
import annotated.Module;

/**
 * A module renderer that shows methods and blocks
 */
public class ShowBlock extends ShowLimited {

    public ShowBlock(Module m) {
        super(m);
    }

    /**
     * Marks every block before the parent renders it.
     */
    public void visit(Block b) {
        addIntendedFunctionFor(b);
        super.visit(b);
    }
}
