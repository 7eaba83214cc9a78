/*
 * Runs a test script written as XML nodes against a browser driver and Applitools Eyes. handle
 * routes each node by name: an "action" node becomes an ActionPerformer subclass picked by its
 * type attribute, an "if" node runs its children when a condition holds, and any other name is
 * treated as a call to a stored action block. Attribute values are read through XMLHandler
 * together with localVariables, a string map that blocks, scripts and function actions write into
 * and later actions read from. Each action is gated by labels and skip state, then runs perform
 * and finalize, and its failures go to handleError. Crawl, iterate and compare actions build child
 * handlers that copy the variables and run nested nodes.
 */
package Actions;

import Core.SiteMapExtractor;

import Utils.ASTRAssertion;
import Utils.ASTRConsts;
import Utils.ATTRIBUTE;
import Utils.AssertionsHandler;
import Utils.Holders;
import Utils.LinksContainer;
import Utils.TestUtils;
import Utils.XMLHandler;

import com.applitools.eyes.MatchLevel;
import com.applitools.eyes.RectangleSize;
import com.applitools.eyes.Region;
import com.applitools.eyes.TestResults;
import com.applitools.eyes.selenium.Eyes;
import com.applitools.eyes.selenium.StitchMode;
import com.applitools.eyes.selenium.fluent.SeleniumCheckSettings;
import com.applitools.eyes.selenium.fluent.Target;

import io.appium.java_client.AppiumDriver;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.UnexpectedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingFormatArgumentException;
import java.util.Scanner;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.UnsupportedAttributeException;
import org.json.JSONException;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A handler is one script scope. Its variables, skip counter and disabled flag last as long as the
 * instance does, so child handlers made for a crawl, an iteration or a comparison start with fresh
 * flags and only copied variables.
 */
public class ActionsHandler {

	/**
	 * Wait in seconds that waitForIsDisplayed uses when a node has no implicit_wait attribute.
	 */
	private static final int DEFAULT_WAIT_TIME_OUT = 5;

	private TestUtils testUtils;
	/**
	 * Labels of the current run. shouldBePerformed checks them against each action's ifLabeled and
	 * ifNotLabeled attributes, and the same set object is handed to every child handler.
	 */
	private HashSet<String> labels;
	/**
	 * String values used while resolving attribute text. They come from the runner, from block
	 * attributes, from executeJs and function-action outputs, and from the "url" entry that a
	 * crawl gives each child handler.
	 */
	private HashMap<String, String> localVariables;
	/**
	 * Filled only by executeJs when its script returns a WebElement, under the same name as the
	 * string form. getElement reads it through the elementvariable attribute.
	 */
	private HashMap<String, WebElement> localElementVariables;
	/**
	 * Set only on child handlers made by iterateElements. getElement falls back to it when a node
	 * has no by/selector pair, and executeJs passes it to scripts as arguments[0].
	 */
	private WebElement defaultElement = null;
	/**
	 * Once onError="skipIteration" sets this, shouldBePerformed rejects every later action of this
	 * handler, and nothing here clears it. Inside a crawl or an iteration it therefore stops only
	 * the current item's child handler.
	 */
	private boolean isDisabled = false;
	/**
	 * Number of upcoming action nodes to drop. onError="skip:N" sets it and shouldBePerformed uses
	 * up one per action node it looks at.
	 */
	private int stepsToSkip = 0;

	/**
	 * The runner's variables are copied into a new map, so puts made by this handler do not reach
	 * the runner's own map.
	 */
	public ActionsHandler(TestUtils testUtils, HashSet<String> labels) {
		this.testUtils = testUtils;
		this.labels = labels;
		HashMap<String, String> inheritedLocalVars = testUtils.getApplitoolsSeleniumTestRunner().getLocalVariables();
		localVariables = new HashMap<String, String>();
		localElementVariables = new HashMap<String, WebElement>();
		importLocalVariables(inheritedLocalVars);
	}

	/**
	 * Copies the entries one by one, and a later entry replaces an existing key. Child handlers
	 * call this a second time with the parent's map, so parent values override the runner's values
	 * of the same name.
	 */
	private void importLocalVariables(HashMap<String, String> inheritedLocalVars) {
		for (Map.Entry<String, String> localVar : inheritedLocalVars.entrySet()) {
			addToLocalVariables(localVar.getKey(), localVar.getValue());
		}
	}

	/**
	 * Node names are compared in lower case, so "Action" and "IF" match too. Nodes that XMLHandler
	 * calls special are skipped, and any other unmatched name goes to handleActionBlock, which
	 * throws if no block of that name is stored.
	 */
	public void handle(Node node) throws JSONException, Exception {
		String nodeName = node.getNodeName();
		if (XMLHandler.isNodeSpecialNode(nodeName)) {
			return;
		}
		switch (nodeName.toLowerCase()) {
		case "action":
			handleAction(node);
			break;
		case "if":
			handleActionIf(node);
			break;
		default:
			handleActionBlock(node);
			break;
		}
	}

	/**
	 * The conditions are OR-ed: the body runs when any given condition holds, and nothing runs
	 * when none of equals, not_equals or contains is present. For example, value="abc" equals="x"
	 * contains="b" runs the body because of contains. A value attribute is required whenever a
	 * condition is given. The if node itself is not checked against labels or the skip counter.
	 */
	private void handleActionIf(Node node) throws InterruptedException, Exception {
		String value = XMLHandler.getAttributeValue(node, "value", localVariables);
		String equals = XMLHandler.getAttributeValue(node, "equals", localVariables);
		String not_equals = XMLHandler.getAttributeValue(node, "not_equals", localVariables);
		String contains = XMLHandler.getAttributeValue(node, "contains", localVariables);
		boolean shouldDo = false;
		if (equals != null) {
			if (value.equals(equals)) {
				shouldDo = true;
			}
		}
		if (not_equals != null) {
			if (!value.equals(not_equals)) {
				shouldDo = true;
			}
		}
		if (contains != null) {
			if (value.contains(contains)) {
				shouldDo = true;
			}
		}
		// Children run in this same handler, so variables they set and skip or disable states they
		// trigger carry on after the if.
		if (shouldDo) {
			NodeList blockActionNodes = node.getChildNodes();

			for (int i = 0; i < blockActionNodes.getLength(); i++) {
				handle(blockActionNodes.item(i));
			}
		}
	}

	/**
	 * The call node's name is the key into the action-block holder. The definition's attributes
	 * are loaded first and the call's second, so call-site values override the block's defaults: a
	 * block defined with user="guest" and called with user="admin" runs with user=admin. These
	 * variables stay in this handler after the block ends.
	 */
	private void handleActionBlock(Node blockCall) throws InterruptedException, Exception {
		String nodeName = blockCall.getNodeName();
		Node block = Holders.getActionBlocksHolder().getVariableValue(nodeName);
		if (block == null) {
			throw new UnexpectedException("Action Block does not exist.");
		}
		addAttributesAsLocalVariables(block);
		addAttributesAsLocalVariables(blockCall);
		NodeList blockActionNodes = block.getChildNodes();
		for (int i = 0; i < blockActionNodes.getLength(); i++) {
			handle(blockActionNodes.item(i));
		}
	}

	/**
	 * Each attribute value is passed through XMLHandler.extractTrueTextValue with the current map
	 * before it is stored. A value stored from the definition is therefore already in the map when
	 * the call's attributes are resolved.
	 */
	private void addAttributesAsLocalVariables(Node node) {
		NamedNodeMap blockAttributes = node.getAttributes();
		for (int i = 0; i < blockAttributes.getLength(); i++) {
			String key, value;
			Node attribute;
			attribute = blockAttributes.item(i);
			key = attribute.getNodeName();
			value = XMLHandler.extractTrueTextValue(attribute.getNodeValue(), localVariables);
			localVariables.put(key, value);
		}
	}

	/**
	 * shouldBePerformed runs before the type is read, so a node without a type attribute does
	 * nothing but still uses up one skipped step. Exceptions thrown while an action is
	 * constructed, such as element lookups, are not routed through handleError.
	 */
	private void handleAction(Node actionNode) throws Exception, InterruptedException {
		if (shouldBePerformed(actionNode)) {
			String type = XMLHandler.getAttributeValue(actionNode, "type", localVariables);
			ActionPerformer action = null;
			if (type == null) {
				return;
			}
			// The type is matched in lower case, so "checkWindow" and "CHECKWINDOW" pick the same
			// class.
			switch (type.toLowerCase()) {
			case "navigate":
				action = new ActionNavigate(actionNode);
				break;
			case "crawl":
				action = new ActionCrawl(actionNode);
				break;
			case "sendkeys":
				action = new ActionSendKeys(actionNode);
				break;
			case "click":
				action = new ActionClick(actionNode);
				break;
			case "draganddrop":
				action = new ActionDragAndDrop(actionNode);
				break;
			case "check":
				action = new ActionCheck(actionNode);
				break;
			case "checkwindow":
				action = new ActionCheckWindow(actionNode);
				break;
			case "checkframe":
				action = new ActionCheckFrame(actionNode);
				break;
			case "checkregion":
				action = new ActionCheckRegion(actionNode);
				break;
			case "checkimage":
				action = new ActionCheckImage(actionNode);
				break;
			case "compare":
				action = new ActionCompare(actionNode);
				break;
			case "executejs":
				action = new ActionExecuteJavaScript(actionNode);
				break;
			case "sleep":
				action = new ActionSleep(actionNode);
				break;
			case "gomanual":
				action = new ActionGoManual(actionNode);
				break;
			case "iterateelements":
				action = new ActionIterateElements(actionNode);
				break;
			case "mouseover":
				action = new ActionMouseOver(actionNode);
				break;
			case "switchcontext":
				action = new ActionSwitchContext(actionNode);
				break;
			case "assertion":
				action = new ActionAssertion(actionNode);
				break;
			case "forcepageload":
				action = new ActionForcePageLoad(actionNode);
				break;
			case "function-addprefix":
				action = new FunctionActionAddPrefix(actionNode);
				break;
			case "function-addqueryparams":
				action = new FunctionActionAddQueryParams(actionNode);
				break;
			}

			// An unknown type throws here, before any action runs, and onError is not consulted
			// for it.
			if (action == null) {
				throw new NullPointerException("An unsupported action was specified");
			}
			// finalize only runs after perform succeeds. When perform throws, closing is skipped
			// and handleError decides whether the run continues.
			try {
				action.perform();
				action.finalize();
			} catch (Exception e) {
				handleError(actionNode, e);
			}
		}
	}

