/*
 * A declaration statement that introduces one or more states. Each state is registered at
 * construction, and the statement's function composes the states' assignment functions in list
 * order.
 */
package annotated;

import java.util.ArrayList;

import nifty.Intended;

public class Vars extends Statement {
	/** all of the States defined by this Vars instance */
	private ArrayList<State> states;

	/**
	 * Constructor.
	 * @param scope Scope in which states being defined in this statement are added to.
	 * @param source Line of code in the original Java file resulting in this statement.
	 * @param line The line number of the statement on the Java file.
	 * @param states A list of state instances assigned values on this instance's line.
	 */
	public Vars(Scope scope, String source, int line, ArrayList<State> states) {
		super(scope, source, line);

		for(State var : states) {
			// Registration happens at construction, before any trace is built.
			addState(var);
		}

    this.states = states;
	}

	/* returns the Nifty code to represent this class */
	protected Intended makeNiftyIntendedFunction() {
    // The list must be non-empty, since get(0) throws on an empty list. For int a=1, b=2 the
    // result is a's assignment composed with b's.
    Intended ret = (this.states.get(0)).getNiftyIntendedFunction();
    for(int i = 1; i < this.states.size(); i++)
      ret = ret.compose((this.states.get(i)).getNiftyIntendedFunction());

    return ret;
	}
}
