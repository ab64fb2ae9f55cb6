/*
 * Callback interface through which a single int result is delivered.
 */
package unnamed;

public interface IntCallback {
    void onResult(int value);
}