	/**
	 * With no onError attribute, the original exception propagates. Any onError value swallows it,
	 * including values that match none of the cases below. The value has spaces removed and is
	 * lower-cased first, so "Skip: 3" becomes "skip:3".
	 */
	private void handleError(Node actionNode, Exception e) throws Exception {
		String onError = XMLHandler.getAttributeValue(actionNode, "onError", localVariables);
		if (onError == null) {
			throw e;
		}
		onError = onError.replace(" ", "").toLowerCase();
		if (onError.equals("continue")) {
			if (ASTRConsts.NARRATE) {
				System.out.println("Continuing despite error.");
			}
		}
		// The number after "skip:" replaces any pending count rather than adding to it. A
		// non-numeric count makes parseInt throw NumberFormatException from here.
		String onErrorSkipPrefix = "skip:";
		if (onError.startsWith(onErrorSkipPrefix)) {
			stepsToSkip = Integer.parseInt(onError.substring(onErrorSkipPrefix.length(), onError.length()));
			if (ASTRConsts.NARRATE) {
				System.out.println("Skipping " + stepsToSkip + " steps.");
			}
		}
		// Disables this handler for good, see shouldBePerformed.
		if (onError.equals("skipiteration")) {
			isDisabled = true;
			if (ASTRConsts.NARRATE) {
				System.out.println("Skipping iteration due to error.");
			}
		}
	}

	/**
	 * Creates the map on first use and overwrites an existing key. Function actions store their
	 * outputs through here.
	 */
	public void addToLocalVariables(String key, String value) {
		if (localVariables == null) {
			localVariables = new HashMap<String, String>();
		}
		localVariables.put(key, value);
	}

	/**
	 * Called only by ActionIterateElements on the child handler it builds for each element.
	 */
	private void setDefaultElement(WebElement webElement) {
		defaultElement = webElement;
	}

	/**
	 * The checks run in a fixed order: disabled flag, then skip counter, then labels. A skipped
	 * action therefore uses up a count even if its labels would have excluded it. With
	 * stepsToSkip=2, the next two action nodes return false and the third is judged normally. Any
	 * matching ifNotLabeled label rejects the action, and every ifLabeled label must be present;
	 * an empty wanted set always passes containsAll.
	 */
	private boolean shouldBePerformed(Node actionNode) {
		if (isDisabled) {
			return false;
		}
		if (stepsToSkip > 0) {
			stepsToSkip--;
			return false;
		}
		HashSet<String> wantedLabels = XMLHandler.getMultipleValuesOfAttribute(actionNode, ATTRIBUTE.IF_LABELED);
		HashSet<String> unwantedLabels = XMLHandler.getMultipleValuesOfAttribute(actionNode, ATTRIBUTE.IF_NOT_LABELED);
		for (String unwantedLabel : unwantedLabels) {
			if (labels.contains(unwantedLabel)) {
				return false;
			}
		}
		if (!labels.containsAll(wantedLabels)) {
			return false;
		}
		return true;
	}

	/**
	 * Both ends are inclusive, so "3-5" gives {3, 4, 5}. A reversed range such as "5-3" passes
	 * validation but gives an empty set, because the loop never runs.
	 */
	private Set<Integer> getRangeNumbersList(String range) {
		if (isValidRange(range)) {
			Set<Integer> rangeNumbersList;
			rangeNumbersList = new HashSet<Integer>();
			int indexOfDash = range.indexOf("-");
			int firstNumber = Integer.parseInt(range.substring(0, indexOfDash));
			int secondNumber = Integer.parseInt(range.substring(indexOfDash + 1, range.length()));
			for (int i = firstNumber; i <= secondNumber; i++) {
				rangeNumbersList.add(i);
			}
			return rangeNumbersList;
		} else {
			throw new IllegalArgumentException("Wrong range syntax detected.");
		}
	}

