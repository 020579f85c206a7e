/*
 * Represents one named link in a dotted access chain, holding the link's value and a pointer to
 * the previous link. Scope, imports and intended side effects are all taken from the previous
 * link, back to the chain's start. The scope is searched by the lookup path rather than the
 * displayed name. toString joins names with dots and leaves out the start link.
 */
package annotated;

import java.util.ArrayList;

import nifty.ChainValue;
import nifty.Intended;
import nifty.Value;

public class WrappedChainValue implements ScopeChainable, CodeValue {
    private ScopeChainable prev;
    private String name;
    private String lookup; //used when *this* value should be looked up in the scopemap, instead of full path
    
    private Value v;
    private static final boolean debug = false;

    public WrappedChainValue(Value v, String name, ScopeChainable prev) {
	// The lookup path defaults to the plain name; the four-argument form lets an absolute path be
	// used for scope search while toString still shows the short name.
	this(v, name, prev, name);
    }

    public WrappedChainValue(Value v, String name, ScopeChainable prev, String absPath) {
	this.v = v;
	this.prev = prev;
	this.name = name;
	this.lookup = absPath;
    }

    public Scope getScope() {
	Scope global = prev.getScope();
	ArrayList<TypeName> imports = getImports();
	// Searches from the previous link's scope, with the chain's imports, for lookup, which is not
	// necessarily name.
	return Scope.findWherever(global, imports, lookup);
    }
    
    public Intended getNiftyIntendedFunction() {
	return prev.getNiftyIntendedFunction();
    }

    public Intended sideEffects() {
	return getNiftyIntendedFunction();
    }

    @Override
    public String toString() {
	// A link directly after the start prints bare, so a.b prints as "a.b" with no leading dot.
	if (prev.isStart()) return name;
	return prev + "." + name;
    }

    public Value linkVal() {
	return v;
    }

    public Value returnVal() {
	return ChainValue.make(this);
    }

    public boolean isStart() {
	return false;
    }

    public ScopeChainable prev() {
	return prev;
    }

    public ArrayList<TypeName> getImports() {
	return prev.getImports();
    }
}
