/*
 * Feeds a list of mail accounts by flattening everything shown into the rows list of {row type,
 * index} pairs. The constructor reads resource flags and loads fake accounts: suggested accounts
 * that have not been added yet. refresh optionally reloads those, then rebuildRows requeries the
 * accounts cursor and appends optional summary rows, one row per real account, a header with the
 * remaining fake accounts, and an add-account row. getView and getListItem both switch on the same
 * row type codes: the first fills recycled row views, the second builds an Attachment describing
 * the tapped row. The public show flags only take effect on the next refresh.
 */
package app.asynctask;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.Accounts;
import at.meldalin.mobilemail.activityhelpers.MethodAccessorNewApi;

import java.util.ArrayList;
import java.util.Vector;

import app.core.AppSettings;
import app.core.Attachment;
import app.core.BusinessLogic;
import app.core.ImageData;
import app.core.ProviderInfo;
import app.dialogs.AccountRow;
import app.dialogs.AccountSubRow;
import app.dialogs.AddAccountSubRow;
import app.dialogs.AllAccountsRow;
import app.dialogs.FakeAccountHeaderRow;
import app.dialogs.FakeAccountRow;

public class AccountsListAdapter extends BaseAdapter
{
	private Context context = null;
	private Activity activity = null;
	private LayoutInflater inflater = null;

	/**
	 * Each entry is {row type, index}. Index is a cursor position for type 0, a fakeAccounts
	 * position for types 6, 7 and 9, and -1 for the single rows.
	 */
	private ArrayList<int[]> rows = new ArrayList<int[]>();

	/**
	 * Fetched from the mail controller on the first rebuild if still null, and requeried on every
	 * rebuild; getView and getListItem move its position, so it is shared state.
	 */
	public Cursor cursor;
	/**
	 * These flags are read only by rebuildRows and the row builders, so set them before calling
	 * refresh.
	 */
	public boolean showAllAccounts = false;
	public boolean showFavorites = false;
	public boolean showSocialInbox = false;
	public boolean showSpeechBubble = false;
	public int socialInboxCount = 0;
	/**
	 * Points at the AllAccountsRow most recently returned by getUnreadCounterView, so the counter
	 * can be updated without a rebuild.
	 */
	public AllAccountsRow counterView;
	public int unreadCount = 0;
	public boolean showFakeAccounts = false;

	/**
	 * Set once from resources by readResourceFlags in the constructor.
	 */
	boolean showPreparedAccounts;
	boolean showSyncAdapterAccounts;
	boolean showFacebookAccount;
	boolean showTwitterAccount;

	/**
	 * True when the last rebuild found no cursor or an empty one; it forces the fake-account
	 * header even when no fake accounts remain.
	 */
	private boolean noAccounts = false;

	/**
	 * Stays null until reloadFakeAccounts gets past its early return; rebuildRows removes entries
	 * that match real accounts.
	 */
	Vector<FakeAccount> fakeAccounts = null;

	public AccountsListAdapter(final Context context, final Accounts parent, final LayoutInflater inflater)
	{
		this.context = context;
		activity = parent;
		this.inflater = inflater;
		// readResourceFlags sets the flags that reloadFakeAccounts checks, then calls it, so fake
		// accounts are loaded once here.
		readResourceFlags();
	}

	public final void refresh(boolean areFakeAccountsChanged)
	{
		// Pass true when the underlying suggestions may have changed; otherwise the pruned list
		// from earlier rebuilds is reused.
		if (areFakeAccountsChanged)
			reloadFakeAccounts();

		rebuildRows();
		this.notifyDataSetChanged();
	}

