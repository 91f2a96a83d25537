/*
 * Shows a list dialog of folders and opens the message list of the one the user taps. For list
 * types 1, 11, 12, 13 and 14 it builds a fixed list of five main folders with counts from the mail
 * controller. Any other type loads the folders of the given account. Rows show a localized label
 * with the message count, or the folder name. A tap maps the folder kind to a list type and calls
 * BusinessLogic.openMessageList with the account id and name, then dismisses.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.core.BusinessLogic;
import app.core.DefaultFolder;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import java.util.Vector;

public class FolderPickerDialog {

	private Vector<DefaultFolder> folders;
	private AlertDialog dialog;
	private Context context;
	/**
	 * The list type the dialog opens from; it decides both which folders are listed and how a tap
	 * is mapped in onClick.
	 */
	private int type;

	private class FolderAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public FolderAdapter() {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int pos, View recycled, ViewGroup parent) {
			if (recycled == null) {
				recycled = inflater.inflate(
						R.layout.styledaccountpickerdialog_row, parent, false);
			}
			TextView text = (TextView) recycled
					.findViewById(R.id.styledpicker_text);
			DefaultFolder folder = folders.elementAt(pos);
			// The name is the default text; kinds 0 to 4 and 10 set it again below, and other
			// kinds keep it.
			text.setText(folder.name);
			switch (folder.type) {
			case 0:
				text.setText(formatLabel(R.string.label_folder_mgmt_maininbox,
						folder.messageCount));
				break;
			case 1:
				text.setText(formatLabel(R.string.label_folder_mgmt_mainsent,
						folder.messageCount));
				break;
			case 2:
				text.setText(formatLabel(R.string.label_folder_mgmt_maindraft,
						folder.messageCount));
				break;
			case 3:
				text.setText(formatLabel(R.string.label_folder_mgmt_maintrash,
						folder.messageCount));
				break;
			case 4:
				text.setText(formatLabel(
						R.string.label_folder_mgmt_mainoutgoing, folder.messageCount));
				break;
			case 10:
				text.setText(folder.name);
				break;
			}
			return recycled;
		}

		@Override
		public int getCount() {
			return folders.size();
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

	}

	/**
	 * Adds the count in parentheses only when it is positive; count 5 gives "label (5)", while
	 * count 0 gives the label alone.
	 */
	private String formatLabel(int folderStringResID, int count) {
		String folderString = context.getResources().getString(
				folderStringResID);
		if (count > 0)
			folderString += " (" + count + ")";
		return folderString;
	}

	public FolderPickerDialog(Context _context, final long accountID,
			final String accountName, int type) {
		context = _context;
		this.type = type;

		// these list types show the fixed set of main folders
		if (type == 1
				|| type == 12
				|| type == 14
				|| type == 11
				|| type == 13) {
			// Rows appear in the order added: inbox, drafts, sent, trash, outgoing. Inbox gets no
			// count from the controller here.
			folders = new Vector<DefaultFolder>();
			DefaultFolder inbox = new DefaultFolder();
			inbox.type = 0;
			folders.add(inbox);

			DefaultFolder drafts = new DefaultFolder();
			drafts.type = 2;
			drafts.messageCount = MailApp.getMailController().getMainFolderMessageCount(2);
			folders.add(drafts);

			DefaultFolder sentFolder = new DefaultFolder();
			sentFolder.type = 1;
			sentFolder.messageCount = MailApp.getMailController().getMainFolderMessageCount(1);
			folders.add(sentFolder);

			DefaultFolder trash = new DefaultFolder();
			trash.type = 3;
			trash.messageCount = MailApp.getMailController().getMainFolderMessageCount(3);
			folders.add(trash);
			
			DefaultFolder outgoing = new DefaultFolder();
			outgoing.type = 4;
			outgoing.messageCount = MailApp.getMailController().getMainFolderMessageCount(4);
			folders.add(outgoing);
		} else {
			// Folder list of the account; a null result leaves the dialog unbuilt below.
			folders = MailApp.getMailController().getAccountFolders(accountID);
			if (folders != null) {
				for (DefaultFolder mailEntry : folders) {
					// Entries of kind 0 keep their stored message count; the others get the message
					// count looked up by their id.
					if (mailEntry.type != 0) {
						mailEntry.messageCount = MailApp.getMailController()
								.getFolderMessageCount(mailEntry.id);
					}
				}
			}
		}

		FolderAdapter adapter = new FolderAdapter();

		// With no folders the constructor returns before building the dialog, so dialog stays
		// null.
		if (folders == null)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.label_folderpicker_title);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int pos) {
				DefaultFolder me = folders.elementAt(pos);
				if (me == null) {
					dialog.dismiss();
					return;
				}

				// Stays -1 for kinds outside 0 to 4, for example kind 10, and that value is still
				// passed on.
				int folderType = -1;

				// This must use the same type list as the constructor so that taps map the same
				// folders that were listed.
				if (type == 1
						|| type == 12
						|| type == 14
						|| type == 11
						|| type == 13) {
					// Main-folder mapping: kind 0 gives 1, and kinds 1 to 4 give 11 to 14; for
					// example, drafts (kind 2) opens type 12.
					switch (me.type) {
					case 0:
						folderType = 1;
						break;
					case 1:
						folderType = 11;
						break;
					case 2:
						folderType = 12;
						break;
					case 3:
						folderType = 13;
						break;
					case 4:
						folderType = 14;
						break;
					}
				} else {
					// Account mapping: kind 0 gives 0, and kinds 1 to 4 give 4 to 7; for example,
					// drafts (kind 2) opens type 5.
					switch (me.type) {
					case 0:
						folderType = 0;
						break;
					case 1:
						folderType = 4;
						break;
					case 2:
						folderType = 5;
						break;
					case 3:
						folderType = 6;
						break;
					case 4:
						folderType = 7;
						break;
					}
				}

				BusinessLogic.openMessageList(context, folderType, accountID,
						accountName, false);

				dialog.dismiss();
			}

		});
		dialog = builder.create();
		dialog.show();
	}
}
