package app.core;

/**
 * Mutable snapshot of one account's mailbox: message arrays, ids, counts and loaded or dirty
 * flags.
 */
public class MailboxState {

	public long accountId;
	public MailMessage[] oldMessages;
	public MailMessage[] newMessages;
	public int[] messageIds;
	public int messageCount;
	public int unreadCount;
	public boolean dirty;
	public boolean loaded;
}
