package app.core;

/**
 * One address of a message: a display name and an address. Twitter entries (type 3) hold
 * "@screenName" as the name and the numeric user id as the address.
 */
public class AddressEntry {

    public String name;
    public String address;
    public int type;

    public AddressEntry(String name, String address, int type) {
        this.name = name;
        this.address = address;
        this.type = type;
    }

    /**
     * Entries built from a name and address alone get type 1.
     */
    public AddressEntry(String name, String address) {
        this(name, address, 1);
    }
}
