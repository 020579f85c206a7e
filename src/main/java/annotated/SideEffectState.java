/*
 * A state initialized from an expression that has side effects, as in int a = b++. Its value is
 * the expression's return value. Its Nifty function composes the expression's side effects with
 * the inherited assignment of the name to that value.
 */
package annotated;

import nifty.Intended;
import nifty.Value;

/**
 * A Java State instance that is going to be assigned
 * a new value, but, somehow at the Java level, the
 * state is being assigned using prefix postfix
 * assignment, like in <code>int a = b++;</code>.
 */
public class SideEffectState extends State {
	private CodeValue sideEffectedValue;

	/** constructor */
	public SideEffectState(String name, TypeName type, CodeValue sideEffectedValue) {
		// The stored value is null because getValue is overridden to read from the expression
		// instead.
		super(name, type, null);
		this.sideEffectedValue = sideEffectedValue;
	}

	/** @return Nifty function of the super of <code>this</code> composed with parameter's sideEffects */
	public Intended getNiftyIntendedFunction() {
		// super's assignment calls the overridden getValue(), so it assigns
		// sideEffectedValue.returnVal().
		return sideEffectedValue.sideEffects().compose(super.getNiftyIntendedFunction());
	}

	/** @return the returnVal of the parameter */
	public Value getValue() {
		return sideEffectedValue.returnVal();
	}
}
