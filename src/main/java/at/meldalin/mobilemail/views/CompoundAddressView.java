/*
 * Lets the user build a list of recipient addresses: typed text or a dropdown pick goes through
 * addAddress, which validates it and then stores it in the addresses list and shows it as a row
 * plus a separator view inside a container. setMode chooses between two setups. Type 3 takes a
 * single recipient, chosen from search results that arrive through showSearchResults into a
 * RecipientAdapter. Every other mode uses a contacts cursor adapter for suggestions and commits
 * the typed text on a separator character, Enter or loss of focus. The list and the container stay
 * in step because rows are added only by addAddress and removed only by the delete button or
 * removeAddressRow, and both remove the row, its list entry and the separator after it.
 * callingActivity is read on several paths: without a ComposeMail activity, addAddress skips the
 * type-3 check and the entry points that need the message type do nothing.
 */
package at.meldalin.mobilemail.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.ComposeMail;
import at.meldalin.mobilemail.activityhelpers.MethodAccessorNewApi;

import androidx.core.app.ActivityCompat;
import app.asynctask.ContactActionAdapter;
import androidx.core.content.ContextCompat;
import app.core.AddressEntry;
import app.core.AppSettings;
import app.core.BusinessLogic;
import app.core.MailMessage;
import app.core.NewsItem;
import app.settings.Logger;

import java.util.ArrayList;
import java.util.List;

// Interaction of addressinput and containerview
public class CompoundAddressView extends RelativeLayout {

