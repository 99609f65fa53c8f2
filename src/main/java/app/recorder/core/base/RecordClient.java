/*
 * Callbacks a record service makes to keep its bound client's UI in step with the recording; the
 * service skips them while no client is set.
 */
package app.recorder.core.base;

/**
 * What a record service tells its client.
 */
public interface RecordClient {
    void notifyStartRecordingUI(String reason);

    void notifyStopRecordUI(String reason);

    /** Seconds left before the recording stops by itself. */
    void notifyCallbackUI(int second);

    void notifyDurationUI(int duration, String formatText);

    void notifyTakeShotOkUI(int allShotSize);

    /** On connecting while recording. */
    void notifyRebindService(int allShotSize, int duration, String formatText);

    void showFinishDialog(String message, String reason, int duration);
}
