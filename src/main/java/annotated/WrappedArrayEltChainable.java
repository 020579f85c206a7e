/*
 * An array element that appears as a link in a dotted chain such as p.arr[0].x. It keeps its
 * predecessor and prepends the predecessor's function to its own side effects. It renders its name
 * after the predecessor's text, and uses the array's name to find the Scope in which the next link
 * is resolved.
 */
package annotated;

import java.util.ArrayList;

import nifty.ChainValue;
import nifty.Intended;
import nifty.Value;

public class WrappedArrayEltChainable extends WrappedArrayElement implements ScopeChainable {
	private ScopeChainable prev;
	private String name;

	/** Constructor -- sets the basis of the array and the indices */
	public WrappedArrayEltChainable(CodeValue basis, ArrayList<CodeValue> indices, String name, ScopeChainable prev) {
		super(basis, indices, name);
		this.name=name;
		this.prev = prev;
	}


	/** @return the scope that this instance belongs to */
	public Scope getScope() {
		// Resolves the array's name from prev's scope and then the imports, so the following link
		// resolves against the array's type.
		return Scope.findWherever(prev.getScope(), getImports(), lookup());
	}

	/**
	 * A plain ArrayElement, unlike returnVal, which wraps this link in a ChainValue.
	 */
	public Value linkVal() { return super.returnVal(); }

	public nifty.Intended getNiftyIntendedFunction() {
		/* couple in previous side effects...*/
		Intended intended = prev.getNiftyIntendedFunction();
		return intended.compose(sideEffects());
	}

  public String toString() {
		// If prev renders "p" and name is "arr[0]", this gives "p.arr[0]"; right after a chain
		// start the name stands alone.
		return prev.isStart() ? name : (prev.toString() + "." + name);
	}

	/** @return a ChainValue instance, so that the user can do linky stuff... with Nifty */
  public nifty.Value returnVal() { return ChainValue.make(this); }

	/** @return false */
	public boolean isStart() { return false; }

	/** @return previous Scope Chainable */
	public ScopeChainable prev() { return prev; }

	/**
	 * Each link defers to its predecessor until the ScopeChainStart, which asks its enclosing
	 * scope.
	 */
	public ArrayList<TypeName> getImports() { return prev.getImports(); }

	/** @return the name of the array as a var -- used to look up the scope to return */
	private String lookup() {
		return arrayVal().arrayName();
	}
}
