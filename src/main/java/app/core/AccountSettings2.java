package app.core;

public class AccountSettings2 implements Cloneable {

	public BitFlags account;

	public boolean autoSave;

	public int port;

	public int maxSize;

	public int timeout;

	public boolean secure;

	public boolean syncEnabled;

	public boolean verified;
	
	public AccountSettings2() {}

	@Override
	public Object clone() {
		try {
			return (super.clone());
		} catch (final CloneNotSupportedException e) {
			return (null);
		}
	}
}
