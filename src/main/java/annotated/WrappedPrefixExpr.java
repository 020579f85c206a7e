/*
 * Keeps a unary prefix expression's operator, operand and source text, passing the operand's side
 * effects through and building a PrefixExpr for the value.
 */
package annotated;

import nifty.Intended;
import nifty.PrefixExpr;
import nifty.Value;

public class WrappedPrefixExpr implements CodeValue {
    private CodeValue arg;
    private String op;
    private String src;
    
    public WrappedPrefixExpr(String op, CodeValue arg,  String src) {	
	this.arg = arg;
	this.op = op;
	this.src = src;
    }

    public Intended sideEffects() {
	return arg.sideEffects();
    }

    public Value returnVal() {
	return new PrefixExpr(op, arg.returnVal());
    }

    public String toString() {
	return src;
    }
}
