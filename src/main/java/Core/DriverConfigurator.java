/*
 * Builds the WebDriver for a test from XML. A configuration document supplies a grid URL,
 * capabilities and optional proxy settings, while an associated XML node supplies attributes and,
 * when URL and capabilities are absent, a local browser name. createDriver chooses between a
 * RemoteWebDriver or AppiumDriver at the URL and an AppiumDriver routed through an HTTP proxy with
 * optional NTLM credentials. Otherwise it starts a local Firefox, Chrome, IE, Safari or Edge
 * driver. Named ChromeOptions come from Holders in both the remote path and the local Chrome case.
 */
package Core;

import Utils.Holders;
import Utils.MyHttpClientFactory;
import Utils.XMLHandler;

import io.appium.java_client.AppiumDriver;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.http.HttpClient;
import org.openqa.selenium.safari.SafariDriver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DriverConfigurator extends XMLHandler {

    private String url;
    private DesiredCapabilities desiredCapabilities;
    /**
     * Node whose text names the local browser and whose attributes carry the driver location.
     */
    private Node alternateDriverInfo;
    /**
     * Node whose attributes useChromeOptions and forceRemoteDriver are read by createDriver.
     */
    private Node associatedNode;


    /**
     * Proxy settings; "?" marks a value that was never set, which connectViaProxy checks before
     * adding credentials.
     */
    String proxyHost;
    int proxyPort;
    String proxyUserDomain;
    String proxyUser;
    String proxyPassword;

    /**
     * Set by the mere presence of a proxy element, even an empty one.
     */
    private boolean usingProxy;

    public DriverConfigurator(String filePath, Node associatedNode) throws Exception {
        super(filePath);
        this.associatedNode = associatedNode;
    }

    /**
     * Takes the browser node for both roles; url stays null here unless extractData runs, so
     * createDriver uses the local-browser switch.
     */
    protected DriverConfigurator(Node node) {
        this.alternateDriverInfo = node;
        this.associatedNode = node;
    }

    @Override
    protected void extractData(Document doc) {

        // Starts each parse with empty capabilities and placeholder proxy values.
        initialize();
        // Only the root element is read; comments and processing instructions before it are passed over.
        Node node = doc.getDocumentElement();

        if (node.getNodeType() == Node.ELEMENT_NODE) {

            Element eElement = (Element) node;
            NodeList children = eElement.getChildNodes();

            for (int temp = 0; temp < children.getLength(); temp++) {
                Node nNode = children.item(temp);
                switch (nNode.getNodeName().toLowerCase()) {

                    case "url":
                        url = getTextContent(nNode, null);
                        break;
                    case "capabilities":
                        handleCapabilities(nNode);
                        break;
                    case "proxy":
                        handleProxy(nNode);
                        break;

                }
            }
        }
    }

    /**
     * Default port 8080 applies when a proxy element has no proxyPort child.
     */
    private void initialize() {
        desiredCapabilities = new DesiredCapabilities();

        proxyHost = "?";
        proxyPort = 8080;
        proxyUserDomain = "?";
        proxyUser = "?";
        proxyPassword = "?";
    }

    private void handleProxy(Node nNode) {
        NodeList childrenNodes = nNode.getChildNodes();

        usingProxy = true;

        for(int i = 0; i < childrenNodes.getLength(); i++){
            String nodeName = childrenNodes.item(i).getNodeName();
            switch(nodeName.toLowerCase()){
                case "proxyuserdomain":
                    proxyUserDomain = XMLHandler.getTextContent(childrenNodes.item(i), null);
                    break;
                case "proxyhost":
                    proxyHost = XMLHandler.getTextContent(childrenNodes.item(i), null);
                    break;
                case "proxyport":
                    // A non-numeric port makes parseInt throw NumberFormatException, which ends
                    // the parse.
                    proxyPort = Integer.parseInt(XMLHandler.getTextContent(childrenNodes.item(i), null));
                    break;
                case "proxyuser":
                    proxyUser = XMLHandler.getTextContent(childrenNodes.item(i), null);
                    break;
                case "proxypassword":
                    proxyPassword = XMLHandler.getTextContent(childrenNodes.item(i), null);
                    break;
            }
        }
    }

    /**
     * Each child's node name becomes a capability name and its text the value, so every value is
     * set as a string, for example "true" rather than a boolean.
     */
    private void handleCapabilities(Node capabilitiesNode) {

        //nNode = capabilities node
        NodeList capabilitiesNodes = capabilitiesNode.getChildNodes();

        for (int temp = 0; temp < capabilitiesNodes.getLength(); temp++) {

            Node capabilityNode = capabilitiesNodes.item(temp);


            String nodeName = capabilityNode.getNodeName();
            String value = getTextContent(capabilityNode, null);

            // Nodes that isNodeSpecialNode reports are skipped rather than turned into
            // capabilities.
            if(!isNodeSpecialNode(nodeName)){
                desiredCapabilities.setCapability(nodeName, value);
            }
        }
    }

    /**
     * Uses the remote path only when both url and capabilities exist; otherwise it reads the
     * browser name from alternateDriverInfo.
     */
    public RemoteWebDriver createDriver() throws MalformedURLException {

        RemoteWebDriver driver = null;
        // Read from associatedNode before branching, so the same option name serves the remote and
        // the local Chrome case.
        String chromeOptionsName = XMLHandler.getAttributeValue(associatedNode, "useChromeOptions", null);
        if (url != null && desiredCapabilities != null) {

            if(chromeOptionsName != null){
                ChromeOptions chromeOptions = Holders.getChromeOptionsHolderInstance().getVariableValue(chromeOptionsName);
                // Attaches the named options under the W3C Chrome key so the grid passes them to
                // Chrome.
                desiredCapabilities.setCapability("goog:chromeOptions", chromeOptions);
            }

            if(!usingProxy){
                String forceRemoteDriver = XMLHandler.getAttributeValue(associatedNode, "forceRemoteDriver", null);
                // Only the exact string "true" forces a plain RemoteWebDriver; any other value, or
                // none, yields an AppiumDriver.
                if(forceRemoteDriver != null && forceRemoteDriver.equals("true")){
                    driver = new RemoteWebDriver(new URL(url), desiredCapabilities);
                }
                else {
                    driver = new AppiumDriver<>(new URL(url), desiredCapabilities);
                }
            }
            else{
                driver = connectViaProxy(desiredCapabilities);
            }

            return driver;
        }

        // Optional path to the local driver binary.
        String location = XMLHandler.getAttributeValue(alternateDriverInfo, "location", null);

        // The node's text, lower-cased, picks the browser, for example "Chrome" selects
        // ChromeDriver.
        switch (getTextContent(alternateDriverInfo, null).toLowerCase()) {

            case "firefox":
                if(location != null){
                    // System properties are process-wide, so a location set here stays in effect
                    // for later drivers in this JVM.
                    System.setProperty("webdriver.gecko.driver", location);
                }
                return new FirefoxDriver();
            case "chrome": {
                if(location != null){
                    System.setProperty("webdriver.chrome.driver", location);
                }
                if(chromeOptionsName != null){
                    ChromeOptions chromeOptions = Holders.getChromeOptionsHolderInstance().getVariableValue(chromeOptionsName);
                    return new ChromeDriver(chromeOptions);
                }
                return new ChromeDriver();
            }
            case "ie":
                if(location != null){
                    System.setProperty("webdriver.ie.driver", location);
                }
                return new InternetExplorerDriver();
            case "safari":
                if(location != null){
                    System.setProperty("webdriver.safari.driver", location);
                }
                return new SafariDriver();
            case "edge": {
                if(location != null){
                    System.setProperty("webdriver.edge.driver", location);
                }
                return new EdgeDriver();
            }
            // An unknown name yields null, which the test runner turns into an exception.
            default:
                return null;

        }
    }

    public Node getAssociatedNode() {
        return associatedNode;
    }


    /**
     * Routes grid traffic through the configured proxy by giving Selenium an HTTP client factory
     * built on an Apache HttpClientBuilder.
     */
    private RemoteWebDriver connectViaProxy(DesiredCapabilities caps) {

        URL url = null;
        try {
            url = new URL(this.url);
        } catch (MalformedURLException e) {
            // A malformed grid URL surfaces as an unchecked exception with the original as its
            // cause.
            throw new RuntimeException(e.getMessage(), e);
        }

        final HttpClientBuilder builder = HttpClientBuilder.create();


            final HttpHost proxy = new HttpHost(proxyHost, proxyPort);

            // NTLM credentials are added only when user, password and domain were all given;
            // otherwise the proxy is used without authentication.
            if(proxyUser != null && proxyPassword != null && proxyUserDomain != null && !proxyUser.equals("?") && !proxyPassword.equals("?") && !proxyUserDomain.equals("?")){
                final CredentialsProvider credsProvider = new BasicCredentialsProvider();

                credsProvider.setCredentials(
                        new AuthScope(proxyHost, proxyPort),
                        new NTCredentials(proxyUser, proxyPassword, getWorkstation(), proxyUserDomain));

                if (url.getUserInfo() != null && !url.getUserInfo().isEmpty()) {
                    credsProvider.setCredentials(
                            new AuthScope(url.getHost(), url.getPort() > 0 ? url.getPort() : url.getDefaultPort()),
                            new UsernamePasswordCredentials(url.getUserInfo()));
                }

                builder.setDefaultCredentialsProvider(credsProvider);
            }

            // The proxy is applied whether or not credentials were added.
            builder.setProxy(proxy);

        final HttpClient.Factory factory = new MyHttpClientFactory(builder);
        // The empty map adds no custom commands to the executor.
        final HttpCommandExecutor executor = new HttpCommandExecutor(new HashMap<>(), url, factory);
        return new AppiumDriver<>(executor, caps);
    }


    /**
     * Workstation name for the NTLM credentials: COMPUTERNAME first, then HOSTNAME, then the
     * resolved local host name.
     */
    private String getWorkstation() {
        final Map<String, String> env = System.getenv();
        if (env.containsKey("COMPUTERNAME")) {
            return env.get("COMPUTERNAME");
        } else if (env.containsKey("HOSTNAME")) {
            return env.get("HOSTNAME");
        } else {
            try {
                return InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException ex) {
                // A fixed placeholder keeps credential creation going when the host cannot be
                // resolved.
                return "Unknown";
            }
        }
    }

}
