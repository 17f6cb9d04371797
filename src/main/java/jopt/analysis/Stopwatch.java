package jopt.analysis;

import java.text.MessageFormat;

/**
 * A flexible stop watch.
 *
 * Can be used to log times of operations (which potentially consist of more
 * than one step).<p>
 *
 * Very little error checking is done.<p>
 *
 * @usage Stopwatch sw = new Stopwatch();
 *	sw.start(); doSomething(); sw.split("bytecode reading");
 *	doSomethingElse(); sw.split("verify"); sw.stop();
 *	System.err.println(sw.get());
 */
public class Stopwatch {
	
	
	// *** FIELDS *****************************************************************
	
	protected String result = null;
	
	/**
	 * -1 here means "not running"; stop() does nothing while it holds that value.
	 */
	protected long startMillis; // system time at start
	protected long splitStartMillis; // system time at start/last split
	protected boolean started;
	
	
	// *** CONSTRUCTORS ***********************************************************
	
	/**
	 * @param before first part of result message; can be arbitrary string
	 */
	public Stopwatch(String before) {
		result = before;
		startMillis = -1;
		started = false;
	}
	
	/**
	 * Use this constructor if no <code>before</code> message is required.
	 */
	public Stopwatch() {
		this("");
	}
	
	
	//*** METHODS ******************************************************************
	
	/**
	 * Starts stopwatch, appending the test description followed by a
	 * placeholder for the elapsed time.
	 * The time is formatted at stop() time with
	 * {@link java.text.MessageFormat MessageFormat}, with '0' for the
	 * elapsed time.
	 *
	 * @param test test description; can be arbitrary string (including formatting
	 * constructs for {@link java.text.MessageFormat MessageFormat})
	 */
	public void start(String test) {
		// started stays true after stop(), so every later start() separates its run from earlier
		// ones with "; ". The first start() uses a single space, and only if the before text is
		// not empty.
		if (started)
			result += "; ";
		else if (result.length()!=0)
			result += ' ';
		// An empty description adds no {0} placeholder, so this run's total time never appears in
		// the result.
		if (test.length()!=0)
			result += test + " {0}ms";
		startMillis = System.currentTimeMillis();
		// -1 means no split yet in this run. The first split() opens " (" and stop() closes ")".
		splitStartMillis = -1;
		started = true;
	}
	
	/**
	 * Like start(String), but without test description.
	 */
	public void start() {
		start("");
	}
	
	/**
	 * Splits off test, logging test and elapsed time (separately).
	 * (Like start(), doesn't handle wrong calls.)<br>
	 * Split can be used multiple times between start() and stop().<br>
	 * On stop(), the elapsed time since the last split/start until stop() is
	 * logged automatically as "remainder".<p>
	 *
	 * @see #start(String)
	 * @param test test description; can be arbitrary string or ""
	 */
	public void split(String test) {
		long now = System.currentTimeMillis();
		if (splitStartMillis==-1) {
			result += " (";
			// The first split measures from start(); later splits measure from the previous split.
			splitStartMillis = startMillis; // start()'s startMillis does the trick
		} else
			result += ", ";
		// Example: start at 1000 ms and split at 1200 ms append " (split1 200ms"; a further split
		// at 1400 ms appends ", split2 200ms".
		result += test + " " + (now-splitStartMillis) + "ms";
		splitStartMillis = now;
	}
	
	/**
	 * Like split(String), but doesn't take test identifier argument.
	 */
	public void split() {
		split("");
	}
	
	/**
	 * Stops stop watch; appends elapsed time.
	 * If stopwatch wasn't started, does nothing.
	 * (If there were splits before stop(), also logs elapsed time from
	 * split/start to stop, labeled with <code>test</code>.)<br>
	 * On the fly result formatting is possible.
	 * The exact meaning of the result format string is explained in the
	 * documentation of "MessageFormat.format()".
	 * The only formatting wild card used by the stopwatch is {0}, which is the
	 * elapsed time.
	 * Example: <code>"Looked up immediate dominator in {0,number,#,##0}ms"</code>
	 *
	 * @param test test description; can be arbitrary string or ""
	 * @return currently accumulated total time string (subject
	 * to formatting; see above)
	 */
	public String stop(String test) {
		if (startMillis!=-1) {
			long now = System.currentTimeMillis();
			if (splitStartMillis!=-1)
				result += ", " + test + " " + (now-splitStartMillis) + "ms)";
			// The whole accumulated string is formatted, so quotes or braces in before or test
			// texts act as format syntax. Placeholders from earlier runs were already replaced by
			// earlier stop() calls.
			result = MessageFormat.format(result, new Long(now-startMillis));
			// Reset so that a repeated stop() is a no-op.
			startMillis = -1;
		}
		return result;
	}
	
	/**
	 * Like stop(String), but label for last elapsed time defaults to "remainder".
	 */
	public String stop() {
		return stop("remainder");
	}
	
	/**
	 * Returns total time so far.
	 *
	 * @return currently accumulated total time string
	 * (stop() should have been called before to insure result is correct)
	 */
	public String get() {
		return result;
	}
	
	
	// *** MAIN ******************************************************************
	
	/**
	 * For testing only.
	 */
	static void main(String[] args) {
		try{
			Stopwatch sw = new Stopwatch("Test");
			sw.start("testing1");
			Thread.currentThread().sleep(200);
			sw.split("split1");
			Thread.currentThread().sleep(200);
			sw.split("split2");
			// Gives about "Test testing1 400ms (split1 200ms, split2 200ms, remainder 0ms);
			// testing2 200ms".
			sw.stop();
			sw.start("testing2");
			Thread.currentThread().sleep(200);
			sw.stop();
			System.err.println(sw.get());
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		
	}
}
