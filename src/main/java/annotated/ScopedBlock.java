/*
 * Wraps a Block in its own scope and, when tracing, strips values local to the block from the
 * block's Nifty function. makeTrace traces the contents first, then records for itself the
 * contents' function filtered through keepOnly with a KillLocal keeper. That keeper keeps only
 * values still visible from the enclosing scope. accept visits the block, then its contents, then
 * calls closeBlock so a visitor can track nesting.
 */
package annotated;

import nifty.ArrayElement;
import nifty.ChainValue;
import nifty.Identity;
import nifty.Keeper;
import nifty.SpecFunc;
import nifty.Value;

/**
 * A Java body of code that is made up of multiple
 * lines of code that exist in their own scope.
 *
 * Example, "{ int x; x = 5; }"
 */
public class ScopedBlock extends Code implements Visitable {
	private Block contents;
  private KillLocal purger;

	// Compile-time testing flags
  private static final boolean debug = false;
	private static final boolean debugAccept = false;
  private static final boolean debugHeap = false;

	/** Constructor -- sets the parent and the line */
	public ScopedBlock(Scope parent, int line) {
		super(parent, line);
    purger = new KillLocal();
	}

	/** Sets its contents */
	public void setContents(Block block) {
		this.contents = block;
		// Reparents the block to this scope, so names declared inside it resolve through this
		// block's chain.
		if(block != null) block.setParent(this);
	}

	/** @return <code>this</code>'s contents */
	public Block getContents() { return contents; }

	/* generate Nifty functions */
	public void makeTrace(TraceTable table) {
		if(debug) System.err.println("building ScopedBlock code");
    // An empty block records the Identity, so it changes nothing.
    if(contents == null)
      table.trace(this,new Identity());
    else {
      contents.makeTrace(table);
   		// contents.makeTrace must have recorded an entry for the contents; without one the block's
   		// function cannot be built and an IllegalStateException is thrown.
   		if(!table.hasFrom(contents)) {
				System.out.println("contents: " + contents);
				throw new IllegalStateException();
			}
      table.trace(this,table.forCode(contents).keepOnly(purger));
    }
	}

	/** accepts this instance and sends that to it's contents instance's accept */
	public void accept(Visitor visitor) {
		if(debugAccept) System.out.println("ScopedBlock.accept: " + toString());
		visitor.visit(this);
		if(contents != null)
			contents.accept(visitor);
		visitor.closeBlock();
	}

  /* removes local variables from the trace */
  private class KillLocal implements Keeper {
    public boolean keep(Value v) {
			// For a chained value only the first link decides whether it survives, so a.b is
			// judged by a.
			if(v instanceof ChainValue) v = ((ChainValue)v).nth(0);

			// Special functions and the return value always survive leaving the block.
			if(v instanceof SpecFunc) return true;
			else if(v.toString().equals("return")) return true;
      else {
        // An array element is judged by its array, so a[i] is kept exactly when a is.
        if(v instanceof ArrayElement)
          v = ((ArrayElement)v).array();

				// Resolution uses getParent(), the scope outside this block, so a variable
				// declared only inside the block is unknown there and is dropped.
				boolean ret = getParent().stateInScope(v.toString())
					|| Scope.findWherever(getParent(), getParent().getImports(), v.toString()) != null;

        if(debugHeap) {
	        System.err.println();
          System.err.println("\tarray: " + v.toString());
          System.err.println("\tincluding: " + ret);
	        System.err.println();
        }

        return ret;
      }
    }
  }
}