	/**
	 * Skips null or empty names and names whose "fakeaccremoved_" preference is set. Type 1
	 * entries are always added, labelled by a provider matching the domain or else by the name
	 * taken from the address; other types are added only if a provider of that type exists.
	 */
	private void addFakeAccount(String accountName, Vector<ProviderInfo> accounts, int accountType)
	{
		ProviderInfo curItem = null;

		if (accountName == null || accountName.length() <= 0)
			return;

		if (AppSettings.getBooleanPreference("fakeaccremoved_" + accountName, false))
			return;

		FakeAccount tmpFakeAcc = new FakeAccount();
		tmpFakeAcc.accountName = accountName;

		// Type 1 needs no assignment because FakeAccount.accountType defaults to 1.
		if (accountType == 1)
		{
			// Check if it's a provider
			curItem = BusinessLogic.findAccountByDomain(accountName, accounts);

			if (curItem != null && curItem.name != null && curItem.name.length() > 0)
			{
				tmpFakeAcc.label = curItem.name;
				tmpFakeAcc.removable = curItem.removable;
			}
			else
				tmpFakeAcc.label = BusinessLogic.getNameFromEmail(accountName);

			fakeAccounts.add(tmpFakeAcc);
		}
		else
		{
			curItem = BusinessLogic.findAccountByType(accountType, accounts);

			// Accept only accounts that exist in the provider list
			if (curItem == null || curItem.name == null || curItem.name.length() <= 0)
				return;

			tmpFakeAcc.label = curItem.name;
			tmpFakeAcc.accountType = accountType;
			fakeAccounts.add(tmpFakeAcc);
		}
	}

	/**
	 * Returns the first index whose accountName equals the address, skipping null or empty names,
	 * or -1 when nothing matches or the list is null or empty.
	 */
	private int indexOfFakeAccount(String accountEmail)
	{
		if (fakeAccounts == null || fakeAccounts.size() <= 0)
			return -1;

		for (int i = 0; i < fakeAccounts.size(); i++)
		{
			FakeAccount curFakeAccount = fakeAccounts.get(i);

			if (curFakeAccount == null || curFakeAccount.accountName == null || curFakeAccount.accountName.length() <= 0)
				continue;

			if (curFakeAccount.accountName.equals(accountEmail))
				return i;
		}

		return -1;
	}

	/**
	 * Same linear search as indexOfFakeAccount but by accountType; entries with type -1 are
	 * skipped.
	 */
	private int indexOfFakeAccountType(int accountType)
	{
		if (fakeAccounts == null || fakeAccounts.size() <= 0)
			return -1;

		for (int i = 0; i < fakeAccounts.size(); i++)
		{
			FakeAccount curFakeAccount = fakeAccounts.get(i);

			if (curFakeAccount == null || curFakeAccount.accountType == -1)
				continue;

			if (curFakeAccount.accountType == accountType)
				return i;
		}

		return -1;
	}

	private View getAccountView(ImageData item, View convertView, boolean shade)
	{
		final AccountRow existingRow;
		final boolean isFacebook;

		// A recycled view of another row class cannot be reused, so a new AccountRow is built
		// instead.
		if (convertView instanceof AccountRow)
			existingRow = (AccountRow) convertView;
		else
			existingRow = new AccountRow(context, inflater);

		existingRow.name.setText(item.name);

		existingRow.mailAddress.setVisibility(View.VISIBLE);
		existingRow.mailAddress.setText(item.email);
		// Falls back to the default mail icon when the stored image does not decode.
		if (item.decodeImage() != null)
			existingRow.icon.setImageBitmap(item.decodeImage());
		else
			existingRow.icon.setImageResource(R.drawable.list_ic_account_mail_small);

		// For types 1 to 3 an account flag of 0, looked up by the account's timestamp, shows the
		// error indicator.
		if ((item.type == 1 || item.type == 2 || item.type == 3) && AppSettings.getAccountFlag(item.timestamp) == 0)
			existingRow.errorInfo.setVisibility(View.VISIBLE);
		else
			existingRow.errorInfo.setVisibility(View.GONE);

		// Types 5 and 6 show a stored unread count only after their profile ("accid_fb" or
		// "accid_tw" plus the timestamp) has a lastFetched other than -1; otherwise the count is
		// 0. All other types count unread messages through the mail controller.
		if (item.type == 5 || item.type == 6)
		{
			isFacebook = item.type == 6;
			if (AppSettings.store == null)
				existingRow.setNewMailCount(0, false);
			else
			{
				String socId = isFacebook ? "accid_fb" : "accid_tw";
				if (AppSettings.getStore().getProfile(socId + item.timestamp).lastFetched != -1)
					existingRow.setNewMailCount(AppSettings.getUnreadCount(item.timestamp), true);
				else
					existingRow.setNewMailCount(0, false);
			}
		}
		else
			existingRow.setNewMailCount(MailApp.getMailController().countMessages("isunread", item.timestamp), false);
		existingRow.setShadeVisibility(shade);

		return existingRow;
	}

