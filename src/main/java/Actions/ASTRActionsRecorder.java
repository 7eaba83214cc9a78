package Actions;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

/**
 * Records what the user does in the browser while a goManual action waits: the pages visited, the
 * clicks and the typed values, and gives them back as job actions.
 */
public class ASTRActionsRecorder extends Thread {

	/**
	 * Milliseconds between polls. Steps wait in the page's buffer until the next poll.
	 */
	private static final int POLLING_INTERVAL = 500;

	/**
	 * Installs the listeners once a page, then hands over what they recorded since the last call,
	 * after the page URL. Elements are named by an xpath: by id where they have one, else by position.
	 */
	private static final String RECORDING_SCRIPT =
			"if (!window.__astrSteps) {" +
			"  window.__astrSteps = [];" +
			"  var xpath = function(el) {" +
			"    if (el.id) return '//*[@id=\"' + el.id + '\"]';" +
			"    var parts = [];" +
			"    for (; el && el.nodeType == 1; el = el.parentNode) {" +
			"      var i = 1;" +
			"      for (var s = el.previousElementSibling; s; s = s.previousElementSibling) if (s.nodeName == el.nodeName) i++;" +
			"      parts.unshift(el.nodeName.toLowerCase() + '[' + i + ']');" +
			"    }" +
			"    return '/' + parts.join('/');" +
			"  };" +
			"  document.addEventListener('click', function(e) { window.__astrSteps.push({type: 'click', xpath: xpath(e.target)}); }, true);" +
			"  document.addEventListener('input', function(e) { window.__astrSteps.push({type: 'sendKeys', xpath: xpath(e.target), value: e.target.value}); }, true);" +
			"}" +
			"var steps = window.__astrSteps;" +
			"window.__astrSteps = [];" +
			"return [location.href].concat(steps);";

	private final WebDriver driver;
	/**
	 * volatile because stopRecording runs on another thread while this loop reads the flag.
	 */
	private volatile boolean isRecording = true;
	private final LinkedList<String> recordedActions = new LinkedList<>();
	private String lastUrl = null;
	private String lastTypedXpath = null;

	public ASTRActionsRecorder(WebDriver driver) {
		this.driver = driver;
		// A daemon thread, so a recorder still running never keeps the JVM alive.
		setDaemon(true);
	}

	@Override
	public void run() {
		while (isRecording) {
			collect();
			try {
				Thread.sleep(POLLING_INTERVAL);
			} catch (InterruptedException e) {
				// An interrupt ends polling the same way stopRecording does, and the last collect
				// below still runs.
				break;
			}
		}
		// One last poll after stopping, so steps made since the previous poll are kept.
		collect();
	}

	public void stopRecording() {
		isRecording = false;
	}

	private void collect() {
		List<Object> page;
		try {
			// The script returns [url, step...] and empties the page buffer, so each step comes
			// back only once.
			page = (List<Object>) ((JavascriptExecutor) driver).executeScript(RECORDING_SCRIPT);
		} catch (Exception e) {
			// The page may be loading or gone; the next poll tries again.
			return;
		}
		String url = (String) page.get(0);
		if (!url.equals(lastUrl)) {
			recordedActions.add("<action type=\"navigate\">" + escape(url) + "</action>");
			lastUrl = url;
			// Typing on a new page is never merged with typing recorded on the previous one.
			lastTypedXpath = null;
		}
		for (Object step : page.subList(1, page.size())) {
			Map<String, Object> event = (Map<String, Object>) step;
			// Escaped before the comparison with lastTypedXpath, which also holds the escaped
			// form.
			String xpath = escape((String) event.get("xpath"));
			if (event.get("type").equals("click")) {
				recordedActions.add("<action type=\"click\" by=\"xpath\" selector=\"" + xpath + "\"/>");
				// After a click, typing into the same field again gives a second sendKeys.
				lastTypedXpath = null;
			} else {
				// Typing into the same field again replaces the value recorded for it.
				if (xpath.equals(lastTypedXpath))
					recordedActions.removeLast();
				// The input event carries the whole field value, so clearBefore makes a replay end
				// with exactly that value.
				recordedActions.add("<action type=\"sendKeys\" by=\"xpath\" selector=\"" + xpath + "\" clearBefore=\"true\">"
						+ escape(String.valueOf(event.get("value"))) + "</action>");
				lastTypedXpath = xpath;
			}
		}
	}

	/**
	 * '&' goes first so the entities added later are not escaped again: "<" becomes "&lt;", not
	 * "&amp;lt;".
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * The recorded steps as job actions, one a line.
	 */
	public String getASTRCode() {
		// Empty string when nothing was recorded.
		return String.join(System.lineSeparator(), recordedActions);
	}
}
