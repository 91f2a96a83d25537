package app.core;

/**
 * Server endpoint: host name, port number and whether SSL is used.
 */
public class ServerInfo {

	public String host;
	public boolean useSsl;
	public int portNumber;

	public ServerInfo() {
	}
}
