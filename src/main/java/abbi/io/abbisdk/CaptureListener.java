/*
 * Declares an interface with no members, so implementing it requires no methods.
 */
package abbi.io.abbisdk;

public interface CaptureListener {
}