    // tag marking the separator views between address rows
    private static final Integer SEPARATOR_TAG = 10000;
    /**
     * Set to true each time a row is added; nothing in this class sets it back to false.
     */
    public boolean changed = false;
    // handles the delayed user search (3) and refreshing the dropdown filter (4)
    @SuppressLint("HandlerLeak")
    private final Handler searchHandler = new Handler() {
        // Message 3 runs a search on the current input, and message 4 re-filters the dropdown over
        // the results already held; setMode and showSearchResults post both.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 3) {
                // The text is read when the message runs, not when it was sent, so a delayed
                // search always uses the latest input.
                String search = addressInput.getText().toString();
                if (search != null && search.length() > 0) {

                    // One leading "@" is dropped, so "@ab" searches "ab", while "@a" leaves "a",
                    // which fails the two-character rule below and starts no search.
                    if (search.startsWith("@")) {
                        search = search.substring(1);
                    }

                    if (search != null && search.length() > 1) {
                        searchContacts(search);
                    }
                }
            } else if (msg.what == 4) {
                // Only the type-3 setup installs a RecipientAdapter, so in other modes message 4
                // does nothing.
                if (addressInput.getAdapter() != null
                        && addressInput.getAdapter() instanceof RecipientAdapter) {
                    RecipientAdapter adap = (RecipientAdapter) addressInput
                            .getAdapter();
                    String filterText = addressInput.getText().toString();
                    // The filter compares this text with screenName by prefix, while dropdown rows
                    // show the name with a leading "@", so the prefix is removed here as well.
                    if (filterText.startsWith("@")) {
                        filterText = filterText.substring(1);
                    }
                    // Filtering runs asynchronously, and publishResults notifies again once the
                    // filtered list is replaced.
                    adap.getFilter().filter(filterText);
                    adap.notifyDataSetChanged();
                }
            }
        }
    };
    private final LayoutInflater inflater;
    private final InputMethodManager inputMethodManager;
    private final Context context;
    private Activity callingActivity;
    public AutoCompleteTextView addressInput;
    private ViewGroup addressContainer;
    /**
     * Recipients in insertion order; each entry is the same object set as the tag of its row,
     * which is what lets the removal code find it in this list.
     */
    private ArrayList<AddressEntry> addresses;
    private ProgressBar progressBar;
    /**
     * -1 means no limit; setMode sets 1 for type 3 and -1 otherwise.
     */
    private int maxRecipients = -1;
    public ImageView contactChooserButton;
    /**
     * Set by setMode and used for the search request id and for opening a profile from a row.
     */
    private long accountId;

    /**
     * Inflates the compound layout into this view and looks up its four children; later code uses
     * addressInput and addressContainer without null checks, so the layout must provide those ids.
     */
    public CompoundAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        addresses = new ArrayList<>();
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.compound_adr_view, this, true);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        contactChooserButton = findViewById(R.id.contactChooser);
        progressBar = findViewById(R.id.adrViewProgress);
        addressInput = findViewById(R.id.adr);
        addressContainer = findViewById(R.id.adrs);

        setAlwaysDrawnWithCacheEnabled(true);
        setChildrenDrawingCacheEnabled(true);
    }

    // add layout
    @SuppressLint("SetTextI18n")
    private void addAddressRow(final AddressEntry entry) {
        // Each row holds a label and a delete button, and both carry the entry as their tag.
        View addressRow = inflater.inflate(R.layout.compound_adr_row, null);

        addressRow.setDrawingCacheEnabled(true);

        addressRow.setDrawingCacheEnabled(true);
        ImageView delButton = addressRow.findViewById(R.id.emailadrdel);

        // store address entry in tags to be able to properly react in click handler
        delButton.setTag(entry);
        // The row tag is read by the row click listener to build the action dialog for that entry.
        addressRow.setTag(entry);


        // Rows are matched by address string, not by view reference, so the listener works no
        // matter how the children have shifted since the row was added.
        delButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // loop through all rows, find address row with email adress corresponding
                // to clicked button and remove it
                for (int i = 0; i < addressContainer.getChildCount(); i++) {
                    View addressRow = addressContainer.getChildAt(i);

                    View delButton = addressRow.findViewById(R.id.emailadrdel);
                    if (delButton != null) {
                        AddressEntry entry = (AddressEntry) delButton.getTag();
                        AddressEntry addressEntry = (AddressEntry) v.getTag();
                        if (entry != null && entry.address != null && addressEntry != null
                                && addressEntry.address != null
                                && entry.address.equals(addressEntry.address)) {
                            // After removeViewAt(i), index i points at the child that followed the
                            // row, which addAddressRow always adds as the separator.
                            addressContainer.removeViewAt(i);
                            // The button tag is the same object that addAddress put in the list,
                            // so remove finds it.
                            addresses.remove(addressEntry);

                            // remove separator row beneath removed address row
                            if (addressContainer.getChildCount() > i
                                    && addressContainer.getChildAt(i) instanceof View
                                    && addressContainer.getChildAt(i).getTag() instanceof Integer
                                    && (Integer) addressContainer.getChildAt(i).getTag() == SEPARATOR_TAG.intValue()) {
                                addressContainer.removeViewAt(i);
                            }

                            // Stops at the first match; addAddress rejects duplicate addresses, so
                            // there is at most one.
                            return;
                        }
                    }
                }
            }
        });

        TextView adr = addressRow.findViewById(R.id.emailadr);

        if (entry.name != null && entry.name.length() > 0) {

            // only add email address if it is valid!!
            if (BusinessLogic.isValidEmail(entry.address)) {
                adr.setText(entry.name + " (" + entry.address + ")");
            } else {
                adr.setText(entry.name);
            }
        } else {
            adr.setText(entry.address);
        }


        // add address row to address container, followed by a separator
        addressContainer.addView(addressRow);

        // A transparent spacer of the dimen height, tagged SEPARATOR_TAG so that both removal
        // paths can tell it apart from an address row.
        View separator = new View(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.addressview_separator_height));

        separator.setLayoutParams(layoutParams);
        separator.setBackgroundColor(Color.TRANSPARENT);
        separator.setTag(SEPARATOR_TAG);
        addressContainer.addView(separator);
        // The container is made visible once it has children; nothing in this class hides it
        // again.
        if (addressContainer.getChildCount() > 0) {
            addressContainer.setVisibility(View.VISIBLE);
        }

        // Clicking a row opens a dialog whose actions depend on the entry type and, for other
        // types, on whether a contact with that address exists.
        addressRow.setOnClickListener(new
                                              View.OnClickListener() {

                                                  @Override
                                                  public void onClick(View v) {
                                                      final AddressEntry clickedEntry = (AddressEntry) v.getTag();

                                                      if (clickedEntry != null && clickedEntry.address != null) {
                                                          final ContactActionAdapter actions = new ContactActionAdapter(
                                                                  context);

                                                          // Type-3 entries get actions 12 and 15; other
                                                          // entries get 2 when a contact matches the address,
                                                          // otherwise 3 and 4, and 15 in every case.
                                                          if (clickedEntry.type == 3) {
                                                              actions.addAction(12);
                                                              actions.addAction(15);
                                                          } else {

                                                              if (MethodAccessorNewApi.hasContactByEmail(clickedEntry.address)) {
                                                                  actions.addAction(2);
                                                              } else {
                                                                  actions.addAction(3);
                                                                  actions.addAction(4);
                                                              }

                                                              actions.addAction(15);
                                                          }

                                                          final AlertDialog.Builder b = new AlertDialog.Builder(
                                                                  context);


                                                          if (clickedEntry.name != null && clickedEntry.name.length() > 0) {
                                                              b.setTitle(clickedEntry.name);
                                                          } else {
                                                              b.setTitle(clickedEntry.address);
                                                          }

                                                          b.setAdapter(actions, new DialogInterface.OnClickListener() {

                                                              @Override
                                                              public void onClick(DialogInterface dialog, int which) {
                                                                  // which is the position of the tapped item in the
                                                                  // dialog, mapped back through the adapter's action
                                                                  // list to its action type.
                                                                  int action = actions.actions
                                                                          .elementAt(which).actionType;
                                                                  switch (action) {
                                                                      // remove address
                                                                      case 15:
                                                                          removeAddressRow(clickedEntry);
                                                                          break;
                                                                      // Actions 4 and 2 both pass false to
                                                                      // newMailContactIntent, and action 3 passes true;
                                                                      // these dialog paths call callingActivity without a
                                                                      // null check.
                                                                      case 4:
                                                                          callingActivity.startActivity(MethodAccessorNewApi.newMailContactIntent(clickedEntry.address, null,
                                                                                  false));
                                                                          break;
                                                                      // open the twitter profile
                                                                      case 12:
                                                                          try {
                                                                              // A non-numeric address throws
                                                                              // NumberFormatException, and a null name throws on
                                                                              // startsWith; both are caught and only logged, so
                                                                              // the dialog closes with no effect.
                                                                              long l = Long.parseLong(clickedEntry.address);
                                                                              String userName = clickedEntry.name;
                                                                              if (userName.startsWith("@")) {
                                                                                  userName = userName
                                                                                          .substring(1);
                                                                              }

                                                                              BusinessLogic.openTwitterProfile(callingActivity,
                                                                                      accountId, l,
                                                                                      userName, "");
                                                                          } catch (Exception ex) {
                                                                              Logger.d(ex.toString());
                                                                          }
                                                                          break;
                                                                      case 3:
                                                                          callingActivity.startActivity(MethodAccessorNewApi.newMailContactIntent(clickedEntry.address, null,
                                                                                  true));
                                                                          break;
                                                                      case 2:
                                                                          callingActivity.startActivity(MethodAccessorNewApi.newMailContactIntent(clickedEntry.address, null,
                                                                                  false));
                                                                          break;
                                                                  }
                                                              }
                                                          });
                                                          AlertDialog alert = b.create();
                                                          alert.show();
                                                      }
                                                  }
                                              });

        // Clears the input after each row is added, which also fires any text watchers with the
        // empty text.
        addressInput.setText("");
        addressInput.setError(null);
        changed = true;
    }

    /**
     * Matches by address string in the same way as the delete button and is reached from dialog
     * action 15; children that getChildAt does not return are skipped by the null check.
     */
    private void removeAddressRow(AddressEntry entry) {
        for (int i = 0; i <= addressContainer.getChildCount(); i++) {
            View addressRow = addressContainer.getChildAt(i);
            if (addressRow == null) {
                continue;
            }
            View delButton = addressRow.findViewById(R.id.emailadrdel);
            if (delButton != null) {
                AddressEntry addressEntry = (AddressEntry) delButton.getTag();

                if (addressEntry != null && addressEntry.address != null && entry != null
                        && entry.address != null
                        && addressEntry.address.equals(entry.address)) {
                    addressContainer.removeViewAt(i);
                    // entry is the row tag from the dialog, the same object that is in the list.
                    addresses.remove(entry);

                    // remove separator row beneath removed address row
                    if (addressContainer.getChildCount() > i
                            && addressContainer.getChildAt(i) instanceof View
                            && addressContainer.getChildAt(i).getTag() instanceof Integer
                            && (Integer) addressContainer.getChildAt(i).getTag() == SEPARATOR_TAG.intValue()) {
                        addressContainer.removeViewAt(i);
                    }
                    return;
                }
            }
        }
    }

    /**
     * The request id is tied to the account, so searches for the same account share one id. The
     * progress bar is shown only when the store is online, so the search was sent.
     */
    private void searchContacts(String needle) {
        String reqId = "accid_tw_usersearch" + accountId;
        // This view is passed to loadNewsfeed together with the search text and the account-bound
        // request id.
        AppSettings.getStore().loadNewsfeed(accountId, reqId, 0, true, needle,
                this, null);

        if (!AppSettings.getStore().offline) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Joins the addresses with newlines and no trailing one, e.g. ["a@x", "b@y"] gives "a@x\nb@y";
     * an empty list gives "".
     */
    public String getAddressesSeparated() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.size(); i++) {
            if (i == 0) {
                sb.append(addresses.get(i).address);
            } else {
                sb.append("\n" + addresses.get(i).address);
            }
        }

        return sb.toString();
    }

    /**
     * Uses the name for each entry, or the address when the name is empty; an entry with neither
     * adds nothing when it is first and a single "\n" when it comes later.
     */
    public String getNamesSeparated() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.size(); i++) {
            if (i == 0) {
                if (addresses.get(i).name != null && addresses.get(i).name.length() > 0) {
                    sb.append(addresses.get(i).name);
                } else {
                    if (addresses.get(i).address != null && addresses.get(i).address.length() > 0) {
                        sb.append(addresses.get(i).address);
                    } else {
                        sb.append("");
                    }
                }

            } else {
                if (addresses.get(i).name != null && addresses.get(i).name.length() > 0) {
                    sb.append("\n" + addresses.get(i).name);
                } else {

                    if (addresses.get(i).address != null && addresses.get(i).address.length() > 0) {
                        sb.append("\n" + addresses.get(i).address);
                    } else {
                        sb.append("");
                        sb.append("\n");
                    }

                }
            }
        }

        return sb.toString();
    }


    /**
     * Checks run in this order: blank input, recipient limit, email validity (skipped for type 3),
     * duplicate. Any rejection returns before the list or the rows change.
     */
    public void addAddress(AddressEntry adr, boolean showDuplicateMessage) {
        if (adr == null) {
            return;
        }
        if (adr.address == null || adr.address.trim().length() == 0) {
            return;
        }

        // In type 3 the limit is 1, so a second pick shows the toast and clears the input, leaving
        // the first recipient in place.
        if (maxRecipients != -1 && addresses.size() >= maxRecipients) {
            String msgTemplate = context.getString(R.string.compose_mail_only_x_recipientsallowed, maxRecipients);
            Toast.makeText(context, msgTemplate, Toast.LENGTH_SHORT).show();
            addressInput.setText("");
            addressInput.setError(null);

            return;
        }


        // Follower mode depends on the ComposeMail message type, not on the mode passed to
        // setMode.
        boolean follower = false;
        if (callingActivity != null && callingActivity instanceof ComposeMail
                && ((ComposeMail) callingActivity).getMessage() != null
                && ((ComposeMail) callingActivity).getMessage().type == 3) {
            follower = true;
        }

        if (!follower) {
            // The invalid-address error is shown on the input and the text is left in place so it
            // can be corrected.
            if (!BusinessLogic.isValidEmail(adr.address)) {
                addressInput.setError(getResources().getString(
                        R.string.label_address_address_not_valid));
                return;
            }
        }

        for (final AddressEntry a : addresses) {
            if (a.address == null) {
                continue;
            }

            if (!a.address.equals(adr.address)) {
                continue;
            }

            if (showDuplicateMessage) {
                Toast.makeText(context, R.string.label_address_address_already_in_list,
                        Toast.LENGTH_LONG).show();
            }

            return;
        }

        // Cancels any pending search or re-filter so that late results do not reopen the dropdown
        // after a pick; with false, showSearchResults only hides the progress bar.
        if (follower) {
            searchHandler.removeMessages(3);
            searchHandler.removeMessages(4);
            showSearchResults(false, null);
        }

        // Hides the soft keyboard once an address is accepted.
        inputMethodManager.hideSoftInputFromWindow(addressInput.getWindowToken(), 0);


        // The list is updated before the row is built, so the entry is already stored when its
        // delete and action handlers can first run.
        addresses.add(adr);
        addAddressRow(adr);
    }

    /**
     * The typed text becomes the address, and the current message type becomes the entry type.
     */
    public final void addTypedAddress() {
        if (callingActivity != null && callingActivity instanceof ComposeMail
                && ((ComposeMail) callingActivity).getMessage() != null) {
            MailMessage msg = ((ComposeMail) callingActivity).getMessage();
            addAddress(new AddressEntry(null, addressInput.getText().toString(), msg.type), false);
        }
    }


    /**
     * Sets the error only for type 3 with no recipient yet; in every other case it clears any
     * error on the input, including an invalid-address error.
     */
    public final void checkFollowerError() {
        boolean follower;
        follower = callingActivity != null
                && callingActivity instanceof ComposeMail
                && ((ComposeMail) callingActivity).getMessage() != null
                && ((ComposeMail) callingActivity).getMessage().type == 3;

        if ((follower) && addresses.isEmpty()) {
            addressInput.setError(context.getResources().getString(
                    R.string.compose_toview_tofollowerError));
        } else {
            addressInput.setError(null);
        }
    }

    /**
     * No candidates shows a toast, one is added directly without a duplicate toast, and two or
     * more open a picker whose choice does show the duplicate toast; the list must not be null.
     */
    public void addEmailCandidates(ArrayList<String> emails) {


        if (emails.size() == 0) {
            Toast.makeText(context, R.string.label_address_no_address_found,
                    Toast.LENGTH_LONG).show();
        } else if (emails.size() == 1) {

            if (callingActivity != null && callingActivity instanceof ComposeMail
                    && ((ComposeMail) callingActivity).getMessage() != null) {
                MailMessage msg = ((ComposeMail) callingActivity).getMessage();
                addAddress(new AddressEntry(null, emails.get(0).toString(), msg.type), false);
            }
        } else {
            final CharSequence[] items = new CharSequence[emails.size()];
            // Fills the array with the strings so that the click handler can read the chosen one
            // by index.
            emails.toArray(items);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.label_address_pickemail);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (callingActivity != null && callingActivity instanceof ComposeMail
                            && ((ComposeMail) callingActivity).getMessage() != null) {
                        MailMessage msg = ((ComposeMail) callingActivity).getMessage();
                        addAddress(new AddressEntry(null, items[item].toString(), msg.type), true);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * removeAllViews also removes the separators; changed and the input text are left untouched.
     */
    public final void clearAddresses() {
        addresses.clear();
        addressContainer.removeAllViews();
    }


    /**
     * Text watchers are added with addTextChangedListener, so each call adds one more, while the
     * key, item click and focus listeners are replaced.
     */
    @SuppressWarnings("unchecked")
    public final void setMode(int mode, long accountId) {
        this.accountId = accountId;

        // The type-3 setup hides the contact chooser and progress bar, reserves 30dp of right
        // padding, limits recipients to one and shows search results through a RecipientAdapter.
        if (mode == 3) {
            contactChooserButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            addressInput.setPadding(addressInput.getPaddingLeft(), addressInput.getPaddingTop(),
                    BusinessLogic.dpToPx(30), addressInput.getPaddingBottom());
            addressInput.setHint(R.string.compose_toview_tofollower);
            maxRecipients = 1;

            RecipientAdapter adapter = new RecipientAdapter(context);

            addressInput.setAdapter(adapter);

            addressInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Debounces the search: each edit cancels the pending search and schedules a
                    // new one 1000 ms later, so a search runs only after typing pauses for a
                    // second; text of one character or less cancels it.
                    if (s.toString().length() > 1) {
                        // delay search until typing pauses
                        searchHandler.removeMessages(3);
                        searchHandler.sendEmptyMessageDelayed(3, 1000);
                    } else {
                        searchHandler.removeMessages(3);
                    }
                }
            });

            addressInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // On release of the delete key, the current results are re-filtered at once
                    // and the search is scheduled again.
                    if (keyCode == KeyEvent.KEYCODE_DEL
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        searchHandler.removeMessages(3);
                        searchHandler.sendEmptyMessage(4);
                        searchHandler.sendEmptyMessageDelayed(3, 1000);
                    }
                    // Returning false lets the text view still process the key.
                    return false;
                }
            });

            addressInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tag is the entry that RecipientAdapter.getView attached to the row.
                    AddressEntry entry = (AddressEntry) view.getTag();
                    if (entry != null) {
                        addAddress(entry, true);
                    }

                    addressInput.setText("");
                }
            });
            // Removes the focus listener the other setup installs, so losing focus does not commit
            // text in this mode.
            addressInput.setOnFocusChangeListener(null);

        } else {
            contactChooserButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            addressInput.setPadding(addressInput.getPaddingLeft(), addressInput.getPaddingTop(),
                    0, addressInput.getPaddingBottom());
            addressInput.setHint(R.string.label_toEdit);
            maxRecipients = -1;

            ContactCursorAdapter adapter = new ContactCursorAdapter(context);

            addressInput.setAdapter(adapter);
            // Suggestions start after one typed character.
            addressInput.setThreshold(1);

            addressInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> l, View v, int pos, long id) {

                    // Permissions are requested when a suggestion is picked, but the result is not
                    // awaited, and the pick goes on below; callingActivity must be set for the
                    // request.
                    if (ContextCompat.checkSelfPermission(MailApp.appContext,
                            Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(callingActivity,
                                new String[]{Manifest.permission.READ_CONTACTS}, 0);

                    }
                    if (ContextCompat.checkSelfPermission(MailApp.appContext,
                            Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(callingActivity,
                                new String[]{Manifest.permission.GET_ACCOUNTS}, 0);

                    }

                    // bindView sets a tag only with contacts permission and a ComposeMail
                    // activity, so without them nothing is added and the input is just cleared.
                    if (v != null) {
                        AddressEntry entry = (AddressEntry) v.getTag();

                        if (entry != null) {
                            addAddress(entry, true);
                        }

                    }
                    addressInput.setText("");
                }
            });

            addressInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The input's error is cleared here only when the text equals "".
                    if (s.equals("")) {
                        addressInput.setError(null);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String last = s.toString();
                    if (last.endsWith(" ") || last.endsWith(",") || last.endsWith(";")) {
                        last = last.substring(0, last.length() - 1);

                        addAddress(new AddressEntry(null, last, mode), false);
                    }
                }
            });

            addressInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter commits the text on key down and consumes that event; empty text is
                    // ignored.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN)
                            && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        String last = addressInput.getText().toString();
                        if (last.length() > 0) {
                            addAddress(new AddressEntry(null, last, mode), false);
                        }
                        return true;
                    }
                    return false;
                }
            });

            addressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Leaving the input commits whatever was typed; blank text returns early in
                    // addAddress.
                    if (!hasFocus) {
                        addAddress(new AddressEntry(null, addressInput.getText()
                                .toString(), mode), false);
                    }

                }
            });

        }
    }

    public void setText(String s) {
        if (addressInput != null) {
            addressInput.setText(s);
        }
    }

    /**
     * Always hides the progress bar on the UI thread; results are applied only when showResults is
     * true and the adapter is a RecipientAdapter.
     */
    public void showSearchResults(boolean showResults, final ArrayList<NewsItem> results) {

        if (progressBar != null) {
            progressBar.post(new Runnable() {

                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        if (showResults) {
            searchHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (addressInput.getAdapter() != null
                            && addressInput.getAdapter() instanceof RecipientAdapter) {
                        RecipientAdapter adap = (RecipientAdapter) addressInput.getAdapter();
                        // results may be null; the filter checks contacts for null, so this just
                        // empties the dropdown.
                        adap.contacts = results;
                        // Message 4 re-filters the new results against the current input text.
                        searchHandler.sendEmptyMessage(4);
                    }
                }
            });
        }
    }

    /**
     * Returns the live list, so changes made through it do not update the rows.
     */
    public ArrayList<AddressEntry> getAddresses() {
        return addresses;
    }

    public String getText() {
        if (addressInput != null) {
            return addressInput.getText().toString();
        }

        return "";
    }

    public final void setCallingActivity(Activity callingActivity) {
        this.callingActivity = callingActivity;
    }

    /**
     * Keeps the full result list in contacts and the current matches in filteredContacts;
     * getCount, getItem and getView read only the filtered list.
     */
    private class RecipientAdapter extends ArrayAdapter<NewsItem> {

        private final LayoutInflater inflater;
        private List<NewsItem> contacts = new ArrayList<NewsItem>();
        private List<NewsItem> filteredContacts = new ArrayList<NewsItem>();

        public RecipientAdapter(Context context) {
            super(context, R.layout.recipient_dropdown_item);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public NewsItem getItem(int position) {
            // Out-of-range positions give null instead of throwing.
            if (position < filteredContacts.size()) {
                return filteredContacts.get(position);
            }
            return null;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.recipient_dropdown_item, parent,
                        false);
            }
            TextView t1 = convertView.findViewById(R.id.text1);
            TextView t2 = convertView.findViewById(R.id.text2);

            NewsItem m = filteredContacts.get(position);

            t1.setText("@" + m.screenName + "");
            t2.setText(m.name);
            // The tag entry uses "@" plus screenName as the name, the id as the address and type
            // 3, so addAddress skips email validation for it.
            convertView.setTag(new AddressEntry("@" + m.screenName, "" + m.id,
                    3));

            return convertView;
        }

        @Override
        public int getCount() {
            return filteredContacts.size();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults r = new FilterResults();

                    ArrayList<NewsItem> filtered = new ArrayList<NewsItem>();

                    // Matches are case-insensitive prefixes of screenName, e.g. "jo" matches
                    // "JohnDoe"; with a null constraint the count stays 0, so publishResults
                    // clears the list.
                    if (constraint != null && contacts != null) {
                        synchronized (contacts) {
                            for (NewsItem m : contacts) {
                                if (m.screenName.toLowerCase()
                                        .startsWith(
                                                constraint.toString().toLowerCase())) {
                                    filtered.add(m);
                                }
                            }
                        }

                        r.values = filtered;
                        r.count = filtered.size();
                    }

                    return r;
                }

                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {

                    // No matches, or a result of any other type, empties the visible list.
                    if (results != null && results.count > 0
                            && results.values instanceof ArrayList<?>) {
                        @SuppressWarnings("unchecked")
                        ArrayList<NewsItem> res = (ArrayList<NewsItem>) results.values;

                        // The filter's new list replaces filteredContacts, so the clear in the
                        // else branch never touches contacts.
                        filteredContacts = res;
                        notifyDataSetChanged();

                    } else {
                        filteredContacts.clear();
                        notifyDataSetChanged();
                    }
                }

                @Override
                public String convertResultToString(Object resultValue) {
                    if (resultValue == null) {
                        return "";
                    }
                    // This name is what the text view receives on a pick, though the item click
                    // listener clears the input right after.
                    return ((NewsItem) resultValue).name;
                }
            };
        }
    }

    /**
     * Reads the contact name from cursor column 1 and the email from column 2, as returned by
     * MethodAccessorNewApi.searchContacts.
     */
    class ContactCursorAdapter extends ResourceCursorAdapter {

        private ContactCursorAdapter(Context context) {
            super(context, R.layout.recipient_dropdown_item, null);
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            TextView t1 = view.findViewById(R.id.text1);
            TextView t2 = view.findViewById(R.id.text2);

            // Checked on each bind, so rows switch to the permission message or back as soon as
            // the permission changes.
            if (ContextCompat.checkSelfPermission(MailApp.appContext,
                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                t1.setText(R.string.address_contact_permission_needed);
            } else {
                String name = cursor.getString(1);
                String email = cursor.getString(2);

                t1.setText(name);
                t2.setText(email);

                // The tag's type comes from the current message, so this view needs a ComposeMail
                // activity for picks to work.
                if (callingActivity != null && callingActivity instanceof ComposeMail && ((ComposeMail) callingActivity).getMessage() != null) {
                    MailMessage msg = ((ComposeMail) callingActivity).getMessage();
                    view.setTag(new AddressEntry(name, email, msg.type));
                }
            }
        }


        @Override
        public CharSequence convertToString(Cursor cursor) {

            // Column 1 is the display name for contact rows and the text column for the
            // placeholder cursor.
            return cursor.getString(1);

        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            Cursor c = null;
            // Without contacts permission, a one-row placeholder cursor stands in for the query,
            // and bindView shows the permission message for it.
            if (ContextCompat.checkSelfPermission(MailApp.appContext,
                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                String[] columns = new String[]{"_id", "text"};
                MatrixCursor m = new MatrixCursor(columns, 1);
                String[] res = {"1", "empty"};
                m.addRow(res);

                c = m;
            } else {
                c = MethodAccessorNewApi.searchContacts(constraint);
            }

            return c;
        }
    }
}
