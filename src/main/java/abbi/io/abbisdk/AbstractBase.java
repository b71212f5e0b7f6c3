/*
 * Declares an empty abstract base type with no members.
 */
package abbi.io.abbisdk;

public abstract class AbstractBase {}
