/*
 * Reads a job XML document, turns it into a queue of test runners, runs that queue with a set
 * concurrency and then prints an assertions report. extractData keeps only the document's first
 * child. execute walks that node's children in document order: load blocks are handled at once,
 * and each batch is expanded into its tests. Within a test, the configuration, configurations and
 * property children build a list of run configurations and a property map. Each later execute
 * child turns these into queued runners, one per configuration or, with a smart split, one per
 * group of URL indexes.
 */
package Core;

import Logs.ApplitoolsSimpleTestRunnerLogger;

import Utils.ASTRConsts;
import Utils.ATTRIBUTE;
import Utils.AssertionsHandler;
import Utils.Holders;
import Utils.ParallelRunsHandler;
import Utils.ViewPort;
import Utils.XMLHandler;

import com.applitools.eyes.RectangleSize;

import java.rmi.UnexpectedException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JobExecutor extends XMLHandler  {

	/**
	 * Used when the job element has no concurrent_runs attribute, so such a job runs with a
	 * concurrency of 1.
	 */
	private static final int DEFAULT_NUMBER_OF_CONCURRENT_RUNS = 1;	
	/**
	 * Root node of the job document; execute requires its name to be job in any letter case.
	 */
	private Node JobFirstNode;
	/**
	 * Runners queued while parsing, in document order; filled by handleExecute and handed whole to
	 * ParallelRunsHandler in execute.
	 */
	private Queue<Runnable> applitoolsSeleniumTests = new LinkedList<>();
	
	public JobExecutor(String filePath) throws Exception {
		super(filePath);
	}

	@Override
	protected void extractData(Document doc) {
		// getFirstChild returns the first node of any kind, so a leading comment or processing
		// instruction becomes this node and execute then rejects the document.
		Node node = doc.getFirstChild();
		this.JobFirstNode = node;
	}

	public void execute() throws Exception {
		// Any root other than job falls through to the exception at the end of the method.
		if (JobFirstNode.getNodeName().toLowerCase().equals("job")){
			String consequentScript = getAttributeValue(JobFirstNode, "consequentScript", null);
			if (consequentScript != null){
				ASTRConsts.KEEP_ENVS = true;
			}
			
			String concurrentRuns = getAttributeValue(JobFirstNode, "concurrent_runs", null);	
			// A non-numeric concurrent_runs value makes parseInt throw before any child is
			// processed.
			int numberOfConcurrentRuns = concurrentRuns != null ? Integer.parseInt(concurrentRuns) : DEFAULT_NUMBER_OF_CONCURRENT_RUNS;
			
			NodeList children = JobFirstNode.getChildNodes();
			//iterate over all children
			for (int temp = 0; temp < children.getLength(); temp++) {
		 
				Node nNode = children.item(temp);
		 
				String nodeName = nNode.getNodeName();				
		 
				switch (nodeName.toLowerCase()){
				case "load":
					handleLoad(nNode);
					break;
				case "batch":
					handleBatch(nNode);
					break;
				}
			}
			// The finally block prints the report even when the parallel run throws; the exception
			// still propagates, so the consequent script is then not started.
			try{
				ParallelRunsHandler parallelRunsHandler = new ParallelRunsHandler(applitoolsSeleniumTests);
				parallelRunsHandler.run(numberOfConcurrentRuns);				
			}
			finally{
				String assertionsReport = AssertionsHandler.getInstance().getAssertionsReport();
				System.out.println(assertionsReport);
			}	
			
			//Execute consequent script
			if (consequentScript != null){
				// The script runs only after every queued test has finished and the report has
				// been printed, with this process's current environment, so it sees RESULT_URL.
				// Its process is started but not waited for.
				Runtime rt = Runtime.getRuntime();
				// Each environment entry is rebuilt as KEY=VALUE, the form Runtime.exec expects
				// for its envp argument.
				String[] envp = System.getenv().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new);
				// exec(String, String[]) splits the command string on whitespace, so inline
				// arguments work but a script path containing spaces is split as well.
				rt.exec(consequentScript, envp);
			}
			return;
		}
		
		throw new UnexpectedException("A 'Job' block is expected to be the first block");
	}

	private void handleLoad(Node nNode) throws Exception {
		// The element's text is the load file path; only the constructor is called and the
		// instance is discarded.
		String pathToLoadFile = getTextContent(nNode, null);
		new ExternalLoadFilesExtractor(pathToLoadFile);	
	}

	private void handleBatch(Node batchNode) throws Exception {
		//Handle Batch attributes
		if (batchNode.getNodeType() == Node.ELEMENT_NODE) {
			Element eElement = (Element) batchNode;
			NamedNodeMap attributes = eElement.getAttributes();			
			
			String batchName = null;
			String batchId = null;
			for (int i=0; i < attributes.getLength(); i++) {
				// Attribute names are matched ignoring case, so Name or ID also work; a missing
				// name or id stays null for every test in the batch.
				switch (attributes.item(i).getNodeName().toLowerCase()){
				case "name":
					batchName = getAttributeValue(batchNode, attributes.item(i).getNodeName(), null);
					break;
				case "id":
					batchId = getAttributeValue(batchNode, attributes.item(i).getNodeName(), null);
					break;
				}
			}			
			//Handle Batch Children
			NodeList children = batchNode.getChildNodes();
			//iterate over all children
			for (int temp = 0; temp < children.getLength(); temp++) {
				Node nNode = children.item(temp);		 
				String nodeName = nNode.getNodeName();
		 
				// Only test children are handled; other elements inside a batch are ignored.
				switch (nodeName.toLowerCase()){
				case "test":
					handleTest(nNode, batchName, batchId);
					break;
				}
			}
		}		
	}	
	
	/**
	 * Validates one test element and walks its children in order; configurations and properties
	 * accumulate until an execute child, after which any further configuration, configurations or
	 * property child throws.
	 */
	private void handleTest(Node testNode, String batchName, String batchId) throws Exception{
		Node smartSplitNode = null;		
		HashMap<String, String> testProperties = new HashMap<>();
		if (testNode.getNodeType() == Node.ELEMENT_NODE) {
			Element eElement = (Element) testNode;
			NamedNodeMap attributes = eElement.getAttributes();
			String appName = null;
			String testName = null;
			for (int i=0; i < attributes.getLength(); i++) {
				// Unlike batch attributes, these names are matched case-sensitively, so AppName is
				// not recognised and leads to the exception below.
				switch (attributes.item(i).getNodeName()){
				case "appname":
					appName = getAttributeValue(testNode, attributes.item(i).getNodeName(), null);
					break;
				case "testname":
					testName = getAttributeValue(testNode, attributes.item(i).getNodeName(), null);
					break;
				}				
			}
			if (appName == null || testName == null){
				throw new Exception("Both 'appname' and 'testname' parameters need to be set when opening a Test block");
			}
			
			//Handle Children
			NodeList testNodeChildren = testNode.getChildNodes();
			boolean isExecutionStarted = false;
			// Shared by every execute child of this test, so a second execute queues runs for all
			// the same configurations again.
			Vector<TestRunConfiguration> testRunsConfigurations = new Vector<>();
			for (int temp = 0; temp < testNodeChildren.getLength(); temp++) {			 
				Node nNode = testNodeChildren.item(temp);
				String nodeName = nNode.getNodeName();
		 
				String errorMsg = "Configurations cannot be made after test execution block";
				switch (nodeName.toLowerCase()){
				case "configuration":
					if (isExecutionStarted){
						throw new UnexpectedException(errorMsg);
					}						
					handleSingleAtomicRunConfiguration(nNode, testRunsConfigurations);
					break;
				case "configurations":
					if (isExecutionStarted){
						throw new UnexpectedException(errorMsg);
					}	
					handleRunConfigurations(nNode, testRunsConfigurations);
					break;
				case "property":
					if (isExecutionStarted){
						throw new UnexpectedException(errorMsg);
					}
					String propName = getAttributeValue(nNode, "name", null);
					String propValue = getAttributeValue(nNode, "value", null);
					// A repeated name overwrites the earlier value; the same map instance is
					// passed to every runner this test creates.
					testProperties.put(propName, propValue);
					break;					
				// Nothing blocks a smart split after execution has started; placed after an
				// execute, it applies only to later execute children.
				case "smartsplit":
					if (smartSplitNode == null){
						smartSplitNode = nNode;
					}
					else{
						throw new UnexpectedException("A test can only have a single Smart Split.");
					}
					break;
				case "execute":
					// Runners are queued immediately from the configurations, properties and smart
					// split seen so far.
					isExecutionStarted = true;
					handleExecute(nNode, batchName, batchId, appName, testName, testRunsConfigurations, testProperties, smartSplitNode);
					break;
				}
			}
		}
	}

	/**
	 * Each resolved node is built like a single configuration element; the set's iteration order
	 * is unspecified, so resulting configurations may not follow the listed order.
	 */
	private void handleRunConfigurations(Node nNode, Vector<TestRunConfiguration> testRunsConfigurations) throws Exception {
		HashSet<Node> realConfigurationNodes = getRealConfigurationNodes(nNode);	 
		for (Node configurationNode : realConfigurationNodes) {
			handleSingleAtomicRunConfiguration(configurationNode, testRunsConfigurations);
		}		
	}

	/**
	 * Queues runners for every accumulated configuration: one runner each without smart split,
	 * otherwise one runner per group of consecutive sitemap URL indexes.
	 */
	private void handleExecute(Node executeNode, String batchName, String batchId, String appName, String testName, Vector<TestRunConfiguration> testRunsConfigurations, HashMap<String, String> testProperties, Node smartSplitNode) throws Exception {
		for (TestRunConfiguration runConfiguration : testRunsConfigurations) {
			if (smartSplitNode == null){
				ApplitoolsSeleniumTestRunner testRun = new ApplitoolsSeleniumTestRunner(runConfiguration, batchName, batchId, appName, testName, executeNode, testProperties);
				applitoolsSeleniumTests.add(testRun);
			}
			//Smart Split
			else{
				// to is always required; max and path are enforced only when to equals sitemap url
				// groups, compared ignoring case.
				String to = getAttributeValue(smartSplitNode, "to", null);	
				if (to == null)
					throw new UnexpectedException("Smart split criteria (attribute 'to') is not defined");
				String max = getAttributeValue(smartSplitNode, "max", null);
				String urlIndexesGroupsCriteria = "sitemap url groups";
				if (to.toLowerCase().equals(urlIndexesGroupsCriteria) && max == null)
					throw new UnexpectedException("Smart split maximum criteria (attribute 'max') is not defined");
				String path = getAttributeValue(smartSplitNode, "path", null);
				if (to.toLowerCase().equals(urlIndexesGroupsCriteria) && path == null)
					throw new UnexpectedException("Smart split criteria (attribute 'path') is not defined");
				
				String maxAttemptsAsString = getAttributeValue(smartSplitNode, "maxAttempts", null);
				
				SiteMapExtractor sitemapExtractor = new SiteMapExtractor(path);
			    // Groups are 1-based inclusive ranges of at most max indexes. With max 10 and 25
			    // URLs: 1-10, then low 11 and high 10+min(10,15)=20, then low 21 and high
			    // 20+min(10,5)=25, then low 31 ends the loop.
			    int low = 1;
			    int numberOfUrls = sitemapExtractor.getURLs().size();        
			    int high = Math.min(Integer.valueOf(max), numberOfUrls);
		        while (low <= numberOfUrls) {	        	
		        	// A separate runner is built for each group, with its own index range, attempt
		        	// limit and local variables.
		        	ApplitoolsSeleniumTestRunner testRun = new ApplitoolsSeleniumTestRunner(runConfiguration, batchName, batchId, appName, testName, executeNode, testProperties);
		        	String group = low + "-" + high;
		        	System.out.println("Group:" + group + " was created.");
		            for (int i = low; i <= high; i++) {
		            	testRun.addSmartSplitIndex(i);
		            }
		            if (maxAttemptsAsString != null){
		            	testRun.setMaxAttempts(new Integer(maxAttemptsAsString));
		            }
		            // The group label, for example 1-10, and the sitemap path are exposed to the
		            // run as local variables.
		            testRun.addLocalVariable("SmartSplitGroup", group);
		            testRun.addLocalVariable("SmartSplitSitemapPath", path);
		            applitoolsSeleniumTests.add(testRun);
		            low += Integer.valueOf(max);
		            // high grows by at most the number of URLs left, so the last group ends
		            // exactly at numberOfUrls.
		            high += Math.min(Integer.valueOf(max), numberOfUrls-low+1);
		        }
			}
		}
	}

	/**
	 * Builds one configuration from a configuration element; labels on the element and on its
	 * driver and applitools children all go into the configuration's label set.
	 */
	private void handleSingleAtomicRunConfiguration(Node configurationsNode, Vector<TestRunConfiguration> testRunsConfigurations) throws Exception{
		boolean isApplitoolsConfigured = false;
		boolean isDriverConfigured = false;
		TestRunConfiguration runConfiguration = new TestRunConfiguration();
		LinkedList<ViewPort> viewportSizes = new LinkedList<>();
		
		runConfiguration.addLables(getMultipleValuesOfAttribute(configurationsNode, ATTRIBUTE.LABELS));
		NodeList children = configurationsNode.getChildNodes();
		//iterate over all children
		for (int temp = 0; temp < children.getLength(); temp++) {
	 
			Node nNode = children.item(temp);	 
			String nodeName = nNode.getNodeName();
	 
			// viewport children may repeat, while a second applitools or driver child throws in
			// its handler; each download child adds one target.
			switch (nodeName.toLowerCase()){
			case "viewport":
				handleViewportSizeConfiguration(viewportSizes, nNode);
				break;
			case "applitools":
				isApplitoolsConfigured = handleApplitoolsConfiguration(isApplitoolsConfigured, runConfiguration, nNode);
				break;
			case "driver":
				isDriverConfigured = handleDriverConfiguration(isDriverConfigured, runConfiguration, nNode);
				break;
			case "download":
				handleDownload(runConfiguration, nNode);
				break;
			}
		}
		
		//Handle multiple viewport configurations
		if (!viewportSizes.isEmpty()){
			for (ViewPort viewport : viewportSizes) {					
				TestRunConfiguration tmpRunConfiguration = runConfiguration.clone();
				tmpRunConfiguration.setViewportSize(viewport);
				testRunsConfigurations.add(tmpRunConfiguration);
			}
		}
		else{
			testRunsConfigurations.add(runConfiguration);
		}
		
	}

	/**
	 * Resolves a configurations element to the nodes to build: the element itself when it has
	 * neither names nor groups, otherwise the stored configuration nodes those names and groups
	 * refer to.
	 */
	private HashSet<Node> getRealConfigurationNodes(Node configurationsNode) throws Exception {		
		HashSet<Node> configurationsSet = new HashSet<>();	
		
		String names = getAttributeValue(configurationsNode, "names", null);
		String groups = getAttributeValue(configurationsNode, "groups", null);
		if (names == null && groups == null){
			configurationsSet.add(configurationsNode);
			return configurationsSet;
		}
		
		// Any child node counts, including whitespace text between tags, so a referencing element
		// must be written empty.
		if (configurationsNode.getChildNodes().getLength() != 0){
			throw new Exception("Configuration block is not properly defined (if names or groups are defined, no child blocks are allowed)");
		}
		
		//Will contain all configuration names (if group names were given, they will also be fetched to names)
		HashSet<String> allConfigurationNames = extractConfigurationNames(names, groups);
				
		for (String name : allConfigurationNames) {
			configurationsSet.add(Holders.getConfigurationNodesHolderInstance().getVariableValue(name));
		}
		
		return configurationsSet;
	}

	/**
	 * Spaces are removed before splitting on commas, so "a, b" gives a and b. Each group's stored
	 * value is split the same way and merged in, and the set drops names listed twice.
	 */
	private HashSet<String> extractConfigurationNames(String names, String groups) {
		HashSet<String> configurationNames = new HashSet<>();
		if (names != null)
			configurationNames.addAll(Arrays.asList(names.replace(" ", "").split(",")));
		
		if (groups != null){
			String[] groupsArray = groups.replace(" ", "").split(",");
			for(int i = 0 ; i < groupsArray.length ; i++){
				String groupConfigurationsNames = Holders.getConfigurationGroupsHolder().getVariableValue(groupsArray[i]);
				configurationNames.addAll(Arrays.asList(groupConfigurationsNames.replace(" ", "").split(",")));
			}
			return configurationNames;
		}
		
		return configurationNames;		
	}

	private void handleDownload(TestRunConfiguration runConfiguration, Node nNode) {
		// Unknown type values are ignored; a json report is keyed by its name attribute.
		String type = getAttributeValue(nNode, "type", null);					
		switch (type.toLowerCase()) {
		case "diffs":					
			runConfiguration.addDownloadDiffsLocation(getTextContent(nNode, null));
			break;
		case "currents":
			runConfiguration.addDownloadCurrentsLocation(getTextContent(nNode, null));
			break;
		case "baselines":
			runConfiguration.addDownloadBaselinesLocation(getTextContent(nNode, null));
			break;
		case "json report":
			runConfiguration.addJsonReportLocation(getTextContent(nNode, null), getAttributeValue(nNode, "name", null));
			break;
		}
	}

	private void handleViewportSizeConfiguration(LinkedList<ViewPort> viewportSizes, Node viewportNode) throws UnexpectedException {
		// Both dimensions are required and parsed as integers; the viewport keeps its own labels,
		// which getLables later merges with the configuration's.
		String width = getAttributeValue(viewportNode, "width", null);
		String height = getAttributeValue(viewportNode, "height", null);
		if (width==null || height==null){
			throw new UnexpectedException("There is a Driver configuration conflict");
		}
		RectangleSize rectSize = new RectangleSize(Integer.parseInt(width), Integer.parseInt(height));						
		ViewPort viewport = new ViewPort(rectSize);
		viewport.addLables(getMultipleValuesOfAttribute(viewportNode, ATTRIBUTE.LABELS));
		ApplitoolsSimpleTestRunnerLogger.getInstance().log("Viewport added: " + rectSize.toString());
		viewportSizes.add(viewport);
	}

	private boolean handleDriverConfiguration(boolean isDriverConfigured, TestRunConfiguration runConfiguration, Node driverConfNode) throws Exception {
		// A configuration accepts one driver child; the flag is carried through the caller's loop,
		// and the method returns true whenever it does not throw.
		if (!isDriverConfigured){
			configureDriver(runConfiguration, driverConfNode);
			runConfiguration.addLables(getMultipleValuesOfAttribute(driverConfNode, ATTRIBUTE.LABELS));
			isDriverConfigured = true;
		}
		else{
			throw new UnexpectedException("There is a Driver configuration conflict");
		}
		return isDriverConfigured;
	}

	private boolean handleApplitoolsConfiguration(boolean isApplitoolsConfigured,
			TestRunConfiguration runConfiguration, Node applitoolsConfNode) throws UnexpectedException {
		// Same single-use rule as the driver: the element text is the config file path, and a
		// second applitools child throws.
		if (!isApplitoolsConfigured){
			String applitoolsConfigFile = getTextContent(applitoolsConfNode, null);
			ApplitoolsSimpleTestRunnerLogger.getInstance().log("Applitools Config File: " + applitoolsConfigFile);
			runConfiguration.setApplitoolsConfigFile(applitoolsConfigFile);
			runConfiguration.addLables(getMultipleValuesOfAttribute(applitoolsConfNode, ATTRIBUTE.LABELS));
			isApplitoolsConfigured = true;
		}
		else{
			throw new UnexpectedException("There is an Applitools configuration conflict");
		}
		return isApplitoolsConfigured;
	}

	
	
	

	/**
	 * The configuration decides whether the node's text names an existing file.
	 */
	private void configureDriver(TestRunConfiguration runConfiguration, Node nNode) throws Exception {
		runConfiguration.setDriverConfigurator(nNode);
	}

}