	/**
	 * Splits at the first dash, and both sides must be digits only. "2-" fails because
	 * StringUtils.isNumeric rejects the empty right side, and "1-2-3" fails because its right side
	 * is "2-3". Callers reach this only with tokens that are not plain numbers.
	 */
	private boolean isValidRange(String range) {
		int indexOfDash = range.indexOf("-");
		String firstNumber = range.substring(0, indexOfDash);
		String secondNumber = range.substring(indexOfDash + 1, range.length());
		if (StringUtils.isNumeric(firstNumber) && StringUtils.isNumeric(secondNumber)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A coarse check: after spaces, commas and dashes are removed, only digits may remain. "1,
	 * 3-5" becomes "135" and passes. Shapes such as "1--2" also pass here, and extractIndexes then
	 * relies on isValidRange to reject them.
	 */
	private boolean isIndexesStringValid(String indexesString) {
		indexesString = indexesString.replaceAll(" ", "");
		indexesString = indexesString.replaceAll(",", "");
		indexesString = indexesString.replaceAll("-", "");
		return StringUtils.isNumeric(indexesString);
	}

	/**
	 * Every failure is turned into false, including a timeout, a non-numeric timeout attribute and
	 * driver errors. getElement ignores the result and calls findElement anyway, so in practice
	 * the wait only delays the lookup.
	 */
	private Boolean waitForIsDisplayed(By locator, WebDriver driver, String timeout) {
		try {
			int timeoutValue = DEFAULT_WAIT_TIME_OUT;
			if (timeout != null) {
				timeoutValue = Integer.parseInt(timeout);
			}

			// WebDriverWait takes the timeout in seconds here.
			WebDriverWait wait = new WebDriverWait(driver, timeoutValue);
			wait.until(ExpectedConditions.visibilityOfElementLocated(locator));

		} catch (Exception exception) {
			return false;
		}
		return true;
	}

	/**
	 * Declared as an inner class, so every action reads and writes the enclosing handler's
	 * variables and uses its testUtils. Driver and eyes are captured when the action is
	 * constructed, which lets code build an action on a child handler that has its own eyes.
	 */
	public abstract class ActionPerformer {

		protected Node node;
		protected WebDriver actionDriver;
		protected Eyes actionEyes;

		/**
		 * Used for actions built in code rather than from XML. node stays null, so
		 * getIsSeparateTest is false and finalize never closes anything for these actions.
		 */
		public ActionPerformer() throws URISyntaxException {
			actionDriver = testUtils.getActiveDriver();
			actionEyes = testUtils.getActiveEyes();
		}

		public ActionPerformer(Node node) throws URISyntaxException {
			this();
			this.node = node;
		}

		/**
		 * Called explicitly by handleAction after perform; it also overrides Object.finalize. It
		 * closes eyes only when they are open and this node asks for a separate test, so the
		 * shared eyes of the global test stay open for later checks. deleteOn="finish" deletes the
		 * results once they are closed.
		 */
		@Override
		public void finalize() throws IOException, InterruptedException, JSONException, Exception {
			if (actionEyes.getIsOpen()) {
				if (getIsSeparateTest(node)) {
					TestResults testResults = testUtils.getApplitoolsSeleniumTestRunner().closeEyes(actionEyes);
					String deleteCriteria = XMLHandler.getAttributeValue(node, "deleteOn", localVariables);
					if (deleteCriteria != null && deleteCriteria.toLowerCase().equals("finish")) {
						testResults.delete();
					}
				}
			}
		}

		/**
		 * Subclasses call this first so the narration line prints before the browser acts.
		 * ActionCompare and the function actions do not call it, so they never narrate.
		 */
		public void perform() throws Exception {
			if (ASTRConsts.NARRATE) {
				System.out.println(getNarrationText());
			}
		}

		public abstract String getNarrationText();

		/**
		 * A case-sensitive prefix test, used by ActionCompare. "check", "checkwindow" and
		 * "checkWindow" pass, while "CheckWindow" does not.
		 */
		protected boolean isAVisualValidation(String actionType) {
			return actionType.startsWith("check");
		}

		/**
		 * Keeps the part of the element's toString from "->" onward and drops the final character.
		 * For example "[[driver] -> id: logo]" yields "-> id: logo". A null element yields
		 * "UNKNOWN".
		 */
		protected String getElementName(WebElement element) {
			if (element != null) {
				int index = element.toString().indexOf("->");
				if (index > -1) {
					return element.toString().substring(index, element.toString().length() - 1);
				}
				return element.toString();
			}
			return "UNKNOWN";
		}

		/**
		 * Lookup order is elementvariable, then the by/selector pair, then defaultElement, and
		 * otherwise the method throws. An unknown elementvariable name returns null from the map.
		 * If only one of by and selector is given, the default element is used.
		 */
		protected WebElement getElement(Node actionNode) throws Exception {
			String selector = XMLHandler.getAttributeValue(actionNode, "selector", localVariables);
			String by = XMLHandler.getAttributeValue(actionNode, "by", localVariables);
			String timeout = XMLHandler.getAttributeValue(actionNode, "implicit_wait", localVariables);
			String elementVariable = XMLHandler.getAttributeValue(actionNode, "elementvariable", localVariables);
			if (elementVariable != null) {
				return localElementVariables.get(elementVariable);
			}
			if (selector != null && by != null) {
				WebElement element = null;
				By bySelector = getBySelector(actionNode);
				// The boolean result is ignored; see waitForIsDisplayed.
				waitForIsDisplayed(bySelector, actionDriver, timeout);
				try {
					element = actionDriver.findElement(bySelector);
				} catch (Exception e) {
					// If the node's onError swallows the failure, this method returns null and the
					// caller receives a null element.
					handleError(actionNode, e);
				}
				return element;
			} else if (defaultElement != null) {
				return defaultElement;
			} else {
				throw new MissingFormatArgumentException(
						"Both 'by' and 'selector' attributes must be specified to find an element.");
			}
		}

		/**
		 * The argument only decides the null case; the attributes are read from this action's own
		 * node. Both createSeparateTests and createSeparateTest are accepted, and "true" is
		 * matched in any case.
		 */
		protected boolean getIsSeparateTest(Node node) {
			if (node == null) {
				return false;
			}
			String isSeparateTest = XMLHandler.getAttributeValue(this.node, "createSeparateTests", localVariables);
			if (isSeparateTest != null) {
				if (isSeparateTest.toLowerCase().equals("true")) {
					return true;
				}
			}
			isSeparateTest = XMLHandler.getAttributeValue(this.node, "createSeparateTest", localVariables);
			if (isSeparateTest != null) {
				if (isSeparateTest.toLowerCase().equals("true")) {
					return true;
				}
			}
			return false;
		}

		protected String getTestName() {
			return testUtils.getApplitoolsSeleniumTestRunner().getTestName();
		}

		/**
		 * The by value is lower-cased, so by="CSS" selector=".nav" gives By.cssSelector(".nav").
		 * An unrecognised strategy returns null. The method requires a by attribute.
		 */
		protected By getBySelector(Node actionNode) {
			String selector = XMLHandler.getAttributeValue(actionNode, "selector", localVariables);
			String by = XMLHandler.getAttributeValue(actionNode, "by", localVariables);
			By bySelector = null;
			switch (by.toLowerCase()) {
			case "id":
				bySelector = By.id(selector);
				break;
			case "css":
				bySelector = By.cssSelector(selector);
				break;
			case "xpath":
				bySelector = By.xpath(selector);
				break;
			case "linktext":
				bySelector = By.linkText(selector);
				break;
			case "partiallinktext":
				bySelector = By.partialLinkText(selector);
				break;
			case "name":
				bySelector = By.name(selector);
				break;
			case "tagname":
				bySelector = By.tagName(selector);
				break;
			case "classname":
				bySelector = By.className(selector);
				break;

			}
			return bySelector;
		}
	}

	/**
	 * For separate tests this swaps the shared eyes for a new instance from the runner and sets it
	 * up from the node. Subclasses open it lazily in perform, and ActionPerformer.finalize closes
	 * it.
	 */
	public abstract class EyesActionPerformer extends ActionPerformer {

		public EyesActionPerformer(Node node) throws URISyntaxException {
			super(node);
			if (getIsSeparateTest(this.node)) {
				actionEyes = testUtils.getApplitoolsSeleniumTestRunner().generateSeleniumEyesInstance();
				// Makes the new instance save failing tests, so a mismatching result is kept as
				// the baseline.
				String overrideBaseline = XMLHandler.getAttributeValue(this.node, "overridebaseline", localVariables);
				if (overrideBaseline != null && overrideBaseline.toLowerCase().equals("true")) {
					actionEyes.setSaveFailedTests(true);
				}
				// The match level is matched in lower case, and an unknown value leaves the
				// instance's default unchanged.
				String matchLevel = XMLHandler.getAttributeValue(this.node, "matchlevel", localVariables);
				if (matchLevel != null) {
					switch (matchLevel.toLowerCase()) {
					case "exact":
						actionEyes.setMatchLevel(MatchLevel.EXACT);
						break;
					case "strict":
						actionEyes.setMatchLevel(MatchLevel.STRICT);
						break;
					case "content":
						actionEyes.setMatchLevel(MatchLevel.CONTENT);
						break;
					case "layout":
						actionEyes.setMatchLevel(MatchLevel.LAYOUT);
						break;
					}

				}
			}
		}

		/**
		 * node is always null here, so getIsSeparateTest returns false and this constructor keeps
		 * the shared eyes.
		 */
		public EyesActionPerformer() throws URISyntaxException {
			super();
			if (getIsSeparateTest(this.node)) {
				actionEyes = testUtils.getApplitoolsSeleniumTestRunner().generateSeleniumEyesInstance();
			}
		}

		/**
		 * Used when an action opens its eyes. A separate test must carry a testname attribute, or
		 * this throws; otherwise the runner's global test name is returned.
		 */
		@Override
		protected String getTestName() {
			if (getIsSeparateTest(this.node)) {
				String subTestName = XMLHandler.getAttributeValue(this.node, "testname", localVariables);
				if (subTestName != null) {
					return subTestName;
				} else {
					throw new MissingFormatArgumentException("A seperate test requires a \"testName\" attribute");
				}
			} else {
				return testUtils.getApplitoolsSeleniumTestRunner().getTestName();
			}
		}
	}

	/**
	 * The destination is the node's resolved text content. "back", "forward" and "refresh" in any
	 * case are browser commands, and any other text is loaded with driver.get. The String
	 * constructor serves crawls and comparisons.
	 */
	public class ActionNavigate extends ActionPerformer {
		private String destination;

		public ActionNavigate(Node node) throws URISyntaxException {
			super(node);
			this.destination = XMLHandler.getTextContent(this.node, localVariables);
		}

		public ActionNavigate(String destination) throws URISyntaxException {
			super();
			this.destination = destination;
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			if (destination.toLowerCase().equals("back")) {
				actionDriver.navigate().back();
			} else if (destination.toLowerCase().equals("forward")) {
				actionDriver.navigate().forward();
			} else if (destination.toLowerCase().equals("refresh")) {
				actionDriver.navigate().refresh();
			} else {
				actionDriver.get(destination);
			}

		}

		@Override
		public String getNarrationText() {
			return "Navigating to " + destination;
		}
	}

	/**
	 * The element is resolved in the constructor, so a lookup failure surfaces while the action is
	 * built, before narration or perform.
	 */
	public class ActionSendKeys extends ActionPerformer {

		private WebElement element;
		private String value;

		public ActionSendKeys(Node node) throws Exception {
			super(node);
			element = getElement(this.node);
			value = XMLHandler.getTextContent(this.node, localVariables);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			// clearBefore must be exactly "true", while clickReturn below accepts any case.
			String clearBefore = XMLHandler.getAttributeValue(node, "clearBefore", localVariables);
			if (clearBefore != null && clearBefore.equals("true")) {
				element.clear();
			}
			element.sendKeys(value);
			String clickReturn = XMLHandler.getAttributeValue(node, "clickReturn", localVariables);
			if (clickReturn != null && clickReturn.toLowerCase().equals("true")) {
				element.sendKeys(Keys.RETURN);
			}
		}

		@Override
		public String getNarrationText() {
			return "Sending keys \"" + value + "\" to element: " + getElementName(element);
		}
	}

	/**
	 * Hovers using a Selenium Actions chain that moves the pointer to the element.
	 */
	public class ActionMouseOver extends ActionPerformer {

		private WebElement element;

		public ActionMouseOver(Node node) throws Exception {
			super(node);
			element = getElement(this.node);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			Actions builder = new Actions(actionDriver);
			builder.moveToElement(element).perform();

		}

		@Override
		public String getNarrationText() {
			return "MouseOver element: " + getElementName(element);
		}
	}

	/**
	 * Clicks the element that was resolved when the action was constructed.
	 */
	public class ActionClick extends ActionPerformer {

		private WebElement element;

		public ActionClick(Node node) throws Exception {
			super(node);
			element = getElement(this.node);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			element.click();
		}

		@Override
		public String getNarrationText() {
			return "Clicking element " + getElementName(element);
		}
	}

	/**
	 * The source and target child nodes each carry their own locator attributes for getElement. If
	 * a child name repeats, the last one wins.
	 */
	public class ActionDragAndDrop extends ActionPerformer {

		private WebElement source;
		private WebElement target;

		public ActionDragAndDrop(Node node) throws Exception {
			super(node);
			source = null;
			target = null;
			NodeList children = this.node.getChildNodes();
			for (int temp = 0; temp < children.getLength(); temp++) {
				Node elementNode = children.item(temp);
				String nodeName = elementNode.getNodeName();
				switch (nodeName.toLowerCase()) {
				case "source":
					source = getElement(elementNode);
					break;
				case "target":
					target = getElement(elementNode);
					break;
				}
			}
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			// If either child is missing or resolves to null, nothing is dragged and no error is
			// raised.
			if (source != null && target != null) {
				(new Actions(actionDriver)).dragAndDrop(source, target).perform();
			}

		}

		@Override
		public String getNarrationText() {
			return "Draging element " + getElementName(source) + " to element " + getElementName(target);
		}
	}

	/**
	 * Boolean.valueOf yields true only for "true" in any case, so a missing or other value records
	 * a false assertion. The assertion is queued in the AssertionsHandler singleton rather than
	 * thrown, so the script keeps running.
	 */
	public class ActionAssertion extends ActionPerformer {

		private ASTRAssertion assertion;

		public ActionAssertion(Node node) throws Exception {
			super(node);
			Boolean assertionValue = Boolean
					.valueOf(XMLHandler.getAttributeValue(this.node, "value", localVariables));
			String messageIfTrue = XMLHandler.getAttributeValue(this.node, "messageOnTrue", localVariables);
			String messageIfFalse = XMLHandler.getAttributeValue(this.node, "messageOnFalse", localVariables);
			assertion = new ASTRAssertion(assertionValue, messageIfTrue, messageIfFalse);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			AssertionsHandler.getInstance().addAssertion(assertion);
		}

		@Override
		public String getNarrationText() {
			return "Assertion Result - " + assertion.getMessage();
		}
	}

	public class ActionCheckWindow extends EyesActionPerformer {

		private String stepName;

		public ActionCheckWindow(Node node) throws URISyntaxException {
			super(node);
			stepName = XMLHandler.getTextContent(this.node, localVariables);
		}

		public ActionCheckWindow(String stepName) throws Exception {
			super();
			this.stepName = stepName;
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			// Opens the eyes on first use with the runner's app name and getTestName; later checks
			// reuse the open session.
			if (!actionEyes.getIsOpen()) {
				actionEyes.open(actionDriver, testUtils.getApplitoolsSeleniumTestRunner().getAppName(), getTestName());
			}
			actionEyes.checkWindow(stepName);
		}

		@Override
		public String getNarrationText() {
			return "Performing a window check: " + stepName;
		}
	}

	/**
	 * A fluent check. The target attribute chooses window, frame or region, and frame and region
	 * locate their element from this node's by/selector. A target attribute is required, and an
	 * unrecognised target leaves checkSettings null before it is used.
	 */
	public class ActionCheck extends EyesActionPerformer {

		private String stepName;
		private String target;

		public ActionCheck(Node node) throws URISyntaxException {
			super(node);
			stepName = XMLHandler.getAttributeValue(node, "stepname", localVariables);
			target = XMLHandler.getAttributeValue(node, "target", localVariables);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			if (!actionEyes.getIsOpen()) {
				actionEyes.open(actionDriver, testUtils.getApplitoolsSeleniumTestRunner().getAppName(), getTestName());
			}
			SeleniumCheckSettings checkSettings = null;
			switch (target.toLowerCase()) {
			case "window":
				checkSettings = Target.window();
				break;
			case "frame":
				checkSettings = Target.frame(getElement(node));
				break;
			case "region":
				checkSettings = Target.region(getElement(node));
				break;
			}
			// fullpage="true" in any case asks for a full-page capture via fully().
			String fully = XMLHandler.getAttributeValue(node, "fullpage", localVariables);
			if (fully != null && fully.toLowerCase().equals("true")) {
				checkSettings = checkSettings.fully();
			}
			// Each <add type="ignoreRegion"> child adds one ignored region located by that child's
			// own selector. Other add types are skipped.
			NodeList childNodes = node.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node childNode = childNodes.item(i);
				if (childNode.getNodeName().toLowerCase().equals("add")) {
					String type = XMLHandler.getAttributeValue(childNode, "type", localVariables);
					switch (type.toLowerCase()) {
					case "ignoreregion":
						checkSettings = checkSettings.ignore(getElement(childNode));
						break;
					}
				}
			}
			actionEyes.check(stepName, checkSettings);
		}

		@Override
		public String getNarrationText() {
			return "Performing a " + target.toLowerCase() + " check: " + stepName;
		}
	}

	/**
	 * Checks a still image in its own images-Eyes session instead of the browser session. The
	 * image comes from a file path or from a screenshot of one element.
	 */
	public class ActionCheckImage extends ActionPerformer {

		private String stepName;
		private String subTestName;

		public ActionCheckImage(Node node) throws URISyntaxException {
			super(node);
			stepName = XMLHandler.getTextContent(this.node, localVariables);
			subTestName = XMLHandler.getAttributeValue(this.node, "testname", localVariables);
		}

		public ActionCheckImage(String stepName) throws URISyntaxException {
			super();
			this.stepName = stepName;
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			// Only the presence of createSeparateTest is checked here, not its value. A testname
			// attribute is required as well.
			String isSeparateTest = XMLHandler.getAttributeValue(node, "createSeparateTest", localVariables);
			if (isSeparateTest == null) {
				throw new UnsupportedOperationException(
						"An image check within the global test is currently not supported. Please add attribute 'createSeparateTest=\"true\"'");
			}
			if (subTestName == null) {
				throw new UnsupportedOperationException("An image check requires a 'testname' attribute.");
			}
			// A new images-Eyes instance is created for each check and opened and closed within
			// this method.
			com.applitools.eyes.images.Eyes eyes = testUtils.getApplitoolsSeleniumTestRunner()
					.generateImagesEyesInstance();
			BufferedImage img = null;
			// A path attribute takes precedence; otherwise the node's by/selector picks the
			// element to capture.
			String path = XMLHandler.getAttributeValue(node, "path", localVariables);
			if (path != null) {
				img = ImageIO.read(new File(path));
			} else {
				img = getElementScreenshot(getBySelector(node));
			}
			RectangleSize viewportSize = testUtils.getApplitoolsSeleniumTestRunner().getViewportSize();
			eyes.open(testUtils.getApplitoolsSeleniumTestRunner().getAppName(), subTestName, viewportSize);
			String shouldScaleToVPWidth = XMLHandler.getAttributeValue(node, "scaleToViewportWidth", localVariables);
			// With scaleToViewportWidth="true" the image is resized to the viewport width with its
			// aspect ratio kept. Scaling is skipped when the runner has no viewport size.
			if (Boolean.valueOf(shouldScaleToVPWidth)) {
				if (viewportSize != null) {
					int width = viewportSize.getWidth();
					img = scale(img, width);
				}
			}
			eyes.checkImage(img);
			testUtils.getApplitoolsSeleniumTestRunner().closeEyes(eyes);
		}

		/**
		 * Scrolls the element into view and pauses so the page can settle, then crops the full
		 * screenshot using the element's location, its size and the vertical scroll offset read
		 * from the page.
		 */
		private BufferedImage getElementScreenshot(By by) throws IOException, InterruptedException {
			WebElement element = actionDriver.findElement(by);
			((JavascriptExecutor) actionDriver).executeScript("arguments[0].scrollIntoView(true);", element);
			Thread.sleep(500);
			Long scrollPos = (Long) ((JavascriptExecutor) actionDriver).executeScript("return window.scrollY");
			Thread.sleep(10000);
			File screenshot = ((TakesScreenshot) actionDriver).getScreenshotAs(OutputType.FILE);
			BufferedImage fullImg = ImageIO.read(screenshot);
			Point point = element.getLocation();
			int eleWidth = element.getSize().getWidth();
			int eleHeight = element.getSize().getHeight();
			System.out.println("pointy: " + point.getY());
			BufferedImage eleScreenshot = fullImg.getSubimage(point.getX() * 2, (int) (point.getY() - scrollPos),
					eleWidth * 2, eleHeight * 4);
			return eleScreenshot;
		}

		@Override
		public String getNarrationText() {
			return "Performing an image check: " + stepName;
		}

		private BufferedImage scale(BufferedImage img, int width) {
			int originalWidth = img.getWidth();
			int originalHeight = img.getHeight();
			// Computed in double before the int cast, so the ratio is not truncated. An 800×600
			// image scaled to width 400 gets height 400 / 800 × 600 = 300.
			double destinationHeight = (double) width / originalWidth * originalHeight;
			return toBufferedImage(img.getScaledInstance(width, (int) destinationHeight, Image.SCALE_SMOOTH));
		}

		/**
		 * getScaledInstance returns a plain Image, while checkImage takes a BufferedImage, so the
		 * image is drawn onto a new ARGB buffer of the same size.
		 */
		private BufferedImage toBufferedImage(Image img) {
			if (img instanceof BufferedImage) {
				return (BufferedImage) img;
			}

			// Create a buffered image with transparency
			BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);

			// Draw the image on to the buffered image
			Graphics2D bGr = bimage.createGraphics();
			bGr.drawImage(img, 0, 0, null);
			bGr.dispose();

			// Return the buffered image
			return bimage;
		}
	}