	private View getUnreadCounterView(View convertView)
	{
		final AllAccountsRow existingRow;

		if (convertView instanceof AllAccountsRow)
			existingRow = (AllAccountsRow) convertView;
		else
			existingRow = new AllAccountsRow(context, inflater);

		// Remembered so outside code can update this counter row directly.
		counterView = existingRow;
		existingRow.setCounter(unreadCount);

		if (AppSettings.refreshing)
			existingRow.showRefreshing();
		else
			existingRow.hideRefreshing();

		return existingRow;
	}

	private View getFavoritesView(View convertView)
	{
		final AccountSubRow existingRow;

		if (convertView instanceof AccountSubRow)
			existingRow = (AccountSubRow) convertView;
		else
			existingRow = new AccountSubRow(context, inflater);

		// The speech-bubble line appears only with more than one account, no social inbox row,
		// showSpeechBubble set and the resource flag on.
		existingRow.setSpeechbubbledLineEnabled(cursor != null && cursor.getCount() > 1 && !showSocialInbox && showSpeechBubble && MailApp.appContext.getResources().getBoolean(R.bool.show_accounts_list_speechbubbledline));
		existingRow.setName(R.string.label_accounts_favorites);
		existingRow.setCounter(0);
		existingRow.setIconIfEnabled(R.drawable.list_ic_favorites);

		return existingRow;
	}

	private View getSocialInboxView(View convertView)
	{
		final AccountSubRow existingRow;

		if (convertView instanceof AccountSubRow)
			existingRow = (AccountSubRow) convertView;
		else
			existingRow = new AccountSubRow(context, inflater);

		// Unlike favorites, this line ignores showSpeechBubble; it needs only more than one
		// account and the resource flag.
		existingRow.setSpeechbubbledLineEnabled(cursor != null && cursor.getCount() > 1 && MailApp.appContext.getResources().getBoolean(R.bool.show_accounts_list_speechbubbledline));
		existingRow.setName(R.string.label_accounts_socialinbox);
		existingRow.setCounter(socialInboxCount);
		existingRow.setIconIfEnabled(R.drawable.list_ic_social_inbox);

		return existingRow;
	}

	private void readResourceFlags()
	{
		showPreparedAccounts = context.getResources().getBoolean(R.bool.accounts_view_unaddedaccounts_frompreparedaccount_enabled);
		showSyncAdapterAccounts = context.getResources().getBoolean(R.bool.accounts_view_unaddedaccounts_fromsyncadapters_enabled);
		showFacebookAccount = MailApp.appContext.getResources().getBoolean(R.bool.accounts_view_unaddedaccounts_facebook_enabled);
		showTwitterAccount = MailApp.appContext.getResources().getBoolean(R.bool.accounts_view_unaddedaccounts_twitter_enabled);
		reloadFakeAccounts();
	}

	private View getTitleView(View convertView, boolean shade)
	{
		final AddAccountSubRow existingRow;

		if (convertView instanceof AddAccountSubRow)
			existingRow = (AddAccountSubRow) convertView;
		else
			existingRow = new AddAccountSubRow(context, inflater);

		// setName is told whether any fake accounts exist.
		existingRow.setName(fakeAccounts != null && fakeAccounts.size() > 0);
		existingRow.setShadeVisible(shade);

		return existingRow;
	}

