package app.core;

/**
 * One entry of the list InitRequest reads into AppSettings.pendingSyncs: a time, a flag and a
 * count, in the order the server sends them.
 */
public class TimedEntry {

    public final long time;
    public final boolean flag;
    public final int count;

    /**
     * All three values are final and are fixed when the entry is built.
     */
    public TimedEntry(long time, boolean flag, int count) {
        this.time = time;
        this.flag = flag;
        this.count = count;
    }
}
