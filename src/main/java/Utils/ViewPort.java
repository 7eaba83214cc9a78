package Utils;

import com.applitools.eyes.RectangleSize;

import java.util.HashSet;

/**
 * A viewport size of a configuration, with its own labels.
 */
public class ViewPort implements Lableable {

	private RectangleSize rectangleSize;
	/**
	 * These labels belong to the viewport alone, apart from those of its configuration.
	 */
	private HashSet<String> lables = new HashSet<>();

	public ViewPort(RectangleSize rectangleSize) {
		this.rectangleSize = rectangleSize;
	}

	public RectangleSize getRectangleSize() {
		return rectangleSize;
	}

	@Override
	public void addLables(HashSet<String> lables) {
		// Adds to the labels already held. A label given twice is kept once.
		this.lables.addAll(lables);
	}

	@Override
	public HashSet<String> getLables() {
		// The live set: changing it changes this viewport's labels.
		return lables;
	}

	/**
	 * WIDTHxHEIGHT, e.g. "800x600"; it goes into JSON report file names.
	 */
	@Override
	public String toString() {
		return rectangleSize.getWidth() + "x" + rectangleSize.getHeight();
	}
}
