package Utils;

import java.util.HashSet;

/**
 * Something that carries the labels given by a 'labels' attribute.
 */
public interface Lableable {

	/**
	 * Implementations must keep this spelling, since overrides match the names exactly.
	 */
	void addLables(HashSet<String> lables);

	HashSet<String> getLables();
}
