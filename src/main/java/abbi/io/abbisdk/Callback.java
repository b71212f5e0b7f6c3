/*
 * Single-method interface whose onComplete signals that work has finished.
 */
package abbi.io.abbisdk;

public interface Callback {
    void onComplete();
}
