package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The main window and the program's start. It holds the options that the menus set, and the
 * classes that are loaded.
 */
public class JoGa extends JFrame {

	/* outputs */
	public static boolean log = false;
	public static boolean results = false;
	public static boolean genZipFile = false;
	/* optimizations */
	public static boolean noDebugInfo = false;
	public static boolean cpcompress = false;
	public static boolean noRemove = false;
	public static boolean rmClasses = true;
	public static boolean rmMethods = true;
	public static boolean rmFields = true;
	public static boolean rmByteCode = false;
	public static boolean mgClasses = false;
	public static boolean inlining = false;
	public static boolean noRename = false;
	public static boolean renPackages = false;
	public static boolean renClasses = false;
	public static boolean renMethods = false;
	public static boolean renFields = false;
	public static boolean noCodeOpti = false;
	public static boolean optimizeSlotOrder = false;
	public static boolean optimizeSlotWidth = false;
	public static boolean analyseLiveness = true;
	public static boolean analyseConstants = true;
	public static boolean optimizeDeadLocals = true;
	public static boolean optimizeForTime = false;

	/** where the passes write the log; open while a run with "generate log file" goes on */
	public static PrintStream logfile;
	/** dotted name of the class marked as main class, or null */
	public static String mainclass;
	/** number of loaded classes and their bytes */
	public static int classCount;
	public static long filesSize;
	public static TreeTable jgTreeTable;
	public static Color bgColor = Color.white;

	private static String inputFileName;
	private static String inputDirName;
	private static String outputDir;
	private static String zipFileName = "joga.zip";
	private static String logFileName = "joga.log";
	private static String resultsFileName = "joga.results";

	/** the class file loader or the run, whichever was started last; a run that waits keeps it */
	public Thread jgWorker;
	/** class name -> ClassEntry of every loaded class */
	public HashMap classEntries = new HashMap();
	/** the files and directories chosen with "add classes" */
	public ArrayList addedPaths = new ArrayList();
	/** the class path roots the loaded classes lie below */
	public ArrayList classPathRoots = new ArrayList();
	/** the maps the tree table shows: class name -> ClassInfo, full name -> MemberRef */
	HashMap classes = new HashMap();
	HashMap members = new HashMap();
	HashMap fields = new HashMap();

	public JTextArea logPanel = new JTextArea(8, 60);
	public JLabel statusLabel = new JLabel(" ");
	public JProgressBar progressBar = new JProgressBar();
	public JButton transformButton;
	public JButton cancelButton = new JButton("Cancel");
	private JButton continueButton;
	public JMenu typeMenu;
	private JMenu classesMenu = new JMenu("Classes");
	private JMenuItem startItem;

	public JoGa() {
		super("JoGa");
		jgTreeTable = new TreeTable(classes, members, fields);

		StartAction start = new StartAction(this, this);
		classesMenu.add(new AddClassesAction(this, this));
		JMenuItem removeItem = new JMenuItem("remove selected classes");
		removeItem.addActionListener(e -> removeSelectedClasses());
		classesMenu.add(removeItem);
		classesMenu.add(new RemoveAllAction(this, this));
		classesMenu.addSeparator();
		classesMenu.add(new NewAction(this, this));
		classesMenu.addSeparator();
		startItem = classesMenu.add(start);
		typeMenu = new OptimizationMenu(this);
		JMenu helpMenu = new JMenu("Help");
		helpMenu.add(new AboutAction(this, this));
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(classesMenu);
		menuBar.add(typeMenu);
		menuBar.add(new OutputsMenu(this, this));
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);

		transformButton = new JButton(start);
		// the Start menu item is on and off with the button
		transformButton.addPropertyChangeListener("enabled", e -> startItem.setEnabled(transformButton.isEnabled()));
		continueButton = new JButton(new ContinueAction(this, this));
		cancelButton.addActionListener(e -> {
			if (jgWorker != null)
				jgWorker.interrupt();
		});
		JPanel buttons = new JPanel();
		buttons.add(transformButton);
		buttons.add(continueButton);
		buttons.add(cancelButton);

