/*
 * Holds per-account schedule and alert settings: weekday flags, an hour window, and sound,
 * vibration, notification and auto-save switches. Copies are shallow, so a clone shares the same
 * weekdays object.
 */
package app.core;

public class AccountSettings2 implements Cloneable {

	public BitFlags weekdays;

	public boolean autoSave;

	public int fromHour;

	public int atMostHours;

	public int tillHour;

	public boolean soundOn;

	public boolean notificationsOn;

	public boolean vibrationOn;
	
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
