package annotated;

import java.util.ArrayList;

import nifty.Intended;
import nifty.Value;

/**
 * CodeValues that can be a part of scope-preserving
 * and creating chain sequences.
 */
public interface ScopeChainable {
	/** @return the scope created by this instance */
	public Scope getScope();
	/** @return the Nifty function of this link, including the previous links */
	public Intended getNiftyIntendedFunction();
	/** @return the value that should be linked with if it's in a chain position */
	public Value returnVal();
	/** @return the logical value resulting from this linker */
	public Value linkVal();
	/** @return the previous link in the chain */
	public ScopeChainable prev();
	/** @return true if, and only if, this instance signals the start of a link */
	public boolean isStart();
	/** @return imports of the local area (which, really, is in this instance's prev's scope) */
	public ArrayList<TypeName> getImports();
}
