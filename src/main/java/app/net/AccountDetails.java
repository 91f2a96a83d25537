package app.net;

/** The account data a cached response holds. */
public class AccountDetails {
}
