package Core;

import Utils.XMLHandler;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads the page URLs of a sitemap.xml file.
 */
public class SiteMapExtractor extends XMLHandler {

	// Not initialised here: the XMLHandler constructor fills it before field initialisers run.
	private LinkedList<String> urls;

	public SiteMapExtractor(String filePath) throws Exception {
		super(filePath);
	}

	@Override
	protected void extractData(Document doc) {
		// A new list on each parse. It is empty, not null, when there is no 'loc' element.
		urls = new LinkedList<>();
		NodeList locations = doc.getElementsByTagName("loc");
		for (int i = 0; i < locations.getLength(); i++) {
			// Trimmed, because the text often carries the line breaks and indentation of the file.
			urls.add(locations.item(i).getTextContent().trim());
		}
	}

	/**
	 * The text of every 'loc' element, in document order.
	 */
	public LinkedList<String> getURLs() {
		return urls;
	}
}
