package unnamed;

/**
 * Told how the launcher's download ends: onSuccess once the file is checked, onFinish after it,
 * onError with a StatusException code.
 */
public interface ThemeLoadListener {
    void onSuccess();

    void onFinish();

    /**
     * Codes 1, 5, 6 and 7 are the retryable ones.
     */
    void onError(int error);
}
