package androidx.room;

import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * Stand-in for the one member of room-rxjava2 (androidx.room:room-rxjava2 is not served here) that
 * the DAO implementations call: a Single that runs the query when it is subscribed.
 */
public class RxRoom {
    public static <T> Single<T> createSingle(Callable<T> callable) {
        return Single.fromCallable(callable);
    }
}