	/**
	 * by="region" checks a rectangle given by the left, top, width and height attributes. Any
	 * other by value is treated as an element locator. The node needs a by attribute.
	 */
	public class ActionCheckRegion extends EyesActionPerformer {

		private String stepName;

		public ActionCheckRegion(Node node) throws URISyntaxException {
			super(node);
			stepName = XMLHandler.getTextContent(this.node, localVariables);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			if (!actionEyes.getIsOpen()) {
				actionEyes.open(actionDriver, testUtils.getApplitoolsSeleniumTestRunner().getAppName(), getTestName());
			}
			String by = XMLHandler.getAttributeValue(node, "by", localVariables);
			// "region" is a keyword of this action, not a Selenium locator strategy. The four
			// coordinate attributes must all be integers, or Integer.valueOf throws.
			if (by.toLowerCase().equals("region")) {
				int left = Integer.valueOf(XMLHandler.getAttributeValue(node, "left", localVariables));
				int top = Integer.valueOf(XMLHandler.getAttributeValue(node, "top", localVariables));
				int width = Integer.valueOf(XMLHandler.getAttributeValue(node, "width", localVariables));
				int height = Integer.valueOf(XMLHandler.getAttributeValue(node, "height", localVariables));
				actionEyes.checkRegion(new Region(left, top, width, height), 5, stepName);
			} else {
				WebElement element = getElement(node);
				// stitchContent defaults to true, which sends a fluent full region check. "false"
				// uses the classic checkRegion on the element.
				boolean shouldStitchContent = true;
				String stitchContent = XMLHandler.getAttributeValue(node, "stitchContent", localVariables);
				if (stitchContent != null) {
					shouldStitchContent = Boolean.valueOf(stitchContent);
				}
				if (!shouldStitchContent) {
					actionEyes.checkRegion(element, stepName);
				} else {
					actionEyes.check(stepName, Target.region(element).fully());
				}

			}
		}

