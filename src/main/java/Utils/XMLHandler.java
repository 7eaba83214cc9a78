/*
 * Finds an XML file by name under the working directory and parses it with external entities and
 * DTD loading turned off. The normalized Document is then handed to a subclass's extractData.
 * Static helpers read node text, attributes and children by name, ignoring case. They resolve
 * values from env[...], var[...] and exevar[...] wrappers, then from exp[...] expressions whose
 * %local%, *global* and ^execution^ tokens are filled from the given map and the shared Holders
 * stores. The synchronized static helpers all lock on the class.
 */
package Utils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.UnexpectedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XMLHandler {

	/**
	 * These delimiters go on both sides of a name inside exp[...], so %x% takes a local, *x* a
	 * global and ^x^ an execution variable.
	 */
	protected final static char LOCAL_VARIABLE_SYMBOL = '%';
	protected final static char GLOBAL_VARIABLE_SYMBOL = '*';
	protected final static char EXE_VARIABLE_SYMBOL = '^';

	protected XMLHandler(){
	}
	
	/**
	 * extractData runs inside this constructor, before any subclass field initializers have run,
	 * so it must not rely on them.
	 */
	public XMLHandler(String filePath) throws Exception {
		// Line breaks and tabs are stripped so that a path written across lines in XML text still
		// matches a file name.
		filePath = filePath.replace("\n", "").replace("\t", "");
		// Passing null makes the search start from the working directory.
		filePath = XMLHandler.searchForAbsoluteFilePath(null, filePath);
		File fXmlFile = new File(filePath);

		// Extract the document.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs.
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(fXmlFile);

		// Normalize the document.
		doc.getDocumentElement().normalize();

		// Extract the data from the document.
		extractData(doc);
	}

	/**
	 * This method handles the data extraction of an xml doument of some type.
	 * 
	 * @param doc - The document that contains the data.
	 * 
	 */
	protected abstract void extractData(Document doc) throws UnexpectedException, Exception;

	/**
	 * This method searches for a file in a folder and recursively it's folders.
	 * 
	 * @param path - The path where we start the search.
	 * @param fileName - The file name of the file we are looking for.
	 * 
	 * @return - The path of the file after the search.
	 */
	private static String searchForAbsoluteFilePath(String path, String fileName){
		// The search is breadth-first: folders are queued and read in order, so a match nearer the
		// start folder is found before deeper ones.
		ArrayList<File> queue = new ArrayList<File>();

		if(path == null){
			Path currentRelativePath = Paths.get("");
			path = currentRelativePath.toAbsolutePath().normalize().toString();
		}

		queue.add(new File(path));

		while(queue.size() > 0){
			// listFiles returns null for unreadable folders, which are passed over.
			File[] listOfFiles = queue.get(0).listFiles();
			for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++){
				// Only the last name segment is compared, so a fileName that contains a separator
				// never matches here.
				if (!listOfFiles[i].isDirectory() && listOfFiles[i].getName().equals(fileName)){
					return listOfFiles[i].getAbsolutePath();
				}
				else if(listOfFiles[i].isDirectory()){
					queue.add(listOfFiles[i]);
				}
			}
			queue.remove(0);
		}

		// With no match the name comes back unchanged and File resolves it against the working
		// directory; for example, "config/a.xml" is returned as given.
		return fileName;
	}

	/**
	 * This method extracts the value of an environment, global or execution variable
	 * and translates expressions in the given text.
	 * 
	 * @param textContent - The text given by the user.
	 * @param localVariables - The local variables used for expressions.
	 * 
	 * @return - The variable's value or the given string.
	 */
	public synchronized static String extractTrueTextValue(String textContent, HashMap<String, String> localVariables) {
		// Check for environment variable.
		textContent = extractIfEnvironmentVariable(textContent);

		// Check for user defined variable.
		textContent = extractIfUserDefinedVariable(textContent);

		// Check for execution variable.
		textContent = extractIfExecutionVariable(textContent);
		
		// Check for expression.
		textContent = translateExpressions(textContent, localVariables);
		
		// Each step sees the previous result and matches only when the whole text carries its
		// wrapper, ignoring case. "ENV[HOME]" becomes the HOME value, and if that value reads
		// "var[x]", the next step resolves it too.
		return textContent;
	}
	
	private static synchronized String translateExpressions(String textContent, HashMap<String, String> localVariables) {
		// With a null local map the text is returned untouched, and not even global or execution
		// tokens are filled in.
		if(localVariables!=null) {
			// Only the first exp[ is handled, but String.replace later swaps every identical copy
			// of that expression.
			int varStart = textContent.indexOf("exp[");
			if(varStart>-1) {
				// The scan starts at the '[' of exp[ so the counter begins at one, and nested
				// brackets balance, so for "exp[a[1]]" the end is the last ']'.
				int varEnd = findClosingParentheses(textContent, varStart+"exp[".length()-1, '[', ']');
				String expression = textContent.substring(varStart, varEnd+1);
				
				String translatedExpression = getExpressionValue(expression, LOCAL_VARIABLE_SYMBOL, localVariables);
				
				HashMap<String, String> globalVariables = Holders.getGlobalVariablesHolderInstance().getMap();
				translatedExpression = getExpressionValue(translatedExpression, GLOBAL_VARIABLE_SYMBOL, globalVariables);
				
				HashMap<String, String> executionVariables = Holders.getExecutionVariablesHolderInstance().getMap();
				translatedExpression = getExpressionValue(translatedExpression, EXE_VARIABLE_SYMBOL, executionVariables);	
				
				// The exp[ and ] wrapper is dropped, not evaluated: with local a=2, "exp[%a%+1]"
				// becomes "2+1".
				textContent = textContent.replace(expression, extractIfPrefixAndSuffixMatch(translatedExpression, "exp[", "]"));
			}
		}
		return textContent;
	}

	private static int findClosingParentheses(String expression, int openPos, char openChar, char closeChar) {
	    char[] text = expression.toCharArray();
	    int closePos = openPos;
	    int counter = 1;
	    // If no matching close character follows, closePos runs past the end and
	    // ArrayIndexOutOfBoundsException is thrown.
	    while (counter > 0) {
	        char c = text[++closePos];
	        if (c == openChar) {
	            counter++;
	        }
	        else if (c == closeChar) {
	            counter--;
	        }
	    }
	    return closePos;
	}
	
	private static String getExpressionValue(String expression, char symbol, HashMap<String,String> variables) {
		for(Map.Entry<String,String> innerExpression: variables.entrySet()) {
			// A char plus a String concatenates, so key x with symbol '%' replaces every "%x%";
			// entries are applied in HashMap iteration order.
			expression = expression.replace(symbol+(innerExpression.getKey())+symbol, innerExpression.getValue());
		}
		return expression;
	}

	private static synchronized String extractIfUserDefinedVariable(String textContent){
		String prefix = "var[";
		String suffix = "]";

		// Unwrapped text is looked up as it is, so plain text equal to a global variable name is
		// replaced by its value, while an unknown name leaves the text unchanged.
		String definedVarValue = Holders.getGlobalVariablesHolderInstance().getVariableValue(extractIfPrefixAndSuffixMatch(textContent, prefix, suffix));

		return (definedVarValue != null ? definedVarValue : textContent);
	}

	private static String extractIfExecutionVariable(String textContent){
		String prefix = "exevar[";
		String suffix = "]";

		// Follows the same whole-text rule as var[...], but against the execution store.
		String executionVarValue = Holders.getExecutionVariablesHolderInstance().getVariableValue(extractIfPrefixAndSuffixMatch(textContent, prefix, suffix));

		return (executionVarValue != null ? executionVarValue : textContent);
	}

	private static synchronized String extractIfEnvironmentVariable(String textContent){
		String prefix = "env[";
		String suffix = "]";

		String environmentVariable = extractIfPrefixAndSuffixMatch(textContent, prefix, suffix);

		// Unwrapped text also reaches System.getenv, so plain text such as PATH is replaced by
		// that environment value.
		String environmentVariableValue = System.getenv(environmentVariable);

		return (environmentVariableValue != null ? environmentVariableValue : textContent) ;
	}

	private static synchronized String extractIfPrefixAndSuffixMatch(String textContent, String prefix, String suffix){
		// Prefix and suffix compare ignoring case, and the cut uses their lengths, so "VAR[x]"
		// yields "x".
		if(textContent.toLowerCase().startsWith(prefix.toLowerCase()) && textContent.toLowerCase().endsWith(suffix.toLowerCase())){
			return textContent.substring(prefix.length(),textContent.length() - suffix.length());
		}
		return textContent;
	}
	
	public synchronized static String getTextContent(Node nNode, HashMap<String, String> localVariables) {
		// getTextContent joins the text of all descendants, and that whole string must carry a
		// wrapper to be resolved.
		String textContent = nNode.getTextContent();

		textContent = extractTrueTextValue(textContent, localVariables);

		return textContent;
	}

	public synchronized static String getAttributeValue(Node node, String attribute, HashMap<String, String> localVariables){
		Node namedItem = null;
		NamedNodeMap attributes = node.getAttributes();

		// Non-element nodes have no attribute map, so they give null, as do absent attributes.
		if(attributes != null){
			for (int i = 0; i < attributes.getLength(); i++) {
				// There is no break, so if names differ only in case, the last one listed wins.
				if (attributes.item(i).getNodeName().toLowerCase().equals(attribute.toLowerCase())) {
					namedItem = attributes.item(i);
				}
			}
		}

		if(namedItem != null){
			// Get specific attribute

			return extractTrueTextValue(namedItem.getNodeValue(), localVariables);
		}

		return null;
	}

	public synchronized static HashSet<String> getMultipleValuesOfAttribute(Node nNode, ATTRIBUTE attribute){

		HashSet<String> lables = new HashSet<String>();
		// The enum constant's text, lowercased, is compared with each attribute name, also
		// lowercased.
		String attributeName = attribute.toString().toLowerCase();
		Node attributeNode;
		NamedNodeMap attributes;

		attributes = nNode.getAttributes();

		if(attributes != null){
			for (int attributeIndex = 0; attributeIndex < attributes.getLength(); attributeIndex++){
				attributeNode = attributes.item(attributeIndex);
				String attributeNodeName = attributeNode.getNodeName();
				String lowerCaseAttribute = attributeNodeName.toLowerCase();

				if(lowerCaseAttribute.equals(attributeName)){
					// Values are split on single spaces and are not resolved. Duplicates collapse
					// in the set, and two spaces in a row add an empty string.
					String[] lablesArray = attributeNode.getNodeValue().split(" ");
					for(int lableIndex = 0; lableIndex < lablesArray.length; lableIndex++){
						lables.add(lablesArray[lableIndex]);
					}
				}
			}
		}

		return lables;
	}

	public synchronized static Node getChildNode(Node node, String name){
		Node childNode;
		NodeList childrenNodes = node.getChildNodes();

		for (int i = 0; i < childrenNodes.getLength(); i++) {
			childNode = childrenNodes.item(i);
			// Only direct children are checked, and the first whose name matches ignoring case is
			// returned.
			if (childNode.getNodeName().toLowerCase().equals(name.toLowerCase())){
				return childNode;
			}
		}

		return null;
	}
	
	public static boolean isNodeSpecialNode(String nodeName) {
		// DOM gives text, comment and similar nodes names with a leading '#', such as "#text",
		// which sets them apart from elements.
		return nodeName.startsWith("#");
	}
}
