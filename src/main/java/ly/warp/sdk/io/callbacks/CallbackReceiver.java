package ly.warp.sdk.io.callbacks;

/**
 * Receives the answer of a WarplyManager request on the main thread: the parsed result, or the
 * HTTP code of a refused request (a negative code when no reply came).
 */
public interface CallbackReceiver<T> {

    void onSuccess(T result);

    void onFailure(int errorCode);
}
