/*
 * Holds a parsed type: its source text, simple name, qualifying module names, an array flag and
 * the set of built-in type names. The name and qualifiers are filled in by setters after
 * construction. getClassFor resolves the type to a Module through the scope chain, then imports,
 * then each qualifier in turn.
 */
package annotated;

import java.util.ArrayList;
import java.util.Set;

public class TypeName {
	private Scope top;
	private Scope parent;
	private ArrayList<String> modules;
	private String name, code;
	private boolean isArray, isImportedPackage;
	private Set<String> builtInTypes;

	// for compile-time debug messages
	private static final boolean debug = false;

	public TypeName(Scope scope, Set<String> builtInTypes, String code) {
		parent = scope;
		this.builtInTypes = builtInTypes;
		top = scope.getTopLevel();
		this.code = code;
		// The name starts empty and the qualifier list empty; callers set them afterwards.
		name = "";
		modules = new ArrayList<String>();
		isImportedPackage = isArray = false;
	}

	public boolean isSuperMatch(TypeName other) {
		// Object super-matches any type; otherwise the simple names must be equal, and qualifiers
		// and array flags are ignored. For example, Object super-matches String.
		return name.equals("Object") || name.equals(other.name);
	}

	public boolean isSubMatch(TypeName other) {
		return other.isSuperMatch(this);
	}

	public void setName(String name) { this.name = name; }
	public void setIsArray() { isArray = true; }
	public void addModule(String name) { modules.add(name); }

	public String getName() { return name; }
	public boolean isArray() { return isArray; }

	public TypeName elementType() {
		if(!isArray())
			throw new IllegalStateException("Not an array!");
		// Drops the last two characters, so "int[]" gives "int". The new instance copies the name
		// and the qualifiers; its array flag is unset.
		TypeName ret = new TypeName(parent, builtInTypes, code.substring(0,code.length()-2));
		ret.setName(name);
		for(String module : modules)
			ret.addModule(module);
		return ret;
	}

	public boolean isUserDefined() {
		// Any name missing from the built-in set counts as user-defined, including an empty name.
		return !builtInTypes.contains(name);
	}

	public boolean isImportedPackage() { return isImportedPackage; }
	public void setIsImportedPackage() { isImportedPackage = true; }

	/*
	 * For module classes in the form A.B.C in any scope, this function
	 * produces the Class that is defined as A.B.C in the scope by
	 * resolving the links between names:
	 * [top] .A .B .C
	 */
	public Module getClassFor() {
		Module ret = null;
		// An unqualified name visible in the scope chain is tried first.
		if(parent.moduleInScope(name))
			ret = parent.getModuleFor(name);
		else if(modules.size() == 0) {
			/* search imports for name */
			ArrayList<TypeName> imports = parent.getClosestModule().getImports();
			// For an unqualified name, the first import whose class contains a module of that name
			// wins.
			for(int i=0; i<imports.size(); i++) {
				Module scope = imports.get(i).getClassFor();
				if(scope != null && scope.moduleInScope(name) ) {
					ret = scope.getModuleFor(name);
					break;
				}
			}
		} else {
			String first = modules.get(0);

			// For a qualified A.B.C, with modules [A, B] and name C, A is resolved first through
			// the scope chain, and otherwise through imports unless this is an imported package.
			if(parent.moduleInScope(first))
				ret = parent.getModuleFor(first);
			else if(!isImportedPackage()) {
				ArrayList<TypeName> imports = parent.getClosestModule().getImports();
				for(int i=0; i<imports.size() && ret == null; i++) {
					Module import_ = imports.get(i).getClassFor();
					if(import_ != null && import_.moduleInScope(first))
						ret = import_.getModuleFor(first);
				}
			}

			// Then B and C are looked up in turn, with i equal to modules.size() selecting the
			// name itself. A step that finds nothing leaves ret null.
			for(int i=1; ret != null && i<=modules.size(); i++) {
				String toSearch = (i < modules.size() ? modules.get(i) : name);
				ret = ret.moduleInScope(toSearch) ? ret.getModuleFor(toSearch) : null;
			}
		}
		return ret;
	}

	/* returns the String code line that this instance represents */
	public String toString() { return code; }
}
