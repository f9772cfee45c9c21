/*
 * Carries a service API failure as an exception with its error code. The status constructor keeps
 * the HTTP status, and the cause constructor sets the status to 0 and keeps the underlying error.
 */
package app.vpn.tunnel;

/**
 * An error from the service API. code is the service's error code or one of the client's own, such
 * as response_invalid; statusCode is the HTTP status, or 0 when no response was read.
 */
public final class ApiException extends Exception {
    public final String code;
    public final int statusCode;

    public ApiException(String code, int statusCode) {
        super(code);
        this.code = code;
        this.statusCode = statusCode;
    }

    public ApiException(String code, Throwable cause) {
        super(code, cause);
        this.code = code;
        this.statusCode = 0;
    }
}
