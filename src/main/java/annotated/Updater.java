/*
 * Models compound updates such as x += 2. The right-hand value becomes an InfixExpr of the
 * variable, the operator and the operand, and Replacer assigns that back to the variable.
 */
package annotated;

import nifty.InfixExpr;
import nifty.Value;

/**
 * Represents statements defined by forms of the "update"
 * declaration, such as +=, /=, i++, etc.
 */
public class Updater extends Replacer {
	private String op;

	/**
	 * Constructor.
	 * @param line the line number of the statement that results in this statement
	 * @param source the code that results in this statement in the original Java file
	 * @param var the variable instance that this statement updates the value of
	 * @param op the operator of the update (such as +=, /=, etc.)
	 * @param val the value that's going to replace the old value of <code>var</code>
	 */
	public Updater(Scope parent, String source, int line, CodeValue var, String op, CodeValue val) {
		super(parent, source, line, var, val);
		this.op = op;
	}

	/* @return the Value that this expression will result in */
	public Value getRValue() {
		// With var x, operator op and value 2, this yields InfixExpr(x, op, 2). Replacer's
		// makeNiftyIntendedFunction calls this override, so that combined expression is what gets
		// assigned.
		return new InfixExpr( getLValue(), op, super.getRValue() );
	}
}
