/*
 * Builds and runs a Swing window for browsing Java source files together with their intended
 * functions. A NiftyState owns the loaded classes, the current class and method, and the renderer,
 * while the window only reflects that state. After each Open or Refresh, changeClass refills the
 * class and method lists, and selecting the first method fires MethodChooser, which makes that
 * method current. updateViewers then pushes the current intended function to the lower-right view
 * and repaints the source panel, which draws itself through the state. Arrow keys in the source
 * panel and the View menu change the renderer's position or mode and trigger the same refresh.
 */
package srcview;

import blackbox.ErrorListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

public class NiftyViewer extends JFrame {

    public NiftyViewer() {
        super();
        setTitle("Intended Function Verifier");
        setSize(600, 500);

        // set up the window so we can quit ...
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // Closing the frame does nothing by itself; Quitter handles both the window-close event
        // and the Exit menu item, and ends the process in either case.
        Quitter msQuit = new Quitter();
        // so we can open files ...
        Opener msOpen = new Opener();

        addWindowListener(msQuit);

        // we're managing a "nifty state" which is slightly more abstract and
        // tool-independent than the gui, which is what we're working on.
        state = new NiftyState();

        // listen for problems and tell
        // the user in a pop-up message ...
        state.addErrorListener(new ErrorHandler());

        // set up the file chooser ...
        File homeDir = new File(System.getProperty("user.dir"));
        fileChooser = new JFileChooser();
        // The chooser starts in the working directory and lists only directories and files ending
        // in .java, in any letter case.
        fileChooser.setFileFilter(new JavaFilter());
        fileChooser.setCurrentDirectory(homeDir);

        // create the menu bar ...
        JMenuBar mb = new JMenuBar();
        setJMenuBar(mb);

        // create the file menu
        JMenu file = new JMenu("File");
        mb.add(file);

        openFile = new JMenuItem("Open");
        openFile.addActionListener(msOpen);
        file.add(openFile);

        refresh = new JMenuItem("Refresh");
        // Refresh shares the Opener; its event source is not openFile, so it skips the dialog and
        // reloads the file last chosen through Open.
        refresh.addActionListener(msOpen);
        file.add(refresh);

        quit = new JMenuItem("Exit");
        quit.addActionListener(msQuit);
        file.add(quit);

        // create the view menu
        JMenu view = new JMenu("View");
        mb.add(view);

        ShowSelector ssSelector = new ShowSelector();

        showLimited = new JMenuItem("Methods/Loops only");
        showLimited.addActionListener(ssSelector);
        view.add(showLimited);

        showAll = new JMenuItem("All statements");
        showAll.addActionListener(ssSelector);
        view.add(showAll);

        // set up the window
        GridLayout twoRows = new GridLayout(2, 1);
        // The top half holds the scrolling source panel; the bottom half is split into the two
        // lists on the left and the intended function view on the right.
        getContentPane().setLayout(twoRows);

        // in the top row, the method viewer
        methodViewer = new MethodPanel();
        // Arrow keys reach UpDownKeys only while the source panel has focus, which its
        // paintComponent requests on every paint.
        methodViewer.addKeyListener(new UpDownKeys());
        getContentPane().add(withHeader(new JScrollPane(methodViewer),
                                        new JLabel("Source code")));

        // in the bottom row, both the method list and at the right the
        // intended function view ...
        JPanel bottomRow = new JPanel();
        GridLayout twoCols = new GridLayout(1, 2);
        bottomRow.setLayout(twoCols);
        getContentPane().add(bottomRow);

        // and the method and class lists in the left half ...
        JPanel allWhichLists = new JPanel();
        GridLayout methClss = new GridLayout(1, 2);
        allWhichLists.setLayout(methClss);
        bottomRow.add(allWhichLists);

        classList = makeList(new ClassChooser());
        allWhichLists.add(withHeader(classList, new JLabel("Class List")));

        methodList = makeList(new MethodChooser());
        allWhichLists.add(withHeader(methodList, new JLabel("Method List")));

        // and in the right half, the intended function view ...
        funcViewer = new IntendedFunctionView();
        funcViewer.setFocusTarget(methodViewer);
        funcViewer.setVisible(true);
        bottomRow.add(funcViewer);

        // Index of the current class within the class list, as found by changeClass.
        whichClass = 0;
    }

    public static void main(String[] args) {
        (new NiftyViewer()).setVisible(true);
    }

