package annotated;

/*
 * a generalized visitor interface -- this is because
 * this interface is a generalization of tools that
 * should be provided to operate on a Java syntax tree
 * made up of the classes in this package
 */
public interface Visitor {
	/* called once a Module object is encountered */
	public void visit(Module module);

	/* called once a Method object is encountered */
	public void visit(Method method);

	/* called once a Statement object is encountered */
	public void visit(Statement statement);
	/* called once a Block object is encountered */
	public void visit(Block returnBlock);
	/* called once a State object is encountered */
	public void visit(State state);

	/* called once a ScopedBlock instance occurs */
	public void visit(ScopedBlock scopedBlock);
	/* called once a IfElse instance occurs */
	public void visit(IfElse conditional);
	/* called once a WhileLoop instance occurs */
	public void visit(WhileLoop whileLoop);
	/* called once a ForLoop instance occurs */
	public void visit(ForLoop forLoop);
	/* called once a ForEachLoop instance occurs */
	public void visit(ForEachLoop forEachLoop);

	/* tells a visitor that the visiting of <code>this</code> is done */
	public void closeBlock();

	/* tells a visitor to insert an else clause into the right place if it isn't there already */
	public void insertElse();
}
