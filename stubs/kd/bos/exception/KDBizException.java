// Stand-in for the host platform: a business rule violation.
package kd.bos.exception;

public class KDBizException extends KDException {
	public KDBizException(String message) {
		super(message);
	}
}
