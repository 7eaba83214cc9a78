package Utils;

import Core.ApplitoolsSeleniumTestRunner;

import com.applitools.eyes.selenium.Eyes;

import org.openqa.selenium.WebDriver;

/**
 * What an actions handler works with: the Eyes and the browser of its run, and the runner itself.
 */
public class TestUtils {

	/**
	 * No setters: a handler keeps the Eyes, driver and runner it was given for its whole life.
	 */
	private Eyes eyes;
	private WebDriver driver;
	private ApplitoolsSeleniumTestRunner applitoolsSeleniumTestRunner;

	public TestUtils(Eyes eyes, WebDriver driver, ApplitoolsSeleniumTestRunner applitoolsSeleniumTestRunner) {
		this.eyes = eyes;
		this.driver = driver;
		this.applitoolsSeleniumTestRunner = applitoolsSeleniumTestRunner;
	}

	public Eyes getActiveEyes() {
		return eyes;
	}

	public WebDriver getActiveDriver() {
		return driver;
	}

	public ApplitoolsSeleniumTestRunner getApplitoolsSeleniumTestRunner() {
		return applitoolsSeleniumTestRunner;
	}
}
