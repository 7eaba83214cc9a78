package Utils;

/**
 * Attributes that hold several space-separated values; XMLHandler matches the lower-case name.
 */
public enum ATTRIBUTE {
	/**
	 * IF_NOT_LABELED is matched as the attribute "if_not_labeled".
	 */
	LABELS, IF_LABELED, IF_NOT_LABELED
}
