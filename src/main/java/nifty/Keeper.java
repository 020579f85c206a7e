package nifty;

/**
 * Decides which variables an intended function keeps (see Intended.keepOnly).
 */
public interface Keeper {
    /** @return true if, and only if, the variable <code>v</code> is to be kept */
    public boolean keep(Value v);
}
