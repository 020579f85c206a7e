/*
 * Models an array access such as a[i][j]. Its side effects compose the base's effects with each
 * index's in order, and its value is an ArrayElement built from the base value and the index
 * values.
 */
package annotated;

import java.util.ArrayList;

import nifty.ArrayElement;
import nifty.Intended;
import nifty.Value;

public class WrappedArrayElement implements CodeValue {
	private CodeValue basis;
	private ArrayList<CodeValue> indices;
	private String src;

	public WrappedArrayElement(CodeValue basis, ArrayList<CodeValue> indices, String src) {
		this.basis = basis;
		this.indices = indices;
		this.src = src;
	}

	public Intended sideEffects() {
		Intended base = basis.sideEffects();
		// Index order is kept, so for a[f()][g()] the effects of f and then g are composed after
		// those of a.
		for(CodeValue index : indices)
			base = base.compose(index.sideEffects());
		return base;
	}

	public Value returnVal() { return arrayVal(); }

	public ArrayElement arrayVal() {
		Value basisVal = basis.returnVal();
		// This local list shadows the field: the field holds CodeValues, this one their Values.
		ArrayList<Value> indices = new ArrayList<Value>();
		for(CodeValue index : this.indices)
			indices.add(index.returnVal());
		return new ArrayElement(basisVal, indices);
	}

	public String toString() {
		return src;
	}
}
