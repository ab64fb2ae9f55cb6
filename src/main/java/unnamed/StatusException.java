/*
 * Checked exception carrying a status code; codes 1, 5, 6 and 7 count as retryable.
 */
package unnamed;

public class StatusException extends Exception {

	private static final long serialVersionUID = 7338130325360887614L;

	private int code = 0;

	public StatusException(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
	
	public boolean isRetryable() {
		return code == 1 || code == 5 || code == 6 || code == 7;
	}

}
