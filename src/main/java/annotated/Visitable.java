/*
 * Lets syntax-tree nodes hand themselves to a Visitor, which each node then leads through its
 * children.
 */
package annotated;

public interface Visitable {
	/* directs this object to begin traversal of the visitor */
	public void accept(Visitor visitor);
}
