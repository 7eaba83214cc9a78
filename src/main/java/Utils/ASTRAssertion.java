package Utils;

/**
 * The outcome of an 'assertion' action and the message given for that outcome.
 */
public class ASTRAssertion {

	private Boolean value;
	private String messageOnTrue;
	private String messageOnFalse;

	public ASTRAssertion(Boolean value, String messageOnTrue, String messageOnFalse) {
		this.value = value;
		this.messageOnTrue = messageOnTrue;
		this.messageOnFalse = messageOnFalse;
	}

	public Boolean getValue() {
		return value;
	}

	public String getMessage() {
		// value must not be null: unboxing it here throws NullPointerException.
		return value ? messageOnTrue : messageOnFalse;
	}
}
