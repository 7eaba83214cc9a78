/*
 * Prints the command-line usage, then writes a minimal example job of one batch, one test, one
 * configuration and two actions to example-job.xml in the working directory and prints its
 * absolute path.
 */
package Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * Shown when the program starts without a job file: how to run it, and an example job to start from.
 */
public class UserHelper {

	private static final String EXAMPLE_JOB_FILE = "example-job.xml";

	public void start() throws FileNotFoundException, UnsupportedEncodingException {
		// HelpTest looks for this argument list in the output, so changing it breaks that test.
		System.out.println("Usage: java -jar simple-test-runner.jar <job.xml> [-narrate] [-applitoolslogs] [-var[name,value]]...");
		System.out.println("  <job.xml>          the job to run: batches, tests, configurations and actions");
		System.out.println("  -narrate           print each action as it is performed");
		System.out.println("  -applitoolslogs    print the Eyes logs");
		System.out.println("  -var[name,value]   define an execution variable, read in the job as exevar[name] or ^name^");
		System.out.println();

		// Creating the writer truncates an existing example-job.xml and throws
		// FileNotFoundException when the file cannot be made; both exceptions go to the caller.
		PrintWriter writer = new PrintWriter(EXAMPLE_JOB_FILE, "UTF-8");
		writer.println("<Job concurrent_runs=\"1\">");
		writer.println("\t<batch name=\"Example batch\">");
		writer.println("\t\t<test appname=\"Example app\" testname=\"Example test\">");
		writer.println("\t\t\t<configuration>");
		// The configuration names eyes-settings.xml by a relative path; that file is not written
		// here.
		writer.println("\t\t\t\t<applitools>eyes-settings.xml</applitools>");
		writer.println("\t\t\t\t<driver>chrome</driver>");
		writer.println("\t\t\t\t<viewport width=\"800\" height=\"600\"/>");
		writer.println("\t\t\t</configuration>");
		writer.println("\t\t\t<execute>");
		writer.println("\t\t\t\t<action type=\"navigate\">https://example.com</action>");
		writer.println("\t\t\t\t<action type=\"checkWindow\">Home page</action>");
		writer.println("\t\t\t</execute>");
		writer.println("\t\t</test>");
		writer.println("\t</batch>");
		writer.println("</Job>");
		writer.close();
		System.out.println("An example job was written to " + new File(EXAMPLE_JOB_FILE).getAbsolutePath());
	}
}
