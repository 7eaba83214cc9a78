package Utils;

/**
 * Settings shared by the whole run; Main sets them from the command line before any job code runs.
 */
public class ASTRConsts {

	/**
	 * Null until set. It has no default.
	 */
	public static String VERSION;
	public static boolean NARRATE = false;
	public static boolean APPLITOOLS_LOGS = false;
	/**
	 * Set when the job has a consequent script, so the result URLs are kept in the environment.
	 */
	public static boolean KEEP_ENVS = false;
}
