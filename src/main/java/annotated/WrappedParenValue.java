/*
 * Wraps a parenthesised expression so its side effects pass straight through, while its value is
 * the inner value wrapped in a ParenExpr.
 */
package annotated;

import nifty.Intended;
import nifty.ParenExpr;
import nifty.Value;

public class WrappedParenValue implements CodeValue {
    private CodeValue cv;
    private String src;

    public WrappedParenValue(CodeValue cv, String src) {
	this.cv = cv;
	this.src = src;
    }
    
    public Intended sideEffects() {
	return cv.sideEffects();
    }
    
    public Value returnVal() {
	return new ParenExpr(cv.returnVal());
    }

    public String toString() {
	return src;
    }
}