		@Override
		public String getNarrationText() {
			return "Performing a region check: " + stepName;
		}
	}

	/**
	 * Runs the node's text as a script. defaultElement is passed as arguments[0], so inside an
	 * iteration the script can act on the current element; elsewhere that argument is null.
	 */
	public class ActionExecuteJavaScript extends ActionPerformer {

		private String command;

		public ActionExecuteJavaScript(Node node) throws URISyntaxException {
			super(node);
			command = XMLHandler.getTextContent(this.node, localVariables);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			Object returnedValue = ((JavascriptExecutor) actionDriver).executeScript(command, defaultElement);
			// When OutputVariable is set, the script must return a value. Its toString is stored
			// as a string variable, and a returned WebElement is also stored as an element
			// variable under the same name.
			String outputVariable = XMLHandler.getAttributeValue(node, "OutputVariable", localVariables);
			if (outputVariable != null) {
				String returnedString = returnedValue.toString();
				localVariables.put(outputVariable, returnedString);
				if (returnedValue instanceof WebElement) {
					localElementVariables.put(outputVariable, (WebElement) returnedValue);
				}
			}
		}

		@Override
		public String getNarrationText() {
			return "Executing JavaScript command: " + command;
		}
	}

	/**
	 * URLs are gathered when the action is constructed. perform picks a subset by the select
	 * attribute and runs each chosen URL in a child handler, either through the foreach block or
	 * with the default navigate and window check.
	 */
	public class ActionCrawl extends ActionPerformer {

		private String from;
		private boolean isSeparateTest;
		private LinkedList<String> urls;
		private Node forEachOverride = null;
		/**
		 * Counts URLs whose inner sequence finished without throwing. A URL that throws ends the
		 * crawl before it is counted.
		 */
		private int crawledUrlsCounter = 0;

		public ActionCrawl(Node node) throws Exception {
			super(node);
			from = XMLHandler.getAttributeValue(this.node, "from", localVariables);
			isSeparateTest = getIsSeparateTest(node);
			urls = getUrls();
			forEachOverride = getForEachOverrideBlock(this.node);
		}

		/**
		 * Only the first foreach child is used, with the name matched in any case.
		 */
		private Node getForEachOverrideBlock(Node node) {
			Node forEachNode = null;
			NodeList childNodes = node.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node childNode = childNodes.item(i);
				if (childNode.getNodeName().toLowerCase().equals("foreach")) {
					forEachNode = childNode;
					break;
				}
			}
			return forEachNode;
		}

		@Override
		public void perform() throws JSONException, Exception {
			super.perform();
			// No select attribute crawls every URL. "indexes:" or "domains:" prefixes pick a
			// subset, and these prefixes are case-sensitive. Any other select value crawls
			// nothing.
			String select = XMLHandler.getAttributeValue(this.node, "select", localVariables);
			crawlBySelectValue(select);
			if (ASTRConsts.NARRATE) {
				// Used only for the narration summary. For example, a split list of [2, 4, 6] with
				// 2 and 4 crawled leaves [6], so the line reads 2/3.
				LinkedList<Integer> smartSplitIndexes = testUtils.getApplitoolsSeleniumTestRunner()
						.getSmartSplitIndexes();
				String sitemapPath = localVariables.get("SmartSplitSitemapPath");
				String sitemapFileLocation = XMLHandler.getAttributeValue(this.node, "path", localVariables);
				int numberOfUrls;
				// Picks the same divisor as isAccordingToSmartSplitLogic, either every URL or only
				// this split's share. performInnerCrawlSequence removes each handled index from
				// smartSplitIndexes, so the handled ones are added back to what is left.
				if (smartSplitIndexes == null || sitemapPath == null
						|| (sitemapFileLocation != null && !sitemapPath.equals(sitemapFileLocation))) {
					numberOfUrls = urls.size();
				} else {
					numberOfUrls = crawledUrlsCounter + smartSplitIndexes.size();
				}
				System.out.println("Crawling summary: " + crawledUrlsCounter + "/" + numberOfUrls
						+ " selected URLs were handled.");
			}
		}

		/**
		 * The from value is matched in lower case. "sitemap.xml file" reads the path attribute, or
		 * the node text when path is absent. "links in elements" collects links from <element>
		 * children. Any other value leaves the list null.
		 */
		private LinkedList<String> getUrls() throws Exception {
			LinkedList<String> urls = null;
			switch (from.toLowerCase()) {
			case "sitemap.xml file":
				String sitemapFileLocation = XMLHandler.getAttributeValue(this.node, "path", localVariables);
				if (sitemapFileLocation == null) {
					sitemapFileLocation = XMLHandler.getTextContent(this.node, localVariables);
				}
				urls = new SiteMapExtractor(sitemapFileLocation).getURLs();
				break;
			case "links in elements":
				urls = extractLinksFromSpecifiedElements(node);
				break;
			}
			return urls;
		}

		/**
		 * Each <element> child is located with its own by/selector through getElement, and
		 * LinksContainer gathers the links inside it.
		 */
		private LinkedList<String> extractLinksFromSpecifiedElements(Node actionNode) throws Exception {
			NodeList children = actionNode.getChildNodes();
			LinksContainer linksContainer = new LinksContainer();
			for (int temp = 0; temp < children.getLength(); temp++) {
				Node elementNode = children.item(temp);
				String nodeName = elementNode.getNodeName();
				switch (nodeName.toLowerCase()) {
				case "element":
					WebElement element = getElement(elementNode);
					linksContainer.addLinksIn(element);
					break;
				}
			}
			return new LinkedList<>(linksContainer.getLinksList());
		}

		private void crawlBySelectValue(String select) throws JSONException, Exception {
			// If select is empty, crawl all urls.
			if (select == null) {
				crawlAllUrls(urls);
			}
			// When select is indexes, do the following
			else {
				// The two prefixes are tested separately, but a string can start with only one of
				// them.
				if (select.startsWith("indexes:")) {
					// For "indexes: 1,3-5" the rest " 1,3-5" becomes the one-based set {1, 3, 4,
					// 5}.
					String indexesDetails = select.substring("indexes:".length());
					Set<Integer> selectedIndexes = extractIndexes(indexesDetails);
					crawlSelectedIndexes(selectedIndexes);
				}
				// When select is domains, do the following
				if (select.startsWith("domains:")) {
					String domainsDetails = select.substring("domains:".length());
					String[] selectedDomains = extractDomains(domainsDetails);
					crawlSelectedDomains(selectedDomains);
				}
			}
		}

