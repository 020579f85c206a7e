/*
 * Draws a GridModel as a text table in a monospaced font. Each paint reads every cell's text once
 * and sizes each column to its widest cell plus padding on both sides. It then draws the text and
 * the grid lines. Last, it stores the total size as the preferred size and asks for layout again,
 * so an enclosing scroll pane picks up the new size.
 */
package srcview;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JPanel;

public class GridPanel extends JPanel {
    private GridModel model;
    private Dimension size;
    
    private static final int cellPad = 2;
    
    public GridPanel(GridModel model) {
        this.model = model;
        size = new Dimension(0, 0);
        
        setFont(new Font("Courier", Font.PLAIN, 12));
    }
    
    public Dimension getPreferredSize() {
        return size;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        
        // Row height is the padding plus the font's largest ascent and descent, so every row fits
        // any glyph.
        int lineHeight = 
            cellPad + g.getFontMetrics().getMaxAscent() +
                        g.getFontMetrics().getMaxDescent();
        int totalHeight = model.numRows() * lineHeight;
            
        // The texts are cached so the model is asked for each cell once per paint, in the
        // measuring pass, and the drawing pass reuses them.
        String[][] cache = new String[model.numColumns()][model.numRows()];
        int[] columnWidths = new int[model.numColumns()];
        for (int c = 0; c < model.numColumns(); c++) {
            columnWidths[c] = 0;
            for (int r = 0; r < model.numRows(); r++) {
                cache[c][r] = model.at(c, r).toString();
                int width = 
                    2 * cellPad + g.getFontMetrics().stringWidth(cache[c][r]);
                if (width > columnWidths[c])
                    columnWidths[c] = width;
            }
        }
        
        int totalWidth = 0;
        for (int w : columnWidths)
            totalWidth += w;
        size = new Dimension(totalWidth, totalHeight);
        
        int left = 0;
        g.drawLine(0, 0, 0, totalHeight);
        for (int c = 0; c < model.numColumns(); c++) {
            for (int r = 0; r < model.numRows(); r++) {
                // Baselines sit one maximum ascent below each row's top; for example, with a 10
                // pixel ascent and 15 pixel rows, row 2 is drawn at 40.
                g.drawString(cache[c][r],
                        left + cellPad,
                        g.getFontMetrics().getMaxAscent() + r * lineHeight);
            }
            left += columnWidths[c];
            g.drawLine(left, 0, left, totalHeight);
        }
        
        // Using <= draws one more horizontal line than there are rows, which closes the bottom
        // edge.
        for (int r = 0; r <= model.numRows(); r++) {
            g.drawLine(0, r * lineHeight, totalWidth, r * lineHeight);
        }
        
        revalidate();
    }
}
