/*
 * Reads an Eyes settings XML document into fields and later applies them to new Applitools Eyes
 * instances. extractData first resets defaults, then walks the child elements of the document's
 * first child. Each recognized lower-cased element name overrides one field; unknown names are
 * ignored, and a repeated element overwrites the earlier value. createSeleniumEyes and
 * createImagesEyes copy the stored settings onto a fresh instance, and the Selenium variant also
 * adds screenshot and stitching settings. The test properties given to the constructor are
 * attached to every instance created.
 */
package Core;

import Utils.ASTRConsts;
import Utils.ProxyInfo;
import Utils.XMLHandler;

import com.applitools.eyes.FixedCutProvider;
import com.applitools.eyes.MatchLevel;
import com.applitools.eyes.StdoutLogHandler;
import com.applitools.eyes.selenium.Eyes;
import com.applitools.eyes.selenium.StitchMode;
import com.applitools.eyes.selenium.positioning.ImageRotation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EyesConfigurator extends XMLHandler
{
	private String apiKey;
	private ProxyInfo proxySettings;
	private String serverUrl;
	private MatchLevel matchLevelSetting;
	private String hostOS;
	private String hostApp;
	private String baselineEnvName;

	private Boolean fullpage;
	private boolean hideScrollbars;
	private StitchMode stitchMode;
	private String branch;
	private String parentBranch;
	/**
	 * Kept as text, like scaleRatio and waitBeforeScreenshot, and parsed only when an Eyes
	 * instance is created, so a non-numeric value fails at creation rather than while reading the
	 * file.
	 */
	private String matchTimeOut;
	private String waitBeforeScreenshot;
	private Boolean saveFailedTests;
	private boolean saveNewTests;
	private FixedCutProvider fixedCutProvider;

	/**
	 * Read from the file and only exposed through getViewKey; no Eyes setting uses it.
	 */
	private String viewKey;

	private String scaleRatio;
	/**
	 * Each entry is added to every created instance as a property.
	 */
	private HashMap<String, String> testProperties;
	private Boolean ignoreCaret;
	/**
	 * Stays null unless the file sets it, and only the Selenium path applies it as an image
	 * rotation.
	 */
	private Integer rotateAngle;
	private int stitchOverlap;

	public EyesConfigurator(String filePath,HashMap<String, String> testProperties) throws Exception {
		super(filePath);
		this.testProperties = testProperties;

	 }

	@Override
	protected void extractData(Document doc)
	{
		// Only the document's first child is examined; if it is not an element, only the defaults
		// are set.
		Node node=doc.getFirstChild();
		// Defaults come before the walk so any element in the file overrides them; a second call
		// resets these fields but keeps others, such as apiKey, from the earlier read.
		initializeDefaults();
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			Element eElement = (Element) node;
			NodeList children = eElement.getChildNodes();
			for(int temp = 0; temp < children.getLength(); temp++)
			{
				Node nNode = children.item(temp);
				String nodeName = nNode.getNodeName();
				switch (nodeName.toLowerCase())
				{
					case "apikey":
						apiKey= getTextContent(nNode, null);
						break;
					case "proxy":
						handleProxy(nNode);
						break;
					case "matchlevel":
						handleMatchLevel(nNode);
						break;
					case "server":
						serverUrl= getTextContent(nNode, null);
						break;
					case "hostos":
						hostOS=getTextContent(nNode, null);
						break;
					case "hostapp":
						hostApp= getTextContent(nNode, null);
						break;
					case "fullpage":
						// Boolean.valueOf gives true only for "true" in any letter case, so any
						// other text, including a misspelling, turns the setting off.
						fullpage = Boolean.valueOf(getTextContent(nNode, null));
						break;
					case "waitbeforescreenshot":
						waitBeforeScreenshot= getTextContent(nNode, null);
						break;
					case "hidescrollbars":
						hideScrollbars = Boolean.valueOf(getTextContent(nNode, null));
						break;
					case "stitchmode":
						handleCssStitching(getTextContent(nNode, null));
						break;
					case "baselineenvname":
						baselineEnvName= getTextContent(nNode, null);
						break;
					case "branch":
						branch= getTextContent(nNode, null);
						break;
					case "parentbranch":
						parentBranch= getTextContent(nNode, null);
						break;
					case "matchtimeout":
						matchTimeOut= getTextContent(nNode, null);
						break;
					case "crop":
						handleCrop(nNode);
						break;
					case "scaleratio":
						scaleRatio= getTextContent(nNode, null);
						break;
					case "savefailedtests":
						saveFailedTests = Boolean.valueOf(getTextContent(nNode, null));
						break;
					case "savenewtests":
						saveNewTests = Boolean.valueOf(getTextContent(nNode, null));
						break;
					case "viewkey":
						viewKey= getTextContent(nNode, null);
						break;
					case "ignorecaret":
						ignoreCaret = Boolean.valueOf(getTextContent(nNode, null));
						break;
					case "rotateimageangle":
						// Unlike the string-held numbers, these are parsed at once, so a
						// non-numeric angle or overlap throws during extraction.
						rotateAngle = Integer.valueOf(getTextContent(nNode, null));
						break;
					case "stitchoverlap":
						stitchOverlap = Integer.valueOf(getTextContent(nNode, null));
						break;

				}
			}
		}
	}

	/**
	 * Each missing attribute counts as 0; for example header="60" and left="10" alone give
	 * FixedCutProvider(60, 0, 10, 0).
	 */
	private void handleCrop(Node nNode) {
		String header = XMLHandler.getAttributeValue(nNode, "header", null);
		String footer = XMLHandler.getAttributeValue(nNode, "footer", null);
		String left = XMLHandler.getAttributeValue(nNode, "left", null);
		String right = XMLHandler.getAttributeValue(nNode, "right", null);

		int actualHeaderValue = header != null ? Integer.valueOf(header) : 0;
		int actualFooterValue = footer != null ? Integer.valueOf(footer) : 0;
		int actualLeftValue = left != null ? Integer.valueOf(left) : 0;
		int actualRightValue = right != null ? Integer.valueOf(right) : 0;

		this.fixedCutProvider = new FixedCutProvider(actualHeaderValue,
				actualFooterValue,actualLeftValue,actualRightValue);

	}

	/**
	 * Values other than "scroll" and "css" leave the current mode unchanged, which is CSS unless
	 * set earlier.
	 */
	private void handleCssStitching(String stitchMode) {
		switch (stitchMode.toLowerCase()) {
			case "scroll":
				this.stitchMode=StitchMode.SCROLL;
				break;
			case "css":
				this.stitchMode=StitchMode.CSS;
				break;
		}
	}

	// default eyes settings
	private void initializeDefaults() {
		// These are what the create methods apply when the file omits the matching element; for
		// example stitchOverlap 100 goes straight to setStitchOverlap.
		fullpage = true;
		hideScrollbars = true;
		stitchMode = StitchMode.CSS;
		saveFailedTests = false;
		saveNewTests = true;
		ignoreCaret = true;
		stitchOverlap = 100;
	}

	/**
	 * An unrecognized level leaves matchLevelSetting unchanged, and while it is null no match
	 * level is passed to Eyes.
	 */
	private void handleMatchLevel(Node nNode) {
		String matchLevel = getTextContent(nNode, null);
		switch (matchLevel.toLowerCase())
		{
			case "none":
				this.matchLevelSetting=MatchLevel.NONE;
				break;
			case "layout":
				this.matchLevelSetting=MatchLevel.LAYOUT;
				break;
			case "exact":
				this.matchLevelSetting=MatchLevel.EXACT;
				break;
			case "strict":
				this.matchLevelSetting=MatchLevel.STRICT;
				break;
		}
	}

	/**
	 * The element text goes to ProxyInfo; credentials are added only when both username and
	 * password attributes are present, so one without the other is dropped without error.
	 */
	private void handleProxy(Node nNode)
	{
		proxySettings = new ProxyInfo(getTextContent(nNode, null));
		if(nNode.getAttributes().getLength() > 0)
		{
			String userName = getAttributeValue(nNode, "username", null);
			String password = getAttributeValue(nNode, "password", null);
			if(userName != null && password != null)
			{
				proxySettings.setCredentials(userName,password);
			}

		}
	}


	@Override
	public String toString() {
		String s= "";
		s+="Eyes Configuratoin:\r\n";
		s+="ApiKey: "+apiKey+"\r\n";
		if(proxySettings!= null)
			s+="Proxy: "+proxySettings.toString()+"\r\n";
		if(serverUrl!= null)
			s+="Server: "+serverUrl+"\r\n";
		return s;
	}

    /**
     * The shared settings are applied first, then the Selenium-only ones, both on the same new
     * instance.
     */
    public Eyes createSeleniumEyes() throws URISyntaxException {

        Eyes eyes= new Eyes();
		initializeImagesParams(eyes);
        initializeSeleniumParams(eyes);
        return eyes;
    }

	public com.applitools.eyes.images.Eyes createImagesEyes() throws URISyntaxException {

		com.applitools.eyes.images.Eyes eyes= new com.applitools.eyes.images.Eyes();
		initializeImagesParams(eyes);
		return eyes;
	}

	/**
	 * Used for the Selenium Eyes; besides the shared settings it applies rotation and stitch
	 * overlap, which the images overload does not. Each optional setting is passed only when its
	 * field is non-null, so otherwise the library keeps its own value.
	 */
	private void initializeImagesParams(Eyes eyes) throws URISyntaxException {
		eyes.setAgentId("ASTR/v"+ ASTRConsts.VERSION+" ");
		eyes.setApiKey(this.apiKey);

		if(ASTRConsts.APPLITOOLS_LOGS)
			eyes.setLogHandler(new StdoutLogHandler(true));

		if(proxySettings!= null)
			eyes.setProxy(proxySettings.getProxySettings());
		if(rotateAngle !=null)
			eyes.setRotation(new ImageRotation(rotateAngle));
		if(serverUrl != null)
			eyes.setServerUrl(new URI(this.serverUrl));
		if(matchLevelSetting != null)
			eyes.setMatchLevel(this.matchLevelSetting);
		if(hostOS != null)
			eyes.setHostOS(this.hostOS);
		if(hostApp != null)
			eyes.setHostApp(this.hostApp);
		if(baselineEnvName != null)
			eyes.setBaselineEnvName(this.baselineEnvName);
		if(branch != null)
			eyes.setBranchName(this.branch);
		if(parentBranch != null)
			eyes.setParentBranchName(this.parentBranch);
		// For example "2000" becomes setMatchTimeout(2000); a non-numeric string throws
		// NumberFormatException here.
		if(matchTimeOut != null)
			eyes.setMatchTimeout(Integer.valueOf(this.matchTimeOut));
		if(fixedCutProvider != null)
			eyes.setImageCut(fixedCutProvider);
		if(scaleRatio != null)
			eyes.setScaleRatio(Double.valueOf(scaleRatio));

		// These come from initializeDefaults or the file, so they hold values whenever extractData
		// has run.
		eyes.setIgnoreCaret(ignoreCaret);
		eyes.setSaveFailedTests(saveFailedTests);
		eyes.setSaveNewTests(saveNewTests);
		eyes.setStitchOverlap(stitchOverlap);

		for( Map.Entry<String, String> property : testProperties.entrySet())
		{
			eyes.addProperty(property.getKey(), property.getValue());
		}
	}
	/**
	 * Applies the same shared settings to the images Eyes, leaving out rotation and stitch
	 * overlap.
	 */
	private void initializeImagesParams(com.applitools.eyes.images.Eyes eyes) throws URISyntaxException {
		eyes.setAgentId("ASTR/v"+ ASTRConsts.VERSION+" ");
		eyes.setApiKey(this.apiKey);

		if(ASTRConsts.APPLITOOLS_LOGS)
			eyes.setLogHandler(new StdoutLogHandler(true));

		if(proxySettings!= null)
			eyes.setProxy(proxySettings.getProxySettings());
		if(serverUrl != null)
			eyes.setServerUrl(new URI(this.serverUrl));
		if(matchLevelSetting != null)
			eyes.setMatchLevel(this.matchLevelSetting);
		if(hostOS != null)
			eyes.setHostOS(this.hostOS);
		if(hostApp != null)
			eyes.setHostApp(this.hostApp);
		if(baselineEnvName != null)
			eyes.setBaselineEnvName(this.baselineEnvName);
		if(branch != null)
			eyes.setBranchName(this.branch);
		if(parentBranch != null)
			eyes.setParentBranchName(this.parentBranch);
		if(matchTimeOut != null)
			eyes.setMatchTimeout(Integer.valueOf(this.matchTimeOut));
		if(fixedCutProvider != null)
			eyes.setImageCut(fixedCutProvider);
		if(scaleRatio != null)
			eyes.setScaleRatio(Double.valueOf(scaleRatio));

		eyes.setIgnoreCaret(ignoreCaret);
		eyes.setSaveFailedTests(saveFailedTests);
		eyes.setSaveNewTests(saveNewTests);

		for( Map.Entry<String, String> property : testProperties.entrySet())
		{
			eyes.addProperty(property.getKey(), property.getValue());
		}
	}

	/**
	 * Full-page, scrollbar and stitch-mode values are always passed, using the defaults when the
	 * file omits them; the wait is passed only when given, parsed from its text, for example "500"
	 * to 500.
	 */
	private void initializeSeleniumParams(Eyes eyes) {
		eyes.setForceFullPageScreenshot(fullpage);
		eyes.setHideScrollbars(hideScrollbars);


		eyes.setStitchMode(stitchMode);

		if(waitBeforeScreenshot != null)
			eyes.setWaitBeforeScreenshots(Integer.valueOf(waitBeforeScreenshot));
	}


	public String getViewKey() {
		return viewKey;
	}
}
