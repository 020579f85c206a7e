package javaParser;

import nifty.Parser;

/**
 * An abstract superclass for all nodes of Java syntax, 
 * meant to be extended by classes that wrap parse trees
 * built by Squirrel.  Allows structurally different nodes to be handled
 * uniformly in code.  </br>
 * </br>
 * Also provides utilities to all sub-nodes, as well as method and class declaration nodes.
 */
public abstract class JavaTreeNodeAbstract {
	
	private final String tabStr = "    ";
	
	/**
	 * Returns the string representing the type of this object
	 * @return a string representing this supported type
	 */
	public String getType(){		
		// The getters below throw by default, so each subclass overrides only the queries that
		// make sense for its kind of node.
		throw new UnsupportedOperationException("getType() must be overridden before it is used: " + this.getClass());
	};
	
	/**
	 * Returns a string representing the name of the intended variable
	 * @return a string representing the name of the intended variable
	 */
	public String getVariable(){
		throw new UnsupportedOperationException("getVariable() must be overridden before it is used: " + this.getClass());
	};
	
	/**
	 * Returns the intended variable that equals this value
	 * @param varName the name of the variable represented by this object
	 * @return a string containing this intended variable
	 */
	public String getIntendedChild(String varName){
		throw new UnsupportedOperationException("getIntendedTemp(String) must be overridden: " + this.getClass());		
	};
	
	/**
	 * Returns a string containing the intended doc that is planted in front of this member variable
	 * @return the class level doc
	 */
	public String getIntended(){
		throw new UnsupportedOperationException("getIntended() must be overridden before it is used:" + this.getClass());
	};
	
	/**
	 * Returns the name of the function contained in this node, recursing if necessary
	 * @return the function's string
	 */
	public String getFunctionName() {
		throw new UnsupportedOperationException("getFunctionName() must be overridden before it is used: " + this.getClass());
	}


	/**
	 * Returns the class comment that is planted in front of this class
	 * @return the class comment
	 */
	public String getClassLevelIntended(){
		throw new UnsupportedOperationException("getClassLevelIntended must be overridden before it is used: " + this.getClass());
	};
	
	
	/**
	 * Scopes the args to the newly created block (for a method 
	 * or class declaration in a new block) 
	 */
	public void scopeArgs(){
		throw new UnsupportedOperationException("Class " + this.getClass() + " does not implement scopeArgs()");
	}
	
	/**
	 * Determines if this object introduces a variable.  
	 * This is used for "for" statements, where the variable may be declared in the "for" test,
	 * and used in an outer intended block. 
	 * This function returns "false" by default.
	 * @return true, if this object introduces a variable, false otherwise
	 */
	public boolean introducesVar(){
		// Unlike most queries here this has a safe default, so callers may ask any node.
		return false;
	}
	
	public void scopeVarsToType(String varType){
		throw new UnsupportedOperationException("Class " + this.getClass() + " does not implement scopeVarsToType()");
	}
	
	public boolean isBlock(){
		return false;
	}
	
	/**
	 * This method searches all subheaders in the syntax tree and for any that declare 
	 * nodes, scopes them to the highest appropriate from the node.  
	 */
	public void scopeVars(){
		throw new UnsupportedOperationException("Class " + this.getClass() + " does not implement scopeVars(): " + this.toString());
	}
	
	/**
	 * Returns a Nifty-readable string with the same content as this parse tree.
	 * @param intendLevel the number of intends before this item 
	 * @return a Nifty-formatted string representing this tree
	 */
	public abstract String buildNiftyOutput(int intendLevel);
	
	/**
	 * This method returns a string representation of this parse
	 * tree, but with a specified number of intended tabs inserted.
	 * @param intendNum the number of intends to place before this string
	 * @return This tree in String form, indented 
	 */
	public abstract String toString(int intendNum);
	
	/**
	 * This method returns a string representation of this parse
	 * tree.  Since no intendion is specified, 0 is used
	 * as the default.  
	 * @return This tree, as a string
	 */
	public String toString(){
		return toString(0);		
	}

	/**
	 * This method returns a string which has the tabs required to meet the specified
	 * intend level.  
	 * @param intends the number of intends necessary
	 * @return a string with the specified number of intends
	 */
	protected String getTabs(int intends){
		String retStr = "";
		
		//Add one for each level of intended
		for(int i = 0; i < intends; i++){
			// Each level adds four spaces rather than a tab character, for example level 2 gives
			// eight spaces.
			retStr += tabStr;
		}
		
		return retStr;
	}

	/**
	 * Null and the empty string are both treated as absent; when only one side is present it is
	 * returned unchanged and untrimmed.
	 */
	public static String combine(String parentIntended, String funcListStr) {

		Parser parser = new Parser();
		
		//combine the intended
		if(isEmpty(parentIntended) && isEmpty(funcListStr)){
			return "";
		}
		
		if(isEmpty(parentIntended)){
			return funcListStr;
		}
		
		if(isEmpty(funcListStr)){
			return parentIntended;
		}

		// Both sides are trimmed and parsed with Nifty's Parser, the parent is composed with the
		// function list, and the result is trimmed again.
		String returnStr = (parser.parse(parentIntended.trim())).compose(parser.parse(funcListStr.trim())).toString().trim();
				
		return returnStr;
	}

	private static boolean isEmpty(String str) {
		return (str == null || str.equals(""));
	}
}
