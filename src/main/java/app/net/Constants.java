/*
 * Holds a single shared default, DEFAULT_VALUE, which is null.
 */
package app.net;

public class Constants {
	public static final String DEFAULT_VALUE = null;
}
