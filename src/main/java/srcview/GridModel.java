/*
 * Supplies a grid of cells, addressed column first, then row.
 */
package srcview;

public interface GridModel {
    public int numRows();
    public int numColumns();
    public Object at(int c, int r);
}
