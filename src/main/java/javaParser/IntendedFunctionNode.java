package javaParser;

/**
 * Implemented by nodes that can supply their getIntended text.
 */
public interface IntendedFunctionNode {
    public String getIntended();
}
