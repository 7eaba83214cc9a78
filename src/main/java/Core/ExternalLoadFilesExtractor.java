/*
 * Reads a definitions XML document and files each top-level definition into the shared registries
 * reached through Holders. extractData looks only at the document's first child, and only when it
 * is an element named "definitions" in any letter case. Each child of that element is routed by
 * its lower-cased name to one handler, and any name without its own handler is stored whole as an
 * action block. Handlers run in document order, so a handler that throws stops the walk and leaves
 * the entries registered before it in place.
 */
package Core;

import Utils.Holders;
import Utils.XMLHandler;

import java.io.File;
import java.rmi.UnexpectedException;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.chrome.ChromeOptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExternalLoadFilesExtractor extends XMLHandler {

    public ExternalLoadFilesExtractor(String filePath) throws Exception {
        super(filePath);
    }



    @Override
    protected void extractData(Document doc) throws Exception {

        Node node=doc.getFirstChild();
        if (node.getNodeType() == Node.ELEMENT_NODE)
        {
            Element element = (Element) node;
            // The name check ignores case, so "Definitions" also qualifies; any other root name
            // yields no entries and no error.
            if(element.getNodeName().toLowerCase().equals("definitions")) {
                NodeList children = element.getChildNodes();
                for (int temp = 0; temp < children.getLength(); temp++) {
                    Node nNode = children.item(temp);
                    String nodeName = nNode.getNodeName();
                    // Nodes that isNodeSpecialNode flags are skipped here, so they never reach the
                    // default branch and get registered as action blocks.
                    if(XMLHandler.isNodeSpecialNode(nodeName))
                        continue;
                    switch(nodeName.toLowerCase()){
                        case "configuration":
                            handleConfiguration(nNode);
                            break;
                        case "var":
                            handleVariable(nNode);
                            break;
                        case "configurationgroup":
                            handleConfigurationGroup(nNode);
                            break;
                        case "chromeoptions":
                            handleChromeOptions(nNode);
                            break;
                        // Any remaining name, for example a child element "login", is registered
                        // under "login" with its whole node kept.
                        default:
                            handleBlock(nNode);
                    }
                }
            }
        }
    }

    private void handleBlock(Node nNode) {
        String nodeName = nNode.getNodeName();
        Holders.getActionBlocksHolder().addVariable(nodeName,nNode);
    }

    /**
     * Both attributes are passed on as raw strings, so an absent one reaches the holder as null;
     * configurationsNames is not split here.
     */
    private void handleConfigurationGroup(Node nNode) {
        String groupName = XMLHandler.getAttributeValue(nNode, "groupName", null);
        String configurationsNames = XMLHandler.getAttributeValue(nNode, "configurationsNames", null);
        Holders.getConfigurationGroupsHolder().addVariable(groupName,configurationsNames);
    }

    /**
     * The configuration is keyed by its name attribute and kept as the unparsed node; a missing
     * name passes null as the key.
     */
    private void handleConfiguration(Node nNode) {
        String name = XMLHandler.getAttributeValue(nNode, "name", null);
        Holders.getConfigurationNodesHolderInstance().addVariable(name,nNode);
    }
    /**
     * Builds one ChromeOptions from the child elements and registers it under the name attribute
     * only after every child is processed, so an exception from any child leaves nothing
     * registered.
     */
    private void handleChromeOptions(Node nNode) throws Exception {
        String name = XMLHandler.getAttributeValue(nNode, "name", null);
        if(name != null){
            ChromeOptions options= new ChromeOptions();
            NodeList children = nNode.getChildNodes();
            for(int temp = 0; temp < children.getLength(); temp++){
                Node childNode = children.item(temp);
                String nodeName = childNode.getNodeName();
                // Children with other names, including text between elements, match no case and
                // are ignored; arguments and extensions accumulate across repeated children.
                switch(nodeName.toLowerCase()){
                    case "argument":
                        options.addArguments(XMLHandler.getTextContent(childNode, null));
                        break;
                    case "extension":
                        options.addExtensions(new File(XMLHandler.getTextContent(childNode, null)));
                        break;
                    case "encodedextension":
                        options.addEncodedExtensions(XMLHandler.getTextContent(childNode, null));
                        break;
                    // Each such child replaces the whole "mobileEmulation" option, so with two of
                    // them the last device name wins.
                    case "emulatemobiledevice":
                        String deviceName = XMLHandler.getTextContent(childNode, null);
                        Map<String, String> mobileEmulation=new HashMap<String, String>();
                        mobileEmulation.put("deviceName", deviceName);
                        options.setExperimentalOption("mobileEmulation", mobileEmulation);
                        break;
                }
            }
            Holders.getChromeOptionsHolderInstance().addVariable(name, options);
        }
        else
            throw new Exception("A ChromeOption must have a name");
    }


    /**
     * Needs both a key attribute and text content; a repeated key is rejected when the global
     * holder's addVariable returns false, which becomes an UnexpectedException.
     */
    private void handleVariable(Node nNode) throws Exception {
        String key= getAttributeValue(nNode, "key", null);
        String value = getTextContent(nNode, null);
        if(key != null && value != null)
        {
            if(!Holders.getGlobalVariablesHolderInstance().addVariable(key, value))
                throw new UnexpectedException("A variable with an identical key already exists");
        }
        else
            throw new Exception("A variable has to have both a key and a value");
    }
}
