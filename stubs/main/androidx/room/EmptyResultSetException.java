package androidx.room;

/**
 * Stand-in for room-rxjava2's error (androidx.room:room-rxjava2 is not served here): a Single query
 * that found no row.
 */
public class EmptyResultSetException extends RuntimeException {
    public EmptyResultSetException(String message) {
        super(message);
    }
}
