/*
 * Turns one Squirrel parse tree into a JavaTreeNodeAbstract node.
 */
package javaParser;

import squirrel.Squirrel;

public interface JavaTreeConstructorInterface {
	public JavaTreeNodeAbstract construct(Squirrel.ParseTree tree);
}