	private View getFakeAccountRowView(FakeAccount fAcc, View convertView, boolean shade)
	{
		final FakeAccountRow existingRow;

		if (convertView instanceof FakeAccountRow)
			existingRow = (FakeAccountRow) convertView;
		else
			existingRow = new FakeAccountRow(context, inflater);

		// A null entry returns the recycled row unchanged.
		if (fAcc == null)
			return existingRow;

		existingRow.accountName.setText(fAcc.label);
		existingRow.accountMail.setText(fAcc.accountName);

		// accountId -2 marks the default-account entry from reloadFakeAccounts: it gets fixed text
		// and no remove icon. Type 1 shows the address and a remove icon; types 2 and 3 hide the
		// address line.
		if (fAcc.accountId == -2)
		{
			existingRow.accountMail.setText("Please register blabla");
			existingRow.setRemoveAccountIconVisible(false);
			existingRow.accountMail.setVisibility(View.VISIBLE);
		}
		else if (fAcc.accountName != null && fAcc.accountName.length() > 0 && fAcc.accountType == 1)
		{
			existingRow.setRemoveAccountIconVisible(true);
			existingRow.accountMail.setVisibility(View.VISIBLE);
		}
		else if (fAcc.accountName != null && fAcc.accountName.length() > 0 && fAcc.accountType == 2)
			existingRow.accountMail.setVisibility(View.GONE);
		else if (fAcc.accountName != null && fAcc.accountName.length() > 0 && fAcc.accountType == 3)
			existingRow.accountMail.setVisibility(View.GONE);

		// Hands the adapter to the row as its callback target.
		existingRow.setCallbackInfo(this);

		return existingRow;
	}

	private View getFakeAccountHeaderView(View convertView, boolean shade)
	{
		final FakeAccountHeaderRow existingRow;

		if (convertView instanceof FakeAccountHeaderRow)
			existingRow = (FakeAccountHeaderRow) convertView;
		else
			existingRow = new FakeAccountHeaderRow(context, inflater);

		existingRow.setFakeAccountHeaderText(shade);

		return existingRow;
	}

	/**
	 * Order of the rebuilt list: default account (-2) first, then the prepared account, then
	 * sync-adapter names, then the two type 2 and 3 entries. An early return leaves the previous
	 * list, or null, in place.
	 */
	public void reloadFakeAccounts()
	{
		// Nothing to load if no unadded accounts are to be shown
		ProviderInfo addAccount = AppSettings.defaultAccount;
		if (!showPreparedAccounts && !showSyncAdapterAccounts && addAccount == null)
			return;

		FakeAccount tmpFAcc;

		// The same Vector is cleared and reused, so positions stored in rows become stale until
		// rebuildRows runs again.
		if (fakeAccounts == null)
			fakeAccounts = new Vector<AccountsListAdapter.FakeAccount>();
		else
			fakeAccounts.clear();

		// Provision accounts list for domain checking
		MailApp.getMailController().prepareProviders(4);
		// Used by addFakeAccount to resolve labels by domain or type.
		Vector<ProviderInfo> itemsS = AppSettings.getAccounts();

		if (addAccount != null)
		{
			tmpFAcc = new FakeAccount();
			tmpFAcc.label = addAccount.name;
			// Rebuild maps -2 to row type 9, and getListItem turns it into Attachment(20).
			tmpFAcc.accountId = -2;
			fakeAccounts.add(tmpFAcc);
		}

		// Insert Prepared account if enabled (fake account)
		if (showPreparedAccounts)
		{
			String preparedAccName = AppSettings.getPrepAccountEmail();
			long preparedAccId = AppSettings.getPrepAccountId();

			// Add the prepared account only if it is valid and was not removed before
			if (preparedAccName != null && preparedAccName.length() > 0 && preparedAccId != -1 && !AppSettings.getBooleanPreference("fakeaccremoved_" + preparedAccName, false))
				addFakeAccount(preparedAccName, itemsS, 1);
		}

		// Add fake accounts from the sync adapters
		if (showSyncAdapterAccounts)
		{
			ArrayList<String> accNames = MethodAccessorNewApi.getAccountNames();
			// A null name list returns here, so the type 2 and 3 entries below are not added in
			// that case.
			if (accNames == null)
				return;

			for (String curAccName : accNames)
				addFakeAccount(curAccName, itemsS, 1);
		}

		// Insert Facebook & Twitter account if enabled (fake account)
		if (showFacebookAccount)
			addFakeAccount("Facebook", itemsS, 2);
		if (showTwitterAccount)
			addFakeAccount("Twitter", itemsS, 3);
	}

