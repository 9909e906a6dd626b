/*
 * Stand-in for the host platform's KDException (kd.bos, not served). A Throwable among the
 * arguments becomes the cause.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getCode() + ": " + errorCode.getMessage());
        this.errorCode = errorCode;
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                initCause((Throwable) arg);
                break;
            }
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
