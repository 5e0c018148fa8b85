/*
 * Declares an empty final class with no members.
 */
package jp.eltabex.android.tracking;

public final class Holder {
}
