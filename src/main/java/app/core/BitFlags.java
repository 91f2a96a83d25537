/*
 * Keeps a set of bit flags in one int; addFlag ORs bits in, and there is no way to remove them.
 */
package app.core;

public class BitFlags implements Cloneable {
    //instance variables
    int flags;

    public BitFlags(){}

    public BitFlags(int flags)         { this.flags = flags; }
    public void addFlag(int flag)      { this.flags = this.flags | flag; }
    /**
     * True when any bit of the mask is set: with flags 2, hasFlag(3) is true since 2 & 3 is 2.
     */
    public boolean hasFlag(int flag)   { return (this.flags & flag) > 0; }
    public int getFlags()     { return this.flags; }

    @Override
    public Object clone() {
        Object clone = null;
        try {
            clone = super.clone();
        } catch (CloneNotSupportedException cnse) {
            //shouldn't happen
        }
        return clone;
    }
}
