/*
 * Models a bare return. It contributes the Identity function, so Statement.makeTrace composes it
 * onto the current trace state without changing it.
 */
package annotated;

import nifty.Identity;
import nifty.Intended;

/**
 * Represents the "return;" statement.
 */
public class ReturnNoArg extends Statement {
    /**
     * Constructor.
     * @param source The line of code that results in this statement's occurrence.
     * @param line The line of code in the Method on which this statement occurs.
     */
    public ReturnNoArg(Scope parent, String source, int line) {
       super(parent, source, line);
    }

  /* creates Nifty Intended function to represent this class */
  protected Intended makeNiftyIntendedFunction() {
    return new Identity();
  }
}
