/*
 * Shows a mail's sender, recipient and cc addresses as rows of tappable buttons, and offers
 * per-address contact actions in a dialog. setMail stores the message and fills the rows in one of
 * two ways: a plain from/to/cc layout, or, in threaded mode for mail types 2 and 3, a single
 * combined row with a summary label. Each button's tag carries an AddressEntry, and tapping it
 * builds an action list in showAddressMenu and dispatches the chosen action. The to/cc rows
 * collapse and expand through the addressesVisible flag, which setMail reapplies after every fill.
 * setFromPicture can replace the sender label with a contact photo.
 */
package at.meldalin.mobilemail.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.ComposeMail;
import at.meldalin.mobilemail.activityhelpers.MethodAccessorNewApi;

import java.util.List;

import app.asynctask.BackgroundCallbackTask;
import app.asynctask.ContactActionAdapter;

import app.settings.Logger;

import app.core.BusinessLogic;
import app.core.AddressEntry;
import app.core.ImageData;
import app.core.MailMessage;

/**
 * A LinearLayout that inflates its own child layout. setMail must be called before any address
 * button or photo is tapped, because the click handlers read the stored mail.
 */
public class ShowMailAdressesView extends android.widget.LinearLayout {
    private TextView fromLabel;
    private TextView toLabel;
    private LinearLayout fromAddresses;
    private ImageView fromPicture;
    private RelativeLayout fromLayout;
    private RelativeLayout toLayout;
    private LinearLayout toAddresses;
    private RelativeLayout ccLayout;
    private LinearLayout ccAddresses;
    /**
     * Last non-null message passed to setMail; the menu reads its type and accountId when a button
     * is tapped.
     */
    private MailMessage mail;
    /**
     * Written by the first runnable in setFromPicture and read by the second, so it is the only
     * hand-off between them.
     */
    Bitmap avatarBitmap = null;
    private ImageView addressToggle;
    private View bottomDivider;
    private Context context;
    /**
     * Survives repeated setMail calls, so a newly shown mail keeps the user's collapsed or
     * expanded choice.
     */
    private boolean addressesVisible = false;

    /**
     * Both constructors keep the context for dialogs and activity starts, then inflate and wire
     * the child views.
     */
    public ShowMailAdressesView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ShowMailAdressesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * Thin pass-through so the dialog handler can open a newsfeed with the view's stored context.
     */
    private void openFacebookNewsfeed(long accountId, String userId, String userName, boolean isPage) {
        BusinessLogic.openFacebookNewsfeed(context, accountId, userId, userName, isPage);
    }

    /**
     * Thin pass-through that opens a profile by numeric id and screen name using the stored
     * context.
     */
    private void openPerson(long accountId, long twitterId, String screenName, String fullName) {
        BusinessLogic.openTwitterProfile(context, accountId, twitterId, screenName, fullName);
    }

