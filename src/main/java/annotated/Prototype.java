/*
 * Describes a method or constructor signature by its name, an optional return type and an ordered
 * list of parameter types. A null return type marks a constructor. Identity is textual: equals and
 * hashCode both use the rendered signature string, so two prototypes match exactly when they print
 * the same. isSuperMatch is a looser check that compares parameters pairwise through
 * TypeName.isSuperMatch.
 */
package annotated;

import java.util.ArrayList;

/**
 * A function prototype. Can be used to describe
 * methods as well as constructors.
 */
public class Prototype {
	private String name;
	private TypeName returnType;
	/**
	 * This order is the parameter order used by paramType, toString and isSuperMatch, and the list
	 * passed in is stored as given.
	 */
	private ArrayList<TypeName> paramTypes;

	/** Constructor -- for... you guessed it... constructors */
	public Prototype(String name, ArrayList<TypeName> paramTypes) {
		// Passing null as the return type is what makes isConstructor return true for this
		// prototype.
		this(name, null, paramTypes);
	}

	/** Constructor -- for, well, non-constructors */
	public Prototype(String name, TypeName returnType, ArrayList<TypeName> paramTypes) {
		this.name = name;
		this.returnType = returnType;
		this.paramTypes = paramTypes;
	}

	/** @return true if, and only if, this prototype is for a constructor */
	public boolean isConstructor() { return returnType == null; }

	/** @return true if, and only if, this prototype is for a void method */
	public boolean isVoid() { return returnType.toString().equals("void"); }

	/** @return true if, and only if, this prototype is for a non-void method */
	public boolean doesReturnValue() { return !isConstructor() && !isVoid(); }

	/** returns the name of the method function to be called */
	public String name() { return name; }

	/** @return the TypeName object representing the return type */
	public TypeName type() { return returnType; }

	/** @return #params */
	public int numParams() { return paramTypes.size(); }

	/** @return the parameter type of the ith argument */
	public TypeName paramType(int i) { return paramTypes.get(i); }

	/** @return a String representation of this Prototype */
	public String toString() {
		// Renders signatures such as "int add(int,int)", or "Point()" for a constructor with no
		// parameters, since a constructor has no return type to print.
		StringBuilder builder = new StringBuilder();
		if(! isConstructor()) {
			builder.append(returnType.toString());
			builder.append(" ");
		}
		builder.append(name);
		builder.append('(');
		// An empty parameter list closes at once, giving "name()".
		if(paramTypes.size() == 0) builder.append(')');
		else {
			for(TypeName name : paramTypes) {
				builder.append(name);
				builder.append(',');
			}
			// Each type was followed by a comma, so overwriting the last comma turns "f(int,long,"
			// into "f(int,long)".
			builder.setCharAt(builder.length()-1, ')');
		}
		return builder.toString();
	}

	/**
	 * @param other the object to compare this prototype with
	 * @return true, if and only if, other has the same
	 *         toString() result as this prototype
	 * @note This will not detect whether other is a super type of this
	 *       Prototype object (which is why you should use super-call
	 *       facilitating methods...)
	 */
	public boolean equals(Object other) {
		// Comparison is on rendered text, so any object whose toString gives the same signature
		// counts as equal, which keeps equals consistent with hashCode.
		return other != null && toString().equals(other.toString());
	}

	/**
	 * @param other prototype to see if this is super for
	 * @return true, if and only if, this and other have
	 *         the same name and parameter types (clearly, as a
	 *         result, it will also return true in the equals
	 *         condition)
	 */
	public boolean isSuperMatch(Prototype other) {
		// Return types are ignored here; only the name, the parameter count and each parameter
		// pair are checked.
		if(! (name.equals(other.name) && numParams() == other.numParams()))
			return false;
		// Parameter i of this prototype is the candidate supertype for parameter i of other, so
		// f(Object) super-matches f(String) but not the reverse.
		for(int i=0; i<numParams(); i++)
			if(!paramType(i).isSuperMatch(other.paramType(i)))
				return false;
		return true;
	}

	/** @return the hash code of this prototype -- just the hash code of its toString result */
	public int hashCode() {
		// Built from the same string that equals compares, so equal prototypes always share a hash
		// code.
		return toString().hashCode();
	}
}
