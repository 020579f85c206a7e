/*
 * Models an assignment statement. It builds an Assignment of the right-hand Value into the
 * left-hand Value and wraps it with the side effects of both operands. The right-hand side is read
 * through the overridable getRValue, which lets Updater substitute a combined expression.
 */
package annotated;

import nifty.Assignment;
import nifty.Intended;
import nifty.Value;

/**
 * Represents a statement that replaces the
 * value of a variable with a new value.
 */
public class Replacer extends Statement {
	private CodeValue var, val;
	/** prints debug info if true */
	private static final boolean debug = false;

	/**
	 * Constructor.
	 * @param line the line of code where the statement is to be created
	 * @param source the source code that describes <code>this</code> statement
	 * @param var the variable that is to be replaced inside <code>this</code> statement
	 * @param val the value that the variable instance is to be replaced with
	 */
	public Replacer(Scope parent, String source, int line, CodeValue var, CodeValue val) {
		super(parent, source, line);
		this.var = var;
		this.val = val;
	}

	/* getter for the Value that replaces the variable */
	public Value getRValue() {
		// makeNiftyIntendedFunction goes through this getter rather than reading val directly, so
		// a subclass override decides what actually gets assigned.
		return val.returnVal();
	}

	/* getter for the Value of the variable to be replaced */
	public Value getLValue() {
		return var.returnVal();
	}

  /* creates Nifty Intended function to represent this class */
  protected Intended makeNiftyIntendedFunction() {
    /* do the replacement */
    Assignment assignment = new Assignment(getLValue(),getRValue());
		/* add sideEffects from val and var */
		Intended intended = val.sideEffects().compose(assignment);
		// Nests as var.sideEffects composed with (val.sideEffects composed with the assignment),
		// so both operands' effects are part of the statement's function.
		return var.sideEffects().compose(intended);
  }
}