	private void rebuildRows()
	{
		if (cursor == null)
			cursor = MailApp.getMailController().getAccountsCursor();
		// With no cursor, the social inbox row is suppressed too.
		if (cursor != null)
			cursor.requery();
		else
			showSocialInbox = false;

		rows.clear();

		// Summary rows come first, in this order: unread counter (5), social inbox (3), favorites
		// (1).
		if (showAllAccounts)
			rows.add(new int[] { 5, -1 });

		if (showSocialInbox)
			rows.add(new int[] { 3, -1 });

		if (showFavorites && showSpeechBubble)
			rows.add(new int[] { 1, -1 });

		if (cursor != null && cursor.getCount() > 0)
		{
			noAccounts = false;
			for (int i = 0; i < cursor.getCount(); i++)
			{

				int[] tmp = { 0, i };
				if (fakeAccounts != null && fakeAccounts.size() > 0)
				{
					// Check if the current row represents an account that is already being added
					// Remove any fake accounts that are to be added as real accounts now.
					// It doesn't matter whether they are already added, because otherwise they would not
					// be inside the cursor
					if (!cursor.moveToPosition(i))
					{
						rows.add(tmp);
						continue;
					}

					ImageData aAcc = MailApp.getMailController().readAccount(cursor);

					if (aAcc == null)
					{
						rows.add(tmp);
						continue;
					}

					// Matching real accounts set the "fakeaccremoved_" preference, so later
					// reloads skip that entry, and drop the type 2 or 3 fake entry now.
					if (showFacebookAccount && aAcc.type == 6 || aAcc.type == 2)
					{
						AppSettings.setBooleanPreference("fakeaccremoved_Facebook", true);
						int index = indexOfFakeAccountType(2);
						if (index != -1)
							fakeAccounts.remove(index);
					}
					else if ((showTwitterAccount && aAcc.type == 3) || aAcc.type == 5)
					{
						AppSettings.setBooleanPreference("fakeaccremoved_Twitter", true);
						int index = indexOfFakeAccountType(3);
						if (index != -1)
							fakeAccounts.remove(index);
					}
					else
					{
						// Any other real account removes a fake entry with the same address, so a
						// suggestion disappears once it has been added.
						int index = indexOfFakeAccount(aAcc.email);
						if (index != -1)
							fakeAccounts.remove(index);
					}
				}

				rows.add(tmp);
			}
		}
		else
			noAccounts = true;

		// Dont show the header if no fake accounts are there and real accounts exist
		if ((fakeAccounts != null && fakeAccounts.size() > 0) || noAccounts)
		{
			rows.add(new int[] { 8, -1 });
			for (int i = 0; fakeAccounts != null && i < fakeAccounts.size(); i++)
			{
				int[] tmp = { 0, 0 };

				long curFAccId = fakeAccounts.get(i).accountId;

				// Row type by accountId: -1 (plain suggestion) gives 6, -2 (default account) gives
				// 9, and any other id gives 7. For [default, prepared] the rows are {9,0} and
				// {6,1}.
				if (curFAccId == -1)
					tmp[0] = 6;
				else if (curFAccId == -2)
					tmp[0] = 9;
				else
					tmp[0] = 7;

				tmp[1] = i;

				rows.add(tmp);
			}
		}

		// The add-account row is always last when the resource enables it.
		if (context.getResources().getBoolean(R.bool.accounts_addaccount_enabled))
		{
			rows.add(new int[] { 4, -1 });
		}
	}