    /**
     * Builds the action list for one address, then shows a titled dialog. Actions appear in the
     * order they are added, and the click handler maps the tapped position back to an action type.
     */
    private void showAddressMenu(final AddressEntry entry) {
        final ContactActionAdapter adapter = new ContactActionAdapter(context);
        if (entry != null && BusinessLogic.isValidEmail(entry.address)) {
            // a valid email address can always be written to
            adapter.addAction(5);
            // the contact actions depend on whether a contact with this address exists
            if (MethodAccessorNewApi.hasContactByEmail(entry.address)) {
                adapter.addAction(2);
            } else {
                adapter.addAction(3);
                adapter.addAction(4);
            }
        } else if (entry != null && mail.type == 2) {
            // Reached only when the address is not a valid email. Action 6 is always offered here,
            // and action 11 only when a contact matches the entry's name.
            adapter.addAction(6);
            Object[] contactInfo = MethodAccessorNewApi.getContactByFilter(entry.name);
            // The cast assumes the lookup puts a Long first. Action 11 is offered only for a
            // non-empty result whose first element is not -1.
            if (contactInfo != null && contactInfo.length > 0 && ((Long) contactInfo[0]) != -1) {
                adapter.addAction(11);
            }
        } else if (entry != null && mail.type == 3) {
            // Same shape as the type 2 branch, but action 12 opens a profile instead of a
            // newsfeed.
            adapter.addAction(12);

            Object[] contactInfo = MethodAccessorNewApi.getContactByFilter(entry.name);
            if (contactInfo != null && contactInfo.length > 0 && ((Long) contactInfo[0]) != -1) {
                adapter.addAction(11);
            }

        }

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        // Falls back to the address as title when the name is null or empty.
        alert.setTitle((entry.name != null && entry.name.length() > 0) ? entry.name : entry.address);
        alert.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row position in the dialog, i.e. the index in the order addAction
                // was called above.
                int actionType = adapter.actions.elementAt(which).actionType;
                switch (actionType) {
                    case 5:
                        // The email is checked again before composing, even though action 5 is
                        // only added for valid emails.
                        if (BusinessLogic.isValidEmail(entry.address)) {
                            composeTo(entry.address);
                        }
                        break;
                    // Actions 2 and 4 start the same intent, with no name and false. Action 3 also
                    // passes the entry's name and true.
                    case 2:
                        context.startActivity(MethodAccessorNewApi.newMailContactIntent(entry.address, null, false));
                        break;
                    case 3:
                        context.startActivity(MethodAccessorNewApi.newMailContactIntent(entry.address, entry.name, true));
                        break;
                    case 4:
                        context.startActivity(MethodAccessorNewApi.newMailContactIntent(entry.address, null, false));
                        break;
                    case 6:
                        openFacebookNewsfeed(mail.accountId, entry.address, entry.name, false);
                        break;
                    case 12: {
                        // Addresses of the form "<id>.<screenName>" are split at the first dot.
                        // For example "123.bob" gives id 123 and screen name "bob". A non-numeric
                        // id is caught and only printed.
                        int index = entry.address.indexOf(".");
                        if (index > -1) {
                            String id = entry.address.substring(0, index);
                            String screenName = entry.address.substring(index + 1);

                            try {
                                long twitterId = Long.parseLong(id);
                                openPerson(mail.accountId, twitterId, screenName, mail.sender);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (mail.type == 3) {
                            // Without a dot, the name is used as the screen name. "@bob" gives
                            // screen name "bob" and full name "@bob", and "bob" gives the same
                            // pair.
                            if (entry != null && entry.name != null && entry.name.startsWith("@")) {
                                openPerson(mail.accountId, 0, entry.name.substring(1), entry.name);
                            } else {
                                openPerson(mail.accountId, 0, entry.name, "@" + entry.name);
                            }

                        }
                        break;
                    }
                    case 11: {
                        // The lookup is repeated at click time. The intent is only started when it
                        // returns exactly three elements, read as a Long id and a String.
                        Object[] contactInfo = MethodAccessorNewApi.getContactByFilter(entry.name);
                        if (contactInfo != null && contactInfo.length == 3) {
                            context.startActivity(MethodAccessorNewApi.newContactIntent((Long) contactInfo[0], (String) contactInfo[1], entry.name, false));
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        AlertDialog alertRef = alert.create();
        alertRef.show();
    }

    /**
     * Starts ComposeMail with sendtype 0 and the address as receiver.
     */
    private void composeTo(String to) {
        Intent composeToEmail = new Intent(context, ComposeMail.class);
        composeToEmail.putExtra("sendtype", 0);
        composeToEmail.putExtra("receiver", to);
        context.startActivity(composeToEmail);
    }

    /**
     * Both strings are newline-separated lists, of addresses and of names, whose entries pair up
     * by index. The loop runs over the address count, so fewer names than addresses throws an index
     * error. Empty input, or a blank first address, hides the whole row instead of leaving stale
     * buttons.
     */
    private void fillAddressButtons(String addressList, String nameList, ViewGroup parent, ViewGroup layout, String meAddress) {
        String addresses[] = addressList.split("\n");
        String names[] = nameList.split("\n");

        // split never returns null, so in practice this fires on a blank first address.
        // "".split("\n") yields one empty element.
        if (addresses == null
                || names == null
                || addresses.length <= 0
                || names.length <= 0
                || addresses[0].equals("")) {

            parent.removeAllViews();
            layout.setVisibility(View.GONE);
            return;
        }
        // a row hidden while the mail had no addresses yet comes back once they are loaded
        layout.setVisibility(View.VISIBLE);

        // Old buttons are removed on every call, so refilling a row after setMail never duplicates
        // entries.
        parent.removeAllViews();
        parent.setDrawingCacheEnabled(true);
        for (int n = 0; n < addresses.length; n++) {
            // An entry is skipped when its name, not its address, equals meAddress; a null or
            // empty meAddress skips nothing.
            if (meAddress != null && meAddress.length() > 0 && names[n].equals(meAddress)) {
                continue;
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.bottomMargin = BusinessLogic.dpToPx(2);
            params.topMargin = BusinessLogic.dpToPx(2);
            Button btnContact = new Button(context);
            btnContact.setLayoutParams(params);
            btnContact.setDrawingCacheEnabled(true);
            btnContact.setEllipsize(TextUtils.TruncateAt.END);
            btnContact.setSingleLine();
            btnContact.setMaxLines(1);
            btnContact.setLines(1);
            btnContact.setBackgroundResource(R.drawable.button_showmail_adr_selector);
            btnContact.setTextAppearance(context, R.style.button_showmail_adr);
            // Entries with no name show their address instead.
            btnContact.setText(names[n].equals("") ? addresses[n] : names[n]);

            // The tag lets one click listener recover the entry of whichever button was tapped,
            // carrying the mail type along.
            btnContact.setTag(new AddressEntry(names[n], addresses[n], mail.type));

            parent.addView(btnContact);
            btnContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddressEntry entry = (AddressEntry) v.getTag();
                    // Guards against a button whose tag was never set.
                    if (entry == null) {
                        return;
                    }
                    showAddressMenu(entry);
                }
            });
        }
    }

    /**
     * Keeps only the first word of each name, joins at most two with ", ", then appends the
     * showmail_adressesview_andxothers string formatted with the remaining count. Four names give
     * "A, B" plus the string with "2". Two names get no suffix, and null gives "".
     */
    private String joinNames(List<String> names) {
        if (names == null) {
            return "";
        }

        int index = 0;
        StringBuilder sb = new StringBuilder();
        // Despite its name, the flag turns true after the first name and selects the comma
        // separator for later ones.
        boolean firstTime = false;
        for (String name : names) {
            // The check runs at the third name (index 2), so names.size() minus 2 are counted as
            // others.
            if (index > 1) {
                sb.append(" " + context.getString(R.string.showmail_adressesview_andxothers, ((names.size() - index) + "")));
                break;
            }

            String parts[] = name.split(" ");
            if (parts.length > 0) {
                name = parts[0];
            }

            if (!firstTime) {
                sb.append(name);
                firstTime = true;
            } else {
                sb.append(", " + name);
            }

            index++;
        }
        return sb.toString();
    }

    /**
     * Inflates the layout into this view (attachToRoot true) and caches the rows, button
     * containers, label, photo and toggle.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.showmail_adressesview, this, true);

        fromLayout = (RelativeLayout) this.findViewById(R.id.adrview_layout_from);
        fromLabel = (TextView) findViewById(R.id.adrview_fromLabel);
        fromPicture = (ImageView) findViewById(R.id.adrview_fromPicture);
        fromAddresses = (LinearLayout) findViewById(R.id.adrview_fromadrs);
        toLayout = (RelativeLayout) this.findViewById(R.id.adrview_layout_to);
        toLabel = (TextView) findViewById(R.id.adrview_toLabel);
        toAddresses = (LinearLayout) findViewById(R.id.adrview_ll_toadrs);
        ccLayout = (RelativeLayout) this.findViewById(R.id.adrview_layout_cc);
        ccAddresses = (LinearLayout) findViewById(R.id.adrview_ll_ccadrs);

        addressToggle = (ImageView) findViewById(R.id.adrview_adrviewhider);
        bottomDivider = findViewById(R.id.adrview_bottomDivider);

        addressToggle = (ImageView) findViewById(R.id.adrview_adrviewhider);
        addressToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                toggleAddressViews();
            }
        });
        // Tapping the from row toggles the to/cc rows just like the toggle icon does.
        fromLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                toggleAddressViews();
            }
        });
    }

    /**
     * Flips the current state through setAddressViewsVisible, which also updates the flag and
     * icon.
     */
    private void toggleAddressViews() {
        if (addressesVisible) {
            setAddressViewsVisible(false);
        } else {
            setAddressViewsVisible(true);
        }
    }

    /**
     * Hiding always hides both rows and their dividers. Showing reveals a row only if its button
     * container has children, so a row emptied by fillAddressButtons stays hidden.
     */
    private void setAddressViewsVisible(boolean visible) {
        View toDivider = findViewById(R.id.adrview_toDivider);
        View ccDivider = findViewById(R.id.adrview_ccDivider);
        ImageView addressViewHider = (ImageView) findViewById(R.id.adrview_adrviewhider);
        if (visible) {
            // These locals shadow the RelativeLayout fields of the same name. They are the button
            // containers, so the rows themselves are reached through this.toLayout and
            // this.ccLayout.
            LinearLayout toLayout = (LinearLayout) findViewById(R.id.adrview_ll_toadrs);
            LinearLayout ccLayout = (LinearLayout) findViewById(R.id.adrview_ll_ccadrs);
            if (toLayout.getChildCount() > 0) {
                this.toLayout.setVisibility(View.VISIBLE);
                toDivider.setVisibility(View.VISIBLE);
            }
            if (ccLayout.getChildCount() > 0) {
                this.ccLayout.setVisibility(View.VISIBLE);
                ccDivider.setVisibility(View.VISIBLE);
            }

            addressViewHider.setImageResource(R.drawable.ic_btn_expander_hide);
            addressesVisible = true;
        } else {
            toLayout.setVisibility(View.GONE);
            ccLayout.setVisibility(View.GONE);
            toDivider.setVisibility(View.GONE);
            ccDivider.setVisibility(View.GONE);
            addressViewHider.setImageResource(R.drawable.ic_btn_expander_show);
            addressesVisible = false;
        }
    }

    /**
     * A null mail keeps the previously stored message. The non-threaded branch and the final
     * expandable check read the stored field.
     */
    public void setMail(MailMessage mail, boolean threadedMode) {
        if (mail != null) {
            this.mail = mail;
        }
        // Threaded mode handles only types 2 and 3. Other types just get the threaded colours, and
        // their address rows are left as they were.
        if (threadedMode == true) {
            setBackgroundColor(getResources().getColor(R.color.messageheaderbackground_threaded));

            fromLabel.setTextColor(getResources().getColor(R.color.address_labels_textcolor_threaded));

            if (mail.type == 2) {
                ImageData imgData = MailApp.getMailController().getAccount(mail.accountId);
                // Sender and recipients are joined into one newline list so a single row shows
                // every participant. For example from "me@x", to "a@y\nb@z" and own address "me@x"
                // give "a@y\nb@z" after the replace below.
                String allAddresses = mail.from + "\n" + mail.to;
                String allNames = mail.sender + "\n" + mail.displayTo;

                // String.replace returns a new string, so the results are assigned back. The own
                // address is also passed as the meAddress argument of fillAddressButtons.
                allAddresses = allAddresses.replace(imgData.ownAddress + "\n", "");
                allNames = allNames.replace(imgData.ownName + "\n", "");
                // Everyone goes into the to row; the cc row is hidden, and the label holds the
                // joined short names.
                fillAddressButtons(allAddresses, allNames, this.toAddresses, this.toLayout, imgData.ownAddress);
                ccLayout.setVisibility(View.GONE);
                bottomDivider.setVisibility(View.VISIBLE);
                fromLabel.setText(joinNames(BusinessLogic.splitRecipients(mail.sender, mail.displayTo, imgData.ownAddress)));
                toLabel.setVisibility(View.GONE);
            } else if (mail.type == 3) {
                ImageData imgData = MailApp.getMailController().getAccount(mail.accountId);
                String senderAddress = null;
                int index = -1;
                // Derives the sender's screen name from the part after the first dot of mail.from,
                // e.g. "42.alice" gives "alice". It stays null when there is no dot.
                index = mail.from.indexOf(".");
                if (index > -1) {
                    senderAddress = mail.from.replace("\n", "");
                    senderAddress = senderAddress.substring(index + 1);
                }
                // Matching the own address means this account sent the message, so the recipients
                // are shown instead of the sender.
                if (senderAddress != null && imgData.ownAddress != null && senderAddress.equals(imgData.ownAddress)) {
                    // i am the sender, so show the recipients
                    Logger.d("im the sender");
                    fillAddressButtons(mail.to, mail.displayTo, this.toAddresses, this.toLayout, imgData.ownAddress);

                    // the name
                    {
                        fromLabel.setText(joinNames(BusinessLogic.splitRecipients("", mail.displayTo, "")));
                    }
                } else {
                    // i am the receiver, so show the sender
                    Logger.d("im the recipient");
                    // The added newline is harmless: split drops trailing empty strings, so each
                    // list still yields one entry.
                    fillAddressButtons(mail.from + "\n", mail.sender + "\n", this.toAddresses, this.toLayout, imgData.ownAddress);

                    // the name
                    {
                        fromLabel.setText(joinNames(BusinessLogic.splitRecipients("", mail.sender, "")));
                    }
                }
                toLabel.setVisibility(View.GONE);
            }
        } else {
            // show from too
            setBackgroundColor(getResources().getColor(R.color.messageheaderbackground));

            // Outside threaded mode each header field fills its own row. No own address is passed,
            // so no entry is skipped.
            fillAddressButtons(this.mail.from, this.mail.sender, this.fromAddresses, this.fromLayout, null);
            fillAddressButtons(this.mail.to, this.mail.displayTo, this.toAddresses, this.toLayout, null);
            fillAddressButtons(this.mail.cc, this.mail.displayCc, this.ccAddresses, this.ccLayout, null);

        }
        // The collapse toggle is shown only for messages marked expandable.
        if (!this.mail.expandable) {
            addressToggle.setVisibility(View.GONE);
        } else {
            addressToggle.setVisibility(View.VISIBLE);
        }

        // Must run after filling, because fillAddressButtons sets each non-empty row VISIBLE. If
        // the view is collapsed, this hides the to and cc rows again.
        setAddressViewsVisible(addressesVisible);
    }

    /**
     * Fetches the sender's contact photo and, if one exists, swaps the text label for the faded-in
     * picture. Otherwise the label stays.
     */
    public void setFromPicture(final MailMessage message) {
        // The first runnable fills avatarBitmap and the second reads it, so they rely on
        // BackgroundCallbackTask running them in that order.
        new BackgroundCallbackTask(new Runnable() {
            @Override
            public void run() {
                // The photo is looked up by sender id and address, with a dpToPx(4) argument.
                avatarBitmap = MethodAccessorNewApi.getContactPhoto(message.senderId, message.senderAddress, BusinessLogic.dpToPx(4));
            }
        }, new Runnable() {

            @Override
            public void run() {
                // A null result means no photo, and the else branch restores the text label.
                if (avatarBitmap != null) {
                    fromLabel.setVisibility(View.GONE);
                    fromPicture.setImageBitmap(avatarBitmap);
                    fromPicture.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein));
                    fromPicture.setVisibility(View.VISIBLE);
                    fromPicture.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Without both a sender name and a from address there is nothing to
                            // act on, so the tap is ignored.
                            if (message == null
                                    || message.sender == null
                                    || message.sender.length() <= 0
                                    || message.from == null
                                    || message.from.length() <= 0) {
                                return;
                            }

                            // Built from the sender name and from address only. showAddressMenu
                            // still uses the mail type of the message stored by setMail.
                            AddressEntry entry = new AddressEntry(
                                    message.sender,
                                    message.from);
                            showAddressMenu(entry);
                        }
                    });
                } else {
                    // Also clears a photo left visible from a previously shown message.
                    fromPicture.setVisibility(View.GONE);
                    fromLabel.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