		logPanel.setEditable(false);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(jgTreeTable), new JScrollPane(logPanel));
		split.setResizeWeight(0.7);
		JPanel status = new JPanel(new BorderLayout());
		status.add(statusLabel, BorderLayout.CENTER);
		status.add(progressBar, BorderLayout.EAST);
		JPanel south = new JPanel(new BorderLayout());
		south.add(buttons, BorderLayout.NORTH);
		south.add(status, BorderLayout.SOUTH);

		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new ExitOnCloseAdapter());
		resetFrame(this);
		setSize(800, 600);
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> new JoGa().setVisible(true));
	}

	/** the table's selected rows are removed, and their classes from what a run sees */
	private void removeSelectedClasses() {
		jgTreeTable.removeRows(jgTreeTable.getSelectedRows());
		classEntries.keySet().retainAll(classes.keySet());
		classCount = classEntries.size();
		TreeTable.model.fireTableDataChanged();
	}

	public static String installDir() {
		return System.getProperty("user.dir");
	}

	public static String outputDir() {
		return outputDir;
	}

	public static void setOutputDir(String dir) {
		outputDir = dir;
	}

	public static String inputFileName() {
		return inputFileName;
	}

	public static void setInputFileName(String name) {
		inputFileName = name;
	}

	public static String inputDirName() {
		return inputDirName;
	}

	public static void setInputDirName(String name) {
		inputDirName = name;
	}

	public static String zipFileName() {
		return zipFileName;
	}

	public static void setZipFileName(String name) {
		zipFileName = name;
	}

	public static String logFileName() {
		return logFileName;
	}

	/** a null name (the dialog was cancelled) leaves the name as it was */
	public static void setLogFileName(JoGa app, String name) {
		if (name != null) {
			logFileName = name;
			app.updateLogPanel("log file: " + name + "\n");
		}
	}

	public static String resultsFileName() {
		return resultsFileName;
	}

	public static void setResultsFileName(JoGa app, String name) {
		if (name != null) {
			resultsFileName = name;
			app.updateLogPanel("result file: " + name + "\n");
		}
	}

	/**
	 * while classes load, the table, Start, Continue and Cancel are off; when loaded, they come
	 * back: Start when no run is alive, Continue and Cancel when a run waits at its pause
	 */
	public static void setClassesLoaded(JoGa app, boolean loaded) {
		boolean paused = runAlive(app);
		boolean start = loaded && !paused && !app.classEntries.isEmpty();
		app.transformButton.setEnabled(start);
		app.startItem.setEnabled(start);
		app.continueButton.setEnabled(loaded && paused);
		app.cancelButton.setEnabled(loaded && paused);
		app.classesMenu.setEnabled(loaded);
		jgTreeTable.setEnabled(loaded);
	}

	/** a run has started and not ended; the Classes menu is on only while it waits at its pause */
	static boolean runAlive(JoGa app) {
		return app.jgWorker instanceof OptimizeThread && app.jgWorker.isAlive();
	}

	/** checked classes have their member references resolved; others go through ClassChecker */
	public static void setAllChecked(JoGa app, boolean checked) {
		for (Iterator it = app.classEntries.values().iterator(); it.hasNext();)
			((ClassEntry) it.next()).javaClass.unresolved = !checked;
	}

	/** back to the state of a new window: nothing loaded, nothing logged */
	public static void resetFrame(JoGa app) {
		app.classEntries.clear();
		app.classes.clear();
		app.members.clear();
		app.fields.clear();
		app.addedPaths.clear();
		app.classPathRoots.clear();
		mainclass = null;
		classCount = 0;
		filesSize = 0l;
		jgTreeTable.setClasses(app.classes);
		TreeTable.model.fireTableDataChanged();
		app.logPanel.setText("");
		app.statusLabel.setText(" ");
		app.progressBar.setValue(0);
		app.continueButton.setEnabled(false);
		app.cancelButton.setEnabled(false);
		app.typeMenu.setEnabled(true);
		setClassesLoaded(app, true);
	}

	public static JMenuItem getStartMenu(JoGa app) {
		return app.startItem;
	}

	public static JButton getStartButton(JoGa app) {
		return app.transformButton;
	}

	public static JButton getContinueButton(JoGa app) {
		return app.continueButton;
	}

	public static JMenu getClassesMenu(JoGa app) {
		return app.classesMenu;
	}

	public void setAllowReorderClasses(boolean allow) {
		jgTreeTable.getTableHeader().setReorderingAllowed(allow);
	}

	/* the worker threads hand their output over to the Swing thread */

	public void updateLogPanel(String text) {
		SwingUtilities.invokeLater(new LogAppender(this, text));
	}

	public void updateStatusLabel(String text) {
		SwingUtilities.invokeLater(new StatusTextSetter(this, text));
	}

	public void updateStatusBar(int value) {
		SwingUtilities.invokeLater(new ProgressUpdater(this, value));
	}

	public void setStatusBarMax(int max) {
		SwingUtilities.invokeLater(() -> progressBar.setMaximum(max));
	}
}
