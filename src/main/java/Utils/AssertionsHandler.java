/*
 * One process-wide instance gathers the assertions of all runs under its lock and builds a summary
 * line followed by one PASSED or FAILED line for each.
 */
package Utils;

import java.util.LinkedList;

/**
 * Collects the assertions of all runs and reports them after the job.
 */
public class AssertionsHandler {

	private static AssertionsHandler assertionsHandler = null;
	private LinkedList<ASTRAssertion> assertions = new LinkedList<>();

	public static synchronized AssertionsHandler getInstance() {
		if (assertionsHandler == null)
			assertionsHandler = new AssertionsHandler();
		return assertionsHandler;
	}

	public synchronized void addAssertion(ASTRAssertion assertion) {
		assertions.add(assertion);
	}

	public synchronized String getAssertionsReport() {
		int passed = 0;
		String lines = "";
		for (ASTRAssertion assertion : assertions) {
			// Each stored value must be non-null, since unboxing a null Boolean throws
			// NullPointerException. Example: two true and one false give "2 passed, 1 failed."
			if (assertion.getValue())
				passed++;
			lines += (assertion.getValue() ? "PASSED: " : "FAILED: ") + assertion.getMessage() + "\r\n";
		}
		return "Assertions report: " + passed + " passed, " + (assertions.size() - passed) + " failed.\r\n" + lines;
	}
}