    private class Quitter extends WindowAdapter implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            close();
        }

        public void windowClosing(WindowEvent e) {
            close();
        }

        /**
         * Exits the whole JVM with status 0, so nothing runs after the window closes.
         */
        public void close() {
            System.exit(0);
        }
    }

    private class Opener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // Cancelling the dialog returns before the state is touched, so the previously chosen
            // file stays current.
            if (e.getSource() == openFile) {
                if (fileChooser.showOpenDialog(NiftyViewer.this) != JFileChooser.APPROVE_OPTION) {
                    return;
                }

                current = fileChooser.getSelectedFile();
            }

            // Tell state that we've got a new java class ...
            state.addClass(current);

            // The lists are rebuilt from the state before the class list is repainted, so the new
            // class is shown at once.
            changeClass();
            classList.repaint();
        }
    }

    private void changeClass() {
        MethodRef[] methods = state.getMethodList();

        // set up the method list ...
        methodList.setListData(methods);
        if (methods.length > 0) {
            // Selecting index 0 fires MethodChooser, so the first method becomes current without a
            // click; an empty method list leaves nothing selected.
            methodList.setSelectedIndex(0);
        }

        // and reset in the class list ...
        Object[] classes = state.getClassList();

        classList.setListData(classes);
        // Finds the list entry equal to the state's current class; if several match, the last one
        // wins, and if none matches, whichClass keeps its previous value.
        for (int i = 0; i < classList.getModel().getSize(); i++) {
            if (classList.getModel().getElementAt(i).equals(state.getCurrentClass())) {
                whichClass = i;
            }
        }

        updateViewers();
    }

    /**
     * Only the intended function view and the source panel are refreshed here; the two lists are
     * left as they are.
     */
    private void updateViewers() {
        // the intended function view has to reset ...
        funcViewer.setFunc(state.methodRenderer().currentIntendedFunction());

        methodViewer.repaint();
    }

    private class ClassChooser implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {
            // Class list entries come from state.getClassList and are cast to String; changeClass
            // then rebuilds both lists for the chosen class.
            String selected = (String) classList.getSelectedValue();

            state.setCurrentClass(selected);

            changeClass();
        }
    }

    private class MethodChooser implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {
            // Method list entries are the MethodRef objects from state.getMethodList, so the
            // selection can be handed straight to the state.
            MethodRef methRef = (MethodRef) methodList.getSelectedValue();

            state.setCurrentMethod(methRef);
            updateViewers();
        }
    }

    private class MethodPanel extends JPanel {

        public MethodPanel() {
            setFont(courier);
        }

        /**
         * The background is set before the state draws the current method over it. revalidate lets
         * the scroll pane pick up the new size from getPreferredSize, and requestFocus keeps arrow
         * keys going to UpDownKeys.
         */
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            setBackground(Color.white);

            state.renderCurrentMethod(g);

            revalidate();
            requestFocus();
        }

        public Dimension getPreferredSize() {
            // The size comes from the state, so the scroll area grows or shrinks with the method
            // being shown.
            return state.currentPreferredSize();
        }
    }

    private class UpDownKeys extends KeyAdapter {

        public void keyPressed(KeyEvent e) {
            switch (e.getKeyCode()) {
                case KeyEvent.VK_UP:
                case KeyEvent.VK_KP_UP:
                    state.methodRenderer().prevIntended();
                    break;

                case KeyEvent.VK_DOWN:
                case KeyEvent.VK_KP_DOWN:
                    state.methodRenderer().nextIntended();
                    break;

                default:
                    break;
            }
            // This runs for every key, not only the arrows, so any key press refreshes both views.
            updateViewers();
        }
    }

    private class ShowSelector implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == showLimited) {
                state.chooseShowLimited();
            } else if (e.getSource() == showAll) {
                state.chooseShowAll();
            }
            // Only the source panel is repainted; the intended function view keeps its content
            // until the next updateViewers.
            methodViewer.repaint();
        }
    }

    /**
     * Gives every list the same monospaced font and attaches the selection listener that drives
     * the state.
     */
    private JList makeList(ListSelectionListener l) {
        JList j = new JList();

        j.setFont(courier);
        j.addListSelectionListener(l);

        return j;
    }

    /**
     * Puts the header above the component in a BorderLayout, so the component takes all the
     * remaining space.
     */
    private JPanel withHeader(JComponent panel, JComponent header) {
        JPanel jp = new JPanel();

        jp.setLayout(new BorderLayout());
        jp.add(header, BorderLayout.NORTH);
        jp.add(panel, BorderLayout.CENTER);

        return jp;
    }
    private JList methodList;
    private JList classList;
    private int whichClass;
    private MethodPanel methodViewer;
    private NiftyState state;
    private JMenuItem openFile, refresh, quit, showLimited, showAll;
    private JFileChooser fileChooser;
    private File current;
    private IntendedFunctionView funcViewer;
    private static final boolean debug = false;
    private Font courier = new Font("Courier", Font.PLAIN, 12);

    private class JavaFilter extends FileFilter {

        public boolean accept(File f) {
            String lc = f.getName().toLowerCase();
            // Directories must be accepted so the user can navigate into them in the chooser.
            return f.isDirectory() || lc.endsWith(".java");
        }

        public String getDescription() {
            return "Java source files";
        }
    }

    private class ErrorHandler implements ErrorListener {

        public void errorMessage(String s) {
            // With a null parent, the dialog is not tied to this window.
            JOptionPane.showMessageDialog(null, s);
        }
    }
}
