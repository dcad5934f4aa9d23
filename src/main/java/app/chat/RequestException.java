/*
 * Carries a failed request's status, text and error payload to onRequestError handlers. The
 * message is kept as a field as well as passed to Exception, so handlers read it directly.
 */
package app.chat;

/**
 * A failed backend request as JsonResponseCallback reports it: code is the HTTP status (0 when no
 * response arrived), message the failure text (the exception's toString(), or the HTTP reason),
 * payload the error list of the reply body as a JSON array string (null when the reply has none).
 */
public class RequestException extends Exception {

    public final int code;
    public final String message;
    public final Object payload;

    public RequestException(int code, String message, Object payload) {
        super(message);
        this.code = code;
        this.message = message;
        this.payload = payload;
    }
}
