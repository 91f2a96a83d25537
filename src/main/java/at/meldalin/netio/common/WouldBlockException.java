/*
 * A checked IOException whose single shared INSTANCE is reused for every throw.
 */
package at.meldalin.netio.common;

import java.io.IOException;

public class WouldBlockException extends IOException {
	
	public final static WouldBlockException INSTANCE = new WouldBlockException();
}
