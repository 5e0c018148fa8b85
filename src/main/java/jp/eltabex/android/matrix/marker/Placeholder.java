/*
 * Declares an empty final class with no fields or methods.
 */
package jp.eltabex.android.matrix.marker;

public final class Placeholder {
}