	@Override
	public int getCount()
	{
		return rows.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself; getListItem is the lookup that describes a row.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = null;

		// Shows a placeholder text instead of indexing an empty rows list.
		if (rows == null || rows.size() <= 0 || rows.size() == 0)
		{
			TextView tmpEmptyListView = new TextView(context);
			tmpEmptyListView.setText(R.string.label_accounts_noaccount);
			return tmpEmptyListView;
		}

		int[] tmp = rows.get(position);
		int type = tmp[0];
		int index = tmp[1];
		boolean showShadow;

		switch (type)
		{
			case 0:
				// readAccount reads the cursor's current row, so the move must come first.
				cursor.moveToPosition(index);

				final boolean show = MailApp.appContext.getResources().getBoolean(R.bool.show_accounts_list_shadow);
				final ImageData account = MailApp.getMailController().readAccount(cursor);

				// Only the first account row (index 0) gets the shadow, and only if the resource
				// flag is on.
				rowView = getAccountView(account, convertView, index == 0 && show);

				break;
			case 1:
				rowView = getFavoritesView(convertView);
				break;
			case 3:
				rowView = getSocialInboxView(convertView);
				break;
			case 4:
				rowView = getTitleView(convertView, MailApp.appContext.getResources().getBoolean(R.bool.show_accounts_list_shadow));
				break;
			case 5:
				rowView = getUnreadCounterView(convertView);
				break;
			case 6:
				// Only the first fake account in the list gets the shade.
				showShadow = index == 0 ? true : false;
				rowView = getFakeAccountRowView(fakeAccounts.get(index), convertView, showShadow);
				break;
			case 7:
				rowView = getFakeAccountRowView(fakeAccounts.get(index), convertView, false);
				break;
			case 8:
				// The header is shaded when no fake accounts remain or there are no real accounts.
				showShadow = fakeAccounts == null || fakeAccounts.size() == 0 || noAccounts ? true : false;
				rowView = getFakeAccountHeaderView(convertView, showShadow);
				break;
			case 9:
				rowView = getFakeAccountRowView(fakeAccounts.get(index), convertView, false);
				break;
			default:
				break;
		}

		return rowView;
	}

	/**
	 * Returns null for an out-of-range position, the header row (8) and unreadable accounts;
	 * otherwise it returns an Attachment coded by row type.
	 */
	public Attachment getListItem(int position)
	{
		if (rows == null || rows.size() <= 0)
			return null;

		if (rows.size() <= position)
			return null;

		int type = rows.get(position)[0];
		switch (type)
		{
			case 0:
				ImageData item;
				cursor.moveToPosition(rows.get(position)[1]);
				item = MailApp.getMailController().readAccount(cursor);

				if (item == null)
					break;

				// Account rows pass the account type plus a second code: 17 for type 6, 21 for
				// type 5, 0 otherwise.
				if (item.type == 6)
					return new Attachment(item.type, 17, item.timestamp, item.name);
				if (item.type == 5)
					return new Attachment(item.type, 21, item.timestamp, item.name);
				return new Attachment(item.type, 0, item.timestamp, item.name);

			case 1:
				return new Attachment(2);
			case 3:
				return new Attachment(15);
			case 4:
				return new Attachment(16);
			case 5:
				return new Attachment(1);
			case 6:
				// Suggested-account rows carry the address in fileName, the account type in
				// priority and the removable flag in inline.
				Attachment curAt = new Attachment(18);
				curAt.setFileName(fakeAccounts.get(rows.get(position)[1]).accountName);
				curAt.setPriority(fakeAccounts.get(rows.get(position)[1]).accountType);
				curAt.inline = fakeAccounts.get(rows.get(position)[1]).removable;

				return curAt;
			case 7:
				Attachment curAt2 = new Attachment(19);
				// Rows of type 7 carry only the accountId, stored in size.
				curAt2.setSize(fakeAccounts.get(rows.get(position)[1]).accountId);

				return curAt2;
			case 8:
				break;
			case 9:
				return new Attachment(20);
		}
		return null;
	}

	/**
	 * accountId -1 means a plain suggestion and -2 the default-account entry; accountType is 1 for
	 * address-based entries and 2 or 3 for the two named entries.
	 */
	private class FakeAccount
	{
		public String label = null;
		public String accountName = null;
		public long accountId = -1;
		public int accountType = 1;
		public boolean removable = false;
	};
}
