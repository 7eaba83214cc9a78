package Utils;

import java.util.LinkedHashSet;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * Collects the links found in elements, each once, in the order found.
 */
public class LinksContainer {

	/**
	 * A link found twice is kept once, at the place it was first found.
	 */
	private LinkedHashSet<String> links = new LinkedHashSet<>();

	/**
	 * Takes the element's own href when it is a link, then the href of every link inside it.
	 */
	public void addLinksIn(WebElement element) {
		if (element.getTagName().equalsIgnoreCase("a"))
			addLink(element);
		// findElements searches only descendants, which is why the element itself is checked
		// above.
		for (WebElement link : element.findElements(By.tagName("a"))) {
			addLink(link);
		}
	}

	private void addLink(WebElement link) {
		String href = link.getAttribute("href");
		// Links without an href, or with an empty one, are skipped.
		if (href != null && !href.isEmpty())
			links.add(href);
	}

	public LinkedHashSet<String> getLinksList() {
		return links;
	}
}
