/*
 * Empty final class with no members or behavior.
 */
package jp.eltabex.android.layout.buffer;

public final class Placeholder {
}
