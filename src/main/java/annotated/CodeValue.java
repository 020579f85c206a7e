package annotated;

import nifty.Intended;
import nifty.Value;

/**
 * A Java expression: what evaluating it changes and the value it results in.
 */
public interface CodeValue {
	/** @return the Nifty function of evaluating this expression */
	public Intended sideEffects();
	/** @return the Nifty value this expression results in */
	public Value returnVal();
}
