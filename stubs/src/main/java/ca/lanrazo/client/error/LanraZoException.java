// Stand-in for the LanraZo API client, written from the application's callers.
package ca.lanrazo.client.error;

/** A failed API call; the message is the server's. */
public class LanraZoException extends RuntimeException {
    public LanraZoException(String message) { super(message); }

    public LanraZoException(String message, Throwable cause) { super(message, cause); }
}
