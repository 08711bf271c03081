/*
 * Unchecked exception carrying a message and an optional cause, so code that throws it needs no
 * throws clause.
 */
package oz.webconsole.error;

public class JsonException extends RuntimeException {

    public JsonException(String message) {
        super(message);
    }

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }

    public JsonException(Throwable cause) {
        // Copies the cause's message as this exception's own; a null cause throws
        // NullPointerException here.
        super(cause.getMessage(), cause);
    }
}
