/*
 * Marks the head of a chain of ScopeChainable links. It supplies the enclosing Scope and its
 * imports, and contributes the Identity function so later links compose their side effects onto
 * nothing. Its isStart result tells links such as WrappedArrayEltChainable not to prefix names;
 * the value and prev accessors throw because no earlier link or value exists.
 */
package annotated;

import java.util.ArrayList;

import nifty.Identity;
import nifty.Intended;
import nifty.Value;

public class ScopeChainStart implements ScopeChainable {
	private Scope parent;

  /* Constructor */
  public ScopeChainStart(Scope parent) { this.parent = parent; }

  /**
   * The scope of the start is simply the enclosing scope passed to the constructor.
   */
  public Scope getScope() { return parent; }
	public Intended getNiftyIntendedFunction() { return new Identity(); }
	public String toString() { return "[ScopeChainStart]"; }
	public boolean isStart() { return true; }

	/** @throws UnsupportedOperationException -- linkVal is the resulting Value */
	public Value returnVal() { throw new UnsupportedOperationException(); }
	/** @throws UnsupportedOperationException -- should not be called */
	public Value linkVal() { throw new UnsupportedOperationException(); }
	/** @throws UnsupportedOperationException -- should not be called */
	public ScopeChainable prev() { throw new UnsupportedOperationException(); }
	/** @return parent's imports */
	public ArrayList<TypeName> getImports() { return parent.getImports(); }
}
