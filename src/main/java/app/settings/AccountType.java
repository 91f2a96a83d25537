package app.settings;

/**
 * Account type codes, compared with the int type of an account row.
 */
public class AccountType {

    /**
     * Account rows hold these numbers, so a renumbered constant no longer matches existing rows.
     */
    public static final int LOCAL = 7;
    public static final int LOCKED = 8;
    public static final int MORE_MAIL = 9;
    public static final int MORE_MAIL_BUSINESS = 10;
}