		/**
		 * Non-sitemap crawls always pass. A sitemap crawl is filtered only when the runner has
		 * split indexes, the SmartSplitSitemapPath variable is set, and this node either has no
		 * path or its path equals that variable; a different path turns filtering off. Filtering
		 * then requires separate tests and throws otherwise.
		 */
		private boolean isAccordingToSmartSplitLogic(int i) throws UnexpectedException {
			// Converts the zero-based loop index to the one-based numbering used by
			// smartSplitIndexes.
			i++;
			if (!isSitemapCrawl()) {
				return true;
			}
			LinkedList<Integer> smartSplitIndexes = testUtils.getApplitoolsSeleniumTestRunner().getSmartSplitIndexes();
			String sitemapPath = localVariables.get("SmartSplitSitemapPath");
			if (smartSplitIndexes != null && sitemapPath != null) {
				String sitemapFileLocation = XMLHandler.getAttributeValue(this.node, "path", localVariables);
				if (sitemapFileLocation != null) {
					if (!sitemapPath.equals(sitemapFileLocation)) {
						return true;
					}
				}
				if (isSeparateTest) {
					// With split indexes [1, 3], loop index 2 becomes 3 and passes, while index 1
					// becomes 2 and is skipped.
					return smartSplitIndexes.contains(i);
				} else {
					throw new UnexpectedException(
							"Smart split requires the flag 'createSeparateTests' to be set to true.");
				}
			}
			return true;
		}

		/**
		 * An exact, case-sensitive comparison, unlike the lower-cased switch in getUrls.
		 */
		private boolean isSitemapCrawl() {
			return from.equals("sitemap.xml file");
		}

		/**
		 * Returns one-based positions. Each comma-separated token is either a single number or an
		 * inclusive range, and a token that fails both checks throws IllegalArgumentException.
		 */
		private Set<Integer> extractIndexes(String indexesString) {
			Set<Integer> indexesSet = new HashSet<Integer>();
			if (isIndexesStringValid(indexesString)) {
				indexesString = indexesString.replaceAll(" ", "");
				String[] tempIndexesArray = indexesString.split(",");
				for (int i = 0; i < tempIndexesArray.length; i++) {
					if (StringUtils.isNumeric(tempIndexesArray[i])) {
						indexesSet.add(Integer.parseInt(tempIndexesArray[i]));
					} else {
						indexesSet.addAll(getRangeNumbersList(tempIndexesArray[i]));
					}

				}
				return indexesSet;
			} else {
				throw new IllegalArgumentException("Wrong indexes syntax detected.");
			}
		}

		/**
		 * Spaces are removed and the text is split on commas. Each domain is later matched as a
		 * substring of the whole URL, so "shop" matches any URL containing that text anywhere.
		 */
		private String[] extractDomains(String domainsString) {
			domainsString = domainsString.replaceAll(" ", "");
			String[] selectedDomains = domainsString.split(",");
			return selectedDomains;
		}

		private void crawlAllUrls(LinkedList<String> urls) throws JSONException, Exception {
			for (int i = 0; i < urls.size(); i++) {
				if (isAccordingToSmartSplitLogic(i)) {
					performInnerCrawlSequence(urls.get(i), i);
				}
			}
		}

		/**
		 * selectedIndexes is one-based, hence the comparison with i + 1. Indexes beyond the list
		 * length never match and are ignored.
		 */
		private void crawlSelectedIndexes(Set<Integer> selectedIndexes) throws JSONException, Exception {
			for (int i = 0; i < urls.size(); i++) {
				if (isAccordingToSmartSplitLogic(i)) {
					if (selectedIndexes.contains(i + 1)) {
						performInnerCrawlSequence(urls.get(i), i);
					}
				}
			}
		}

		/**
		 * A URL runs once, on the first domain that matches, even when several domains match. URLs
		 * that match none are only reported when narrating.
		 */
		private void crawlSelectedDomains(String[] domains) throws JSONException, Exception {
			boolean isFromDomain;
			for (int i = 0; i < urls.size(); i++) {
				if (isAccordingToSmartSplitLogic(i)) {
					isFromDomain = false;
					for (int j = 0; j < domains.length; j++) {
						if (urls.get(i).contains(domains[j])) {
							performInnerCrawlSequence(urls.get(i), i);
							isFromDomain = true;
							break;
						}
					}
					if (!isFromDomain && ASTRConsts.NARRATE) {
						System.out.println("URL " + urls.get(i) + " was skipped");
					}
				}
			}
		}

		/**
		 * By default the child handler uses the shared eyes. With separate tests, each URL gets
		 * its own eyes opened under the name "<test name> (<url>)"; for example test "Smoke" and
		 * url "/about" give "Smoke (/about)".
		 */
		private void performInnerCrawlSequence(String url, int index) throws JSONException, Exception {
			Eyes crawlingEyes = testUtils.getActiveEyes();
			if (isSeparateTest) {
				crawlingEyes = testUtils.getApplitoolsSeleniumTestRunner().generateSeleniumEyesInstance();
				String appName = testUtils.getApplitoolsSeleniumTestRunner().getAppName();
				String testName = getTestName() + " (" + url + ")";
				crawlingEyes.open(actionDriver, appName, testName);
			}
			TestUtils tmpTestUtils = new TestUtils(crawlingEyes, actionDriver,
					testUtils.getApplitoolsSeleniumTestRunner());
			// The child handler gets a TestUtils built on the crawling eyes, so nested check
			// actions use them. It also has its own skip and disabled state, so
			// onError="skipIteration" inside the foreach block stops only this URL.
			ActionsHandler tmpActionHandler = new ActionsHandler(tmpTestUtils, labels);
			tmpActionHandler.importLocalVariables(localVariables);
			// Exposes the current URL to the foreach block as the "url" variable.
			tmpActionHandler.addToLocalVariables("url", url);
			try {
				if (forEachOverride != null) {
					NodeList childNodes = forEachOverride.getChildNodes();
					for (int i = 0; i < childNodes.getLength(); i++) {
						tmpActionHandler.handle(childNodes.item(i));
					}
				} else {
					tmpActionHandler.new ActionNavigate(url).perform();
					tmpActionHandler.new ActionCheckWindow(url).perform();
				}
				// Closed only after the whole sequence succeeded. The finally block covers the
				// failure path.
				if (isSeparateTest) {
					testUtils.getApplitoolsSeleniumTestRunner().closeEyes(crawlingEyes);
				}
			} finally {
				// A separate test that an action broke off is aborted, as a failed test is.
				if (isSeparateTest) {
					crawlingEyes.abortIfNotClosed();
				}
			}

			crawledUrlsCounter++;
			if (isSitemapCrawl()) {
				LinkedList<Integer> indexes = testUtils.getApplitoolsSeleniumTestRunner().getSmartSplitIndexes();
				if (indexes != null) {
					// The boxed Integer selects List.remove(Object), which removes the one-based
					// value. A plain int would call remove(int) and drop whatever element sits at
					// that position.
					indexes.remove(new Integer(index + 1));
				}
			}
		}

