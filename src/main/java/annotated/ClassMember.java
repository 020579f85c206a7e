package annotated;

/**
 * A member of a class (field or method) with its modifiers.
 */
public interface ClassMember {
	/** makes this member public */
	public void setPublic();
	/** makes this member protected */
	public void setProtected();
	/** makes this member private */
	public void setPrivate();
	/** makes this member static */
	public void setStatic();

	/** @return <code>true</code>, if and only if, the member is public */
	public boolean isPublic();
	/** @return <code>true</code>, if and only if, the member is protected */
	public boolean isProtected();
	/** @return <code>true</code>, if and only if, the member is private */
	public boolean isPrivate();
	/** @return <code>true</code>, if and only if, the member is static */
	public boolean isStatic();
}
