/*
 * Declares one visit overload per kind of Value, from functions and variables to operators and
 * ternaries, so a visitor handles each kind separately.
 */
package nifty;

public interface ValueVisitor {
    public void visit(SpecFunc specFunc);
    public void visit(Variable variable);
    public void visit(Symbol symbol);

    public void visit(ArrayElement a);
    public void visit(ChainValue chainValue);
    public void visit(Range range);
    
    public void visit(InfixExpr infix);
    public void visit(PrefixExpr prefix);
    public void visit(ParenExpr paren);
    public void visit(TernaryValue ternaryValue);
}
