/*
 * Shows a list dialog of accounts and acts on the one the user taps. The constructor keeps only
 * the accounts whose size field is 1 or 3, then builds and shows the dialog at once. Each row
 * shows the account's decoded icon, or a default mail icon, and its display name, or its name when
 * the display name is empty. A tap either starts a new ComposeMail activity carrying the account's
 * timestamp as "accountID", or passes the account to the ComposeMail given through setComposeMail.
 * Either way the dialog then dismisses itself.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ImageData;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.ComposeMail;

import java.util.Vector;

public class AccountPickerDialog {

	/**
	 * Filtered list built in the constructor; adapter rows and click positions index into this
	 * list, not into the list passed in.
	 */
	private Vector<ImageData> accounts;
	private AlertDialog dialog;
	private Context context;
	private AccountAdapter adapter;
	private ComposeMail composeMail;

	private class AccountAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public AccountAdapter() {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int pos, View recycled, ViewGroup parent) {
			// A row view handed back for reuse is refilled rather than inflated again.
			if (recycled == null) {
				recycled = inflater.inflate(
						R.layout.styledaccountpickerdialog_row, parent, false);
			}
			ImageView icon = (ImageView) recycled
					.findViewById(R.id.styledpicker_icon);
			TextView text = (TextView) recycled
					.findViewById(R.id.styledpicker_text);

			ImageData imageData = accounts.elementAt(pos);

			// A null decoded image falls back to the bundled default icon.
			if (imageData.decodeImage() != null) {
				Bitmap customIcon = imageData.decodeImage();
				icon.setImageBitmap(customIcon);
			} else {
				icon.setImageResource(R.drawable.list_ic_account_mail_small);
			}

			// An empty display name, compared ignoring case, falls back to name; for example,
			// displayName "" and name "a" shows "a".
			text.setText(imageData.displayName.equalsIgnoreCase("") ? imageData.name
					: imageData.displayName);

			return recycled;
		}

		@Override
		public int getCount() {
			return accounts.size();
		}

		/**
		 * Returns the position itself rather than the ImageData; the click listener reads the list
		 * directly.
		 */
		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

	}

	public AccountPickerDialog(Context _context, Vector<ImageData> _accounts) {
		context = _context;
		Vector<ImageData> filteredAccounts = new Vector<ImageData>();
		// Only entries with size 1 or 3 are kept, so an input with none of these gives an empty
		// dialog.
		for (int i = 0; i < _accounts.size(); i++) {
			if (_accounts.elementAt(i).size == 1
					|| _accounts.elementAt(i).size == 3) {
				filteredAccounts.add(_accounts.elementAt(i));
			}
		}
		accounts = filteredAccounts;
		adapter = new AccountAdapter();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.label_accounts_send_via);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int pos) {
				// composeMail stays null unless setComposeMail ran before the tap, so a new
				// compose screen is opened.
				if (composeMail == null) {
					Intent composeMailen = new Intent(context,
							ComposeMail.class);
					composeMailen.putExtra(
							"accountID",
							accounts.elementAt(pos).timestamp);
					context.startActivity(composeMailen);
				} else {
					boolean overwriteMessageData = false;
					// The flag becomes true only when the current account's size differs from the
					// chosen one's.
					if (composeMail.getAccount().size != accounts
							.elementAt(pos).size) {
						overwriteMessageData = true;
					}
					composeMail.setAccount(
							accounts.elementAt(pos),
							overwriteMessageData);
				}
				dialog.dismiss();
			}

		});
		dialog = builder.create();
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	/**
	 * The dialog is already showing when the constructor returns, so call this right after
	 * constructing to send taps to an existing compose screen.
	 */
	public void setComposeMail(ComposeMail composeMail) {
		this.composeMail = composeMail;
	}

}