		@Override
		public String getNarrationText() {
			return "Crawling " + from;
		}
	}

	/**
	 * The duration is in milliseconds and is read when the action is constructed, so a bad value
	 * fails before perform.
	 */
	public class ActionSleep extends ActionPerformer {

		private int sleepDuration;

		public ActionSleep(Node node) throws InterruptedException, URISyntaxException {
			super(node);
			sleepDuration = getSleepTime();
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			Thread.sleep(sleepDuration);
		}

		/**
		 * Reads the raw text content, not XMLHandler's resolved text. Any non-digit content,
		 * including surrounding whitespace, a sign or an empty body, throws
		 * UnsupportedAttributeException.
		 */
		private int getSleepTime() throws InterruptedException {
			String sleepDurationString = node.getTextContent();
			if (StringUtils.isNumeric(sleepDurationString)) {
				return Integer.parseInt(sleepDurationString);
			} else {
				throw new UnsupportedAttributeException("Sleep duration must be a numeric value.", sleepDurationString);
			}

		}

		@Override
		public String getNarrationText() {
			return "Currently asleep. Will wake up in " + sleepDuration + " milliseconds";
		}
	}

	/**
	 * Scrolls through the whole page with pauses so content that loads on scroll is present before
	 * a later capture. It acts only when the active eyes use CSS stitching.
	 */
	public class ActionForcePageLoad extends ActionPerformer {
		private static final int DEFAULT_SUSPENSION_DURATION = 1000;

		public ActionForcePageLoad(Node node) throws URISyntaxException {
			super(node);
		}

		/**
		 * Each step is 20 pixels shorter than the viewport, so consecutive positions overlap. With
		 * height 3000 and viewport height 800 the step is 780 and the page scrolls to 0, 780, 1560
		 * and 2340.
		 */
		private void loadPage(int heightSize, int suspensionDuration) throws InterruptedException {
			RectangleSize viewport = Eyes.getViewportSize(actionDriver);
			for (int j = 0; j < heightSize; j += viewport.getHeight() - 20) {
				((JavascriptExecutor) actionDriver).executeScript("window.scrollTo(0," + j + ")");
				Thread.sleep(suspensionDuration);
			}
		}

		/**
		 * documentElement and body can report different heights depending on layout, so the
		 * largest of the four values is taken as the page height.
		 */
		private int getEntireHeight() {
			int clientHeight = getDocumentArgumentValue("document.documentElement.clientHeight");
			int bodyClientHeight = getDocumentArgumentValue("document.body.clientHeight");
			int scrollHeight = getDocumentArgumentValue("document.documentElement.scrollHeight");
			int bodyScrollHeight = getDocumentArgumentValue("document.body.scrollHeight");
			int maxDocElementHeight = Math.max(clientHeight, scrollHeight);
			int maxBodyHeight = Math.max(bodyClientHeight, bodyScrollHeight);
			return Math.max(maxDocElementHeight, maxBodyHeight);
		}

		/**
		 * The script result's string form must be digits only. A fractional or negative value
		 * throws UnsupportedAttributeException.
		 */
		private int getDocumentArgumentValue(String documentArgumentValue) {
			JavascriptExecutor javascriptExecutor = ((JavascriptExecutor) actionDriver);
			String documentValue = javascriptExecutor.executeScript("return " + documentArgumentValue).toString();
			if (StringUtils.isNumeric(documentValue)) {
				return Integer.parseInt(documentValue);
			} else {
				throw new UnsupportedAttributeException("Value should be a numeric one.", documentArgumentValue);
			}
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			// suspension_time overrides the 1000 ms pause only when it is all digits; other values
			// are ignored.
			if (actionEyes.getStitchMode().equals(StitchMode.CSS)) {

				int suspensionDuration = DEFAULT_SUSPENSION_DURATION;
				String suspensionTime = XMLHandler.getAttributeValue(node, "suspension_time", localVariables);
				if (suspensionTime != null && StringUtils.isNumeric(suspensionTime)) {
					suspensionDuration = Integer.parseInt(suspensionTime);
				}
				int entireHeight = getEntireHeight();
				loadPage(entireHeight, suspensionDuration);
			}
		}

		@Override
		public String getNarrationText() {
			return "Forcing current page to load...";
		}
	}

	/**
	 * Pauses the script for console input. A blank line resumes, "-info" prints debug data, and
	 * any other line becomes the step name of a window check on the shared eyes. An optional
	 * recorder captures what is done in the browser meanwhile.
	 */
	public class ActionGoManual extends ActionPerformer {

		private Scanner scanner;

		public ActionGoManual(Node node) throws URISyntaxException {
			super(node);
			scanner = new Scanner(System.in);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			String recordTo = XMLHandler.getAttributeValue(node, "recordTo", localVariables);
			ASTRActionsRecorder recorder = null;
			// recordTo both enables recording and names the output; only "console" prints the
			// generated code.
			if (recordTo != null) {
				recorder = new ASTRActionsRecorder(actionDriver);
				recorder.start();
			}
			String message = "Enter a step name to take a screenshot, print \"-info\" for a debug menu or press the RETURN key to continue with your automated test.";
			System.out.println(message);
			try {
				String choice = scanner.nextLine();
				// Typed input is compared exactly, so only an empty line ends the loop; "-info" is
				// matched in any case.
				while (!choice.equals("")) {
					if (choice.toLowerCase().equals("-info")) {
						printAvailableInfo();
						System.out.println(message);
						choice = scanner.nextLine();
					} else {
						new ActionCheckWindow(choice).perform();
						System.out.println(message);
						choice = scanner.nextLine();
					}
				}
			} finally {
				// The recorder stops also when a step check or the console input fails.
				if (recorder != null) {
					recorder.stopRecording();
				}
			}
			// join lets the recorder finish before its generated code is read.
			if (recorder != null) {
				recorder.join();
				String code = recorder.getASTRCode();
				switch (recordTo) {
				case "console":
					System.out.println(code);
					break;
				}
			}

		}

		/**
		 * Appium context data is printed only when the driver casts to AppiumDriver. Failures of
		 * the cast or the calls are swallowed, and the method then reports "No info available."
		 * unless a SmartSplitGroup variable exists.
		 */
		private void printAvailableInfo() {
			boolean hasInfo = false;
			try {
				AppiumDriver appiumDriver=(AppiumDriver)actionDriver;
				System.out.println("Available Context Handles:");
				System.out.println(appiumDriver.getContextHandles());
				System.out.println("Current Context:");
				System.out.println(appiumDriver.getContext());
				hasInfo = true;
			} catch (Exception e) {

			}
			if (localVariables.containsKey("SmartSplitGroup")) {
				System.out.println("Current Smart Split Group: " + localVariables.get("SmartSplitGroup"));
				hasInfo = true;
			}
			if (!hasInfo) {
				System.out.println("No info available.");
			}
		}

		@Override
		public String getNarrationText() {
			return "Switching to Manual Gear - it's on you now!";
		}
	}

	/**
	 * The frame is named by the name attribute, or by id when name is absent. The node text is the
	 * step name.
	 */
	public class ActionCheckFrame extends EyesActionPerformer {

		private String frameNameOrId;
		private String stepName;

		public ActionCheckFrame(Node node) throws URISyntaxException {
			super(node);
			stepName = XMLHandler.getTextContent(this.node, localVariables);
			frameNameOrId = XMLHandler.getAttributeValue(this.node, "name", localVariables);
			if (frameNameOrId == null) {
				frameNameOrId = XMLHandler.getAttributeValue(this.node, "id", localVariables);
			}
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			if (!actionEyes.getIsOpen()) {
				actionEyes.open(actionDriver, testUtils.getApplitoolsSeleniumTestRunner().getAppName(), getTestName());
			}
			actionEyes.checkFrame(frameNameOrId, stepName);

		}

		@Override
		public String getNarrationText() {
			return "Performing a frame check: " + stepName;
		}
	}

	/**
	 * Runs the foreach children once per matched element, each time in a fresh child handler whose
	 * default element is that element. Child handlers share this handler's testUtils, so checks go
	 * to the same eyes.
	 */
	public class ActionIterateElements extends ActionPerformer {

		private int counter = 0;

		public ActionIterateElements(Node node) throws URISyntaxException {
			super(node);
		}

		/**
		 * A tag attribute takes precedence over the by/selector pair. The search runs within the
		 * withincontainer element when one is given, otherwise in the whole page. The list is then
		 * filtered by the with and without children.
		 */
		private List<WebElement> getElementsList(Node node) throws Exception {
			String tagName = XMLHandler.getAttributeValue(node, "tag", localVariables);
			SearchContext container = getContainerElement(node);
			List<WebElement> elements;
			if (tagName != null) {
				elements = container.findElements(By.tagName(tagName));
			} else {
				elements = container.findElements(getBySelector(node));
			}
			Node withNode = XMLHandler.getChildNode(node, "with");
			Node withoutNode = XMLHandler.getChildNode(node, "without");
			if (withNode != null || withoutNode != null) {
				Iterator<WebElement> iterator = elements.iterator();
				int foundElements = 0;
				while (iterator.hasNext()) {
					WebElement element = iterator.next();
					// An element is kept only when it passes the "with" filter and, if there is
					// one, fails the "without" filter.
					if (!getShouldElementBeRemoved(withNode, element) && (withoutNode == null || getShouldElementBeRemoved(withoutNode, element))) {
						foundElements++;
					} else {
						iterator.remove();
					}
				}
				return elements;
			} else {
				return elements;
			}
		}

		/**
		 * Returns true when the element fails any <attribute> rule: the attribute is missing,
		 * differs from "is", or does not contain "contains". For example, the rule type="class"
		 * contains="active" passes an element whose class is "btn active". A null filter node
		 * returns false.
		 */
		private boolean getShouldElementBeRemoved(Node withNode, WebElement element) {
			if (withNode != null) {
				NodeList withChildren = withNode.getChildNodes();
				for (int i = 0; i < withChildren.getLength(); i++) {
					switch (withChildren.item(i).getNodeName().toLowerCase()) {
					case "attribute":
						String type = XMLHandler.getAttributeValue(withChildren.item(i), "type", localVariables);
						String is = XMLHandler.getAttributeValue(withChildren.item(i), "is", localVariables);
						String contains = XMLHandler.getAttributeValue(withChildren.item(i), "contains", localVariables);
						String elementAttributeValue = element.getAttribute(type);
						if (elementAttributeValue != null && is != null && !elementAttributeValue.equals(is)) {
							return true;
						}
						if (elementAttributeValue != null && contains != null && !elementAttributeValue.contains(contains)) {
							return true;
						}
						if (elementAttributeValue == null) {
							return true;
						}
						break;
					}
				}
				return false;
			} else {
				return false;
			}
		}

		/**
		 * Elements are searched inside the container when a withincontainer child exists;
		 * otherwise the driver searches the whole page.
		 */
		private SearchContext getContainerElement(Node node) throws Exception {
			Node containerNode = XMLHandler.getChildNode(node, "withincontainer");
			if (containerNode != null) {
				return getElement(containerNode);
			} else {
				return actionDriver;
			}
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			// step sets how far the index advances. It must be positive for the loop to move
			// forward; with step="2" and five elements, indexes 0, 2 and 4 are visited.
			String stepSizeAsString = XMLHandler.getAttributeValue(node, "step", localVariables);
			int stepSize = 1;
			if (stepSizeAsString != null) {
				stepSize = Integer.parseInt(stepSizeAsString);
			}
			// A foreach child is required.
			Node foreachNode = XMLHandler.getChildNode(node, "foreach");
			NodeList foreachChildrenNodes = foreachNode.getChildNodes();
			try {
				counter = 0;
				// A NoSuchElementException from the lookups or from the foreach actions ends the
				// iteration quietly, and only narration reports it.
				List<WebElement> webElements = getElementsList(node);
				while (counter < webElements.size()) {
					ActionsHandler tmpActionHandler = new ActionsHandler(testUtils, labels);
					tmpActionHandler.importLocalVariables(localVariables);
					tmpActionHandler.setDefaultElement(webElements.get(counter));
					for (int i = 0; i < foreachChildrenNodes.getLength(); i++) {
						tmpActionHandler.handle(foreachChildrenNodes.item(i));
					}
					// The list is queried again after each pass because the foreach actions may
					// change the page, so the counter indexes into the current list rather than
					// the first one.
					counter += stepSize;
					webElements = getElementsList(node);
				}
			} catch (NoSuchElementException e) {
				if(ASTRConsts.NARRATE) {
					System.out.println("Action was aborted because element was not found.");
				}
			}
		}

		@Override
		public String getNarrationText() {
			return "Iterating over elements:";
		}
	}

	public class ActionSwitchContext extends ActionPerformer {

		private String destination;

		public ActionSwitchContext(Node node) throws URISyntaxException {
			super(node);
			destination = XMLHandler.getAttributeValue(this.node, "destination", localVariables);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			// The destination is matched in any case, and each branch is tested separately.
			if (destination.toLowerCase().equals("default")) {
				actionDriver.switchTo().defaultContent();
			}
			if (destination.toLowerCase().equals("iframe")) {
				actionDriver.switchTo().frame(getElement(node));
			}
			if (destination.toLowerCase().equals("window")) {
				// index is a zero-based position in the order the driver returns window handles.
				ArrayList<String> tabs = new ArrayList<String>(actionDriver.getWindowHandles());
				int index = new Integer(XMLHandler.getAttributeValue(node, "index", localVariables));
				actionDriver.switchTo().window(tabs.get(index));
			}
			// The first context whose name contains the context attribute, ignoring case, is
			// selected. Any exception is caught and reported on the console instead of being
			// thrown.
			if (destination.toLowerCase().equals("mobilecontext")) {
				String errorMessage = "A problem occurred while switching to the specified mobile context. Please make sure it's available.\n";
				errorMessage += "Use the \"goManual\" action to stop here and check the \"-info\" flag.";
				try {
					String appiumContext = XMLHandler.getAttributeValue(node, "context", localVariables);
					AppiumDriver appiumDriver = (AppiumDriver) actionDriver;
					Set contextHandles = appiumDriver.getContextHandles();
					for (Object context : contextHandles) {
						if (context.toString().toLowerCase().contains(appiumContext.toLowerCase())) {
							appiumDriver.context(context.toString());
							break;
						}
					}
					System.out.println(errorMessage);
				} catch (Exception e) {
					System.out.println(errorMessage);
				}
			}
		}

		@Override
		public String getNarrationText() {
			return "Switching context to: " + destination;
		}
	}

	/**
	 * Each baseline or current child navigates to its url and runs its first child as a visual
	 * check under a fresh eyes instance and the shared testName. The baseline run saves failing
	 * results.
	 */
	public class ActionCompare extends ActionPerformer {

		private String testName;

		public ActionCompare(Node node) throws URISyntaxException {
			super(node);
		}

		@Override
		public void perform() throws Exception {
			// Read in perform rather than the constructor, so a missing testName throws only when
			// the action runs.
			this.testName = XMLHandler.getAttributeValue(node, "testName", localVariables);
			if (testName == null) {
				throw new UnexpectedException("Local Test Name (attribure 'testName') must be specified.");
			}

			NodeList children = node.getChildNodes();
			for (int temp = 0; temp < children.getLength(); temp++) {
				Node elementNode = children.item(temp);
				String nodeName = elementNode.getNodeName();
				// Children run in document order, so a baseline child placed before a current
				// child is checked first.
				switch (nodeName.toLowerCase()) {
				case "baseline":
					handleBaselineCheck(elementNode);
					break;
				case "current":
					handleCurrentCheck(elementNode);
					break;
				}
			}
		}

		private void handleCurrentCheck(Node elementNode) throws UnexpectedException, URISyntaxException, JSONException,
				IOException, InterruptedException, Exception {
			handleCheck(elementNode, false,
					testUtils.getApplitoolsSeleniumTestRunner().getBatchName());
		}

		private void handleBaselineCheck(Node elementNode) throws Exception {
			handleCheck(elementNode, true, "COMPARE BASELINES");

		}

		/**
		 * The child handler wraps the new eyes, so the nested check action finds them through its
		 * own testUtils.
		 */
		private void handleCheck(Node elementNode, boolean saveFailedTests, String batchName)
				throws URISyntaxException, Exception, UnexpectedException, JSONException, IOException, InterruptedException {
			Eyes tmpEyes = testUtils.getApplitoolsSeleniumTestRunner().generateSeleniumEyesInstance();
			// Only the baseline run sets this flag; a current run keeps the instance's default.
			if(saveFailedTests) {
				tmpEyes.setSaveFailedTests(saveFailedTests);
			}
			TestUtils tmpTestUtils = new TestUtils(tmpEyes, actionDriver,
					testUtils.getApplitoolsSeleniumTestRunner());
			ActionsHandler tmpActionHandler = new ActionsHandler(tmpTestUtils, labels);
			tmpActionHandler.importLocalVariables(localVariables);
			String url = XMLHandler.getAttributeValue(elementNode, "url", localVariables);
			tmpActionHandler.new ActionNavigate(url).perform();
			
			// Only the first child node is run, so the check action must be the very first child
			// of the baseline or current node.
			Node actionNode = elementNode.getFirstChild();
			String actionType = XMLHandler.getAttributeValue(actionNode, "type", localVariables);
			// The eyes are opened before the nested action runs, so that action finds them open
			// and does not open its own. The finally block closes them even when the check throws.
			if (isAVisualValidation(actionType)) {
				try {
					tmpEyes.open(testUtils.getActiveDriver(), testUtils.getApplitoolsSeleniumTestRunner().getAppName(),
							testName);
					tmpActionHandler.handle(actionNode);
				} finally {
					testUtils.getApplitoolsSeleniumTestRunner().closeEyes(tmpEyes);
				}
			} else {
				throw new UnexpectedException("A visual check point is expected.");
			}
		}

		@Override
		public String getNarrationText() {
			return "";
		}
	}

	/**
	 * Base for actions that compute a string into a variable without using the browser. Like
	 * ActionCompare, its subclasses do not call super.perform and never narrate.
	 */
	public abstract class FunctionAction extends ActionPerformer {

		public FunctionAction(Node node) throws URISyntaxException {
			super(node);
		}
	}

	/**
	 * Appends each <param key value> child, in document order, to the URL in the to attribute and
	 * stores the result under OutputVariable.
	 */
	public class FunctionActionAddQueryParams extends FunctionAction {

		private String url;
		private String outputVariable;

		public FunctionActionAddQueryParams(Node node) throws URISyntaxException {
			super(node);
			url = XMLHandler.getAttributeValue(node, "to", localVariables);
			outputVariable = XMLHandler.getAttributeValue(node, "OutputVariable", localVariables);
		}

		@Override
		public String getNarrationText() {
			return "Adding query params to " + url;
		}

		@Override
		public void perform() throws Exception {
			String tmpURL = url;
			NodeList childNodes = node.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node childNode = childNodes.item(i);
				// The child name is matched case-sensitively here, unlike most node names in this
				// handler.
				if (childNode.getNodeName().equals("param")) {
					String key = XMLHandler.getAttributeValue(childNode, "key", localVariables);
					String value = XMLHandler.getAttributeValue(childNode, "value", localVariables);
					tmpURL = appendUri(tmpURL, key + "=" + value);
				}
			}
			// For to="/search?q=x" with one param page=2, the stored value is
			// "/search?q=x&page=2".
			addToLocalVariables(outputVariable, tmpURL);
		}

		/**
		 * A URL without a query gets the new pair as its query; otherwise the pair is appended
		 * after "&".
		 */
		private String appendUri(String uri, String appendQuery) throws URISyntaxException {
			URI oldUri = new URI(uri);
			String newQuery = oldUri.getQuery();
			if (newQuery == null) {
				newQuery = appendQuery;
			} else {
				newQuery += "&" + appendQuery;
			}
			// The multi-argument URI constructor quotes characters that are not legal in a URI, so
			// keys and values may contain spaces.
			URI newUri = new URI(oldUri.getScheme(), oldUri.getAuthority(), oldUri.getPath(), newQuery,
					oldUri.getFragment());
			return newUri.toString();
		}
	}

	/**
	 * Stores the prefix attribute followed by the to attribute under OutputVariable; for example
	 * prefix "v" and to "2" store "v2".
	 */
	public class FunctionActionAddPrefix extends FunctionAction {

		private String value;
		private String outputVariable;
		private String prefix;

		public FunctionActionAddPrefix(Node node) throws URISyntaxException {
			super(node);
			value = XMLHandler.getAttributeValue(node, "to", localVariables);
			prefix = XMLHandler.getAttributeValue(node, "prefix", localVariables);
			outputVariable = XMLHandler.getAttributeValue(node, "OutputVariable", localVariables);
		}

		@Override
		public String getNarrationText() {
			return "Adding prefix to " + value;
		}

		@Override
		public void perform() throws Exception {
			addToLocalVariables(outputVariable, prefix + value);
		}

	}
}
