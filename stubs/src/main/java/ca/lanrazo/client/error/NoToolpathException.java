// Stand-in for the LanraZo API client, written from the application's callers.
package ca.lanrazo.client.error;

/** Thrown by an export when no toolpaths have been generated. */
public class NoToolpathException extends LanraZoException {
    public NoToolpathException(String message) { super(message); }
}
