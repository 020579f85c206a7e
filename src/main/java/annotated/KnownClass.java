package annotated;

import java.util.HashSet;

/**
 * The type of a Module that is already known, such as the type of <code>this</code>.
 */
public class KnownClass extends TypeName {
	private Module known;

	public KnownClass(Module known) {
		super(known, new HashSet<String>(), known.name());
		this.known = known;
	}

	/** @return the known Module */
	public Module getClassFor() { return known; }
}
