/*
 * Shows one intended function as a two-column table of state variables and their values, with a
 * combo box above it for picking a branch condition. setFunc walks a chain of branches and maps
 * each condition to its true-branch assignment, or takes a lone assignment directly. refresh then
 * finds the active assignment, copies its variables and values into the lists the grid reads
 * through the GridModel methods, and repaints. Choosing a condition in the combo box triggers
 * refresh through actionPerformed, and each refresh hands focus to an optional panel.
 */
package srcview;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

import nifty.Assignment;
import nifty.Branch;
import nifty.Intended;
import nifty.Value;

public class IntendedFunctionView
        extends JPanel
        implements ActionListener, GridModel {
    private Intended func;
    private JComboBox conditions;
    private GridPanel grid;
    
    /**
     * Identity map from each condition in the combo box to the assignment taken when that
     * condition holds; it is null until setFunc is called.
     */
    private Map<Value, Assignment> condToAssign;
    /**
     * Set when the function is a lone assignment; while it is non-null, refresh ignores the combo
     * box.
     */
    private Assignment solo;
    /**
     * Parallel lists: the value at each index belongs to the variable at the same index.
     */
    private ArrayList<Value> vars;
    private ArrayList<Value> values;
    
    private JPanel focusTarget;
    
    public IntendedFunctionView() {
        this.setLayout(new BorderLayout());
        
        grid = new GridPanel(this);
        this.add(new JScrollPane(grid), BorderLayout.CENTER);
        
        conditions = new JComboBox();
        conditions.setEditable(false);
        conditions.addActionListener(this);
        this.add(conditions, BorderLayout.NORTH);
        
        func = null;
        condToAssign = null;
        solo = null;
        focusTarget = null;
        
        vars = new ArrayList<Value>();
        values = new ArrayList<Value>();
    }

    public void setFocusTarget(JPanel focusTarget) {
        this.focusTarget = focusTarget;
    }
    
    public void setFunc(Intended func) {
        this.func = func;
        condToAssign = new IdentityHashMap<Value, Assignment>();
        solo = null;
        
        conditions.removeAllItems();
        if (func instanceof Branch) {
            Branch curr = (Branch) func;
            // Follows false branches down the chain, so the conditions appear in chain order; the
            // loop ends when falseBranch returns null.
            while (curr != null) {
                conditions.addItem(curr.condition());
                // Keys are kept by identity, so conditions with the same text keep their own
                // assignments.
                condToAssign.put(curr.condition(), curr.trueBranch());
                curr = curr.falseBranch();
            }
        } else if (func instanceof Assignment) {
            solo = (Assignment) func;
        }
        
        // For a function that is neither a branch nor an assignment, the map stays empty and solo
        // stays null, so no assignment is active and only the header row shows.
        refresh();
    }
    
    /**
     * Table-model form of the same data, with its own lists and column names; its refresh follows
     * the outer one but notifies table listeners instead of repainting.
     */
    private class IFModel extends AbstractTableModel implements ActionListener {
        private ArrayList<Value> vars;
        private ArrayList<Value> values;
        
        public IFModel() {
            vars = new ArrayList<Value>();
            values = new ArrayList<Value>();
        }
        
        public void actionPerformed(ActionEvent e) {
            refresh();
        }
        
        public void refresh() {
            vars = new ArrayList<Value>();
            values = new ArrayList<Value>();
            
            Assignment active = null;
            if (solo == null) {
                for (Value cond : condToAssign.keySet()) {
                    // Matched by reference against the selected item, so only the condition object
                    // that setFunc added counts.
                    if (cond == conditions.getSelectedItem()) {
                        active = condToAssign.get(cond);
                    }
                }
            } else {
                active = solo;
            }
            
            if (active != null) {
                for (Value var : active.stateVars()) {
                    vars.add(var);
                    values.add(active.valueFor(var));
                }
            }
            
            fireTableDataChanged();
        }
        
        public String getColumnName(int col) {
            switch (col) {
            case 0 : return "Variable";
            case 1 : return "Value";
            default :
                throw new IllegalArgumentException("Illegal column #" + col);
            }
        }

        public int getRowCount() {
            return vars.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public Object getValueAt(int row, int col) {
            switch (col) {
            case 0: return vars.get(row);
            case 1: return values.get(row);
            default :
                throw new IllegalArgumentException("Illegal column #" + col);
            }
        }
        
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            throw new UnsupportedOperationException();
        }
    }
    
    public void actionPerformed(ActionEvent e) {
        refresh();
    }
    
    /**
     * The lists are replaced rather than cleared, then filled in the order of the assignment's
     * stateVars; with no selected condition or an empty map, no assignment is active and both
     * lists stay empty.
     */
    public void refresh() {
        vars = new ArrayList<Value>();
        values = new ArrayList<Value>();
        
        Assignment active = null;
        if (solo == null) {
            for (Value cond : condToAssign.keySet()) {
                // Compared by reference, matching the identity keys of the map.
                if (cond == conditions.getSelectedItem()) {
                    active = condToAssign.get(cond);
                }
            }
        } else {
            active = solo;
        }
        
        if (active != null) {
            for (Value var : active.stateVars()) {
                vars.add(var);
                values.add(active.valueFor(var));
            }
        }
        
        grid.repaint();
        
        // Hands focus to the panel given to setFocusTarget, if there is one, after each refresh.
        if (focusTarget != null)
            focusTarget.requestFocusInWindow();
    }

    public int numRows() {
        // One extra row holds the headings; with three variables the grid has four rows.
        return vars.size() + 1;
    }

    public int numColumns() {
        return 2;
    }

    /**
     * Row 0 holds the column headings, so data row r reads list index r - 1; for example, at(1, 2)
     * returns values.get(1).
     */
    public Object at(int c, int r) {
        if (c == 0) {
            return (r == 0)  ?  "States"  :  vars.get(r - 1);
        } else if (c == 1) {
            return (r == 0)  ?  "Values"  :  values.get(r - 1);
        } else {
            throw new IllegalArgumentException(c + " is not in bounds");
        }
    }
}
