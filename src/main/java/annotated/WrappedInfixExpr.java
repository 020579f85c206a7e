/*
 * Keeps a binary expression's source text along with its two operands. Side effects are the left
 * operand's composed with the right's, in that order, and the value is an InfixExpr built from
 * both operands' values.
 */
package annotated;

import nifty.InfixExpr;
import nifty.Intended;
import nifty.Value;

public class WrappedInfixExpr implements CodeValue {
    private CodeValue left;
    private CodeValue right;
    private String src;
    private String op;
    
    public WrappedInfixExpr(CodeValue left, String op, CodeValue right, String src) {	
	this.left = left;
	this.op = op;
	this.right = right;
	this.src = src;
    }

    public Intended sideEffects() {
	return left.sideEffects().compose(right.sideEffects());
    }

    public Value returnVal() {
	return new InfixExpr(left.returnVal(), op, right.returnVal());
    }

    public String toString() {
	return src;
    }
}
