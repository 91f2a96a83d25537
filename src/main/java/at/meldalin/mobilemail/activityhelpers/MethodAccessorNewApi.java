package at.meldalin.mobilemail.activityhelpers;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents;
import android.provider.ContactsContract.PhoneLookup;
import android.view.MotionEvent;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.core.BusinessLogic;

/**
 * Helpers for contact lookups, contact intents, device accounts and activity transitions.
 */
public class MethodAccessorNewApi {

    /**
     * Decides by a given lookup key, if a given contact has an email address
     * @param contactId the id of contact
     * @param lookupKey the lookup key by which the contact can be looked up
     * @return true if the given contact has one or more email addresses
     */
    public static boolean hasEmailByLookup(final long contactId, final String lookupKey) {
        boolean returnVal = false;

        // Without READ_CONTACTS the query is skipped and false is returned, so callers cannot tell
        // a denied permission from a contact that has no email.
        if(ContextCompat.checkSelfPermission(MailApp.appContext, ""+ Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            long nContactId = -1;
            try {
                // The lookup URI resolves the contact even if its id changed since the key was
                // stored; the id read from it is the one used for the email query.
                final Cursor c1 = MailApp.appContext.getContentResolver().query(Contacts.getLookupUri(contactId, lookupKey), null, null, null, null);
                if (c1.moveToFirst()) {
                    nContactId = c1.getLong(c1.getColumnIndex(ContactsContract.Data._ID));
                }
                c1.close();

                // -1 marks that the lookup found no row, so the email query runs only for a
                // resolved contact.
                if (nContactId != -1) {
                    final Cursor cursor = MailApp.appContext.getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[] {
                                ContactsContract.CommonDataKinds.Email.DATA
                            },
                            ContactsContract.Data.CONTACT_ID + "=?" + " AND "
                                    + ContactsContract.Data.MIMETYPE + "=?",
                            new String[] {String.valueOf(nContactId),
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, null);

                    // Only the existence of a first row matters; the fetched value is discarded.
                    if (cursor.moveToFirst()) {
                        cursor.getString(0);
                        cursor.close();
                        returnVal = true;
                    }
                    else {
                        cursor.close();
                    }
                }
            }
            catch (Exception e) {
                // precautious catch mechanism
            }
        }
        return returnVal;
    }

    /**
     * determines, if a given string is an email address of a stored contact
     * @param strEmailAddress the string which should be an email
     * @return true if the string passed is an email address for a stored contact
     */
    public static boolean hasContactByEmail(final String strEmailAddress) {
        boolean returnVal = false;

        if(ContextCompat.checkSelfPermission(MailApp.appContext, ""+ Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Uri.encode keeps characters such as '@' or '/' in the address from being read as
            // path separators.
            final Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                    Uri.encode(strEmailAddress));
            final Cursor cursor = MailApp.appContext.getContentResolver().query(uri,
                    new String[] {ContactsContract.CommonDataKinds.Email.CONTACT_ID}, null, null, null);

            // One or more matching email rows count as a match; the rows themselves are not read.
            if (cursor.moveToFirst()) {
                cursor.close();
                returnVal = true;
            }
            else {
                cursor.close();
            }
        }
        return returnVal;
    }

    /**
     * Decides, if a contact has a given number associated
     * @param strNumber the phone number that should be checked
     * @return true if the number is associated with a contact
     */
    public static boolean hasContactByPhone(final String strNumber) {
        boolean returnVal = false;

        if(ContextCompat.checkSelfPermission(MailApp.appContext, ""+ Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // PhoneLookup matches numbers loosely, so differently formatted forms of the same
            // number can match.
            final Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(strNumber));
            final Cursor cursor = MailApp.appContext.getContentResolver().query(uri,
                    new String[] {PhoneLookup._ID}, null, null, null);

            if (cursor.moveToFirst()) {
                cursor.close();
                returnVal = true;
            }
            else {
                cursor.close();
            }
        }
        return returnVal;
    }

    /**
     * Returns the display name of the contact behind the id and lookup key, or null when the id is
     * -1, permission is missing or nothing matches.
     */
    public static String getDisplayName(final long nID, final String strLookup) {

        if(nID == -1) {
            return null;
        }

        if(ContextCompat.checkSelfPermission(MailApp.appContext, ""+ Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

            final Cursor c = MailApp.appContext.getContentResolver().query(Contacts.getLookupUri(nID, strLookup),
                    new String[] { Contacts.DISPLAY_NAME}, null, null, null);

            if(c.moveToFirst()) {
                final String numberByName = c.getString(0);
                c.close();
                return numberByName;
            }
            c.close();
        }
        return null;
    }

    /**
     * Determines if a passed email address is stored as contact. If so, the data can be obtained
     * @param strEmailAddress the email address to be searched
     * @return the data of the contact or null if nothing was referenced
     */
    public static Object[] getContactByEmail(final String strEmailAddress) {
        Object[] contactData = null;

        // Null and empty input return null before any query is made.
        if(strEmailAddress != null && !strEmailAddress.equals("")) {

            if (ContextCompat.checkSelfPermission(MailApp.appContext, ""
                    + Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                final Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                        Uri.encode(strEmailAddress));
                final Cursor cursor = MailApp.appContext.getContentResolver().query(uri, new String[] {
                        ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
                        ContactsContract.Contacts.DISPLAY_NAME},
                        null, null, null);

                // Of several contacts sharing the address, only the first row returned is used.
                if (cursor != null && cursor.moveToFirst()) {
                    final long id = cursor.getLong(0);
                    final String strLookUpKey = cursor.getString(1);
                    final String strDispName = cursor.getString(2);
                    // The array layout is {Long id, String lookup key, String display name};
                    // callers index it by position.
                    contactData = new Object[] {id, strLookUpKey, strDispName};
                    cursor.close();
                }
                else {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return contactData;
    }

    /**
     * Looks up a contact matching the given filter. If one is found, its data
     * can be obtained
     *
     * @param aFilter
     *            the filter to be searched
     * @return the data of the contact or null if nothing was referenced
     */
    public static Object[] getContactByFilter(final String aFilter) {
        if (aFilter != null && !aFilter.equals("")) {
            if (ContextCompat.checkSelfPermission(MailApp.appContext, ""
                    + Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // Unlike the email and phone lookups, the filter is appended without Uri.encode.
                final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, aFilter);
                final Cursor cursor = MailApp.appContext.getContentResolver().query(
                        uri,
                        new String[] { BaseColumns._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME },
                        null, null, null);

                if (cursor.moveToFirst()) {
                    final long aId = cursor.getLong(0);
                    final String aLookUpKey = cursor.getString(1);
                    final String aDispName = cursor.getString(2);
                    cursor.close();
                    // Same {id, lookup key, display name} layout as getContactByEmail.
                    return new Object[] { aId, aLookUpKey, aDispName };
                }
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Determines if a passed phone number is stored as contact. If so, the data can be obtained
     * @param strPhoneNumber the phone number to be searched
     * @return the data of the contact or null if nothing was referenced
     */
    public static Object[] getContactByPhone(final String strPhoneNumber) {
        Object[] contactData = null;

        if(strPhoneNumber != null && !strPhoneNumber.equals("")) {
            if(ContextCompat.checkSelfPermission(MailApp.appContext, ""+ Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                final Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(strPhoneNumber));
                final Cursor cursor = MailApp.appContext.getContentResolver().query(uri,
                        new String[] {
                                PhoneLookup._ID, PhoneLookup.LOOKUP_KEY, PhoneLookup.DISPLAY_NAME},
                                null, null, null);

                // Only the first matching contact is returned when several share the number.
                if (cursor.moveToFirst()) {
                    final long id = cursor.getLong(0);
                    final String strLookUpKey = cursor.getString(1);
                    final String strDispName = cursor.getString(2);
                    // Same {id, lookup key, display name} layout as the other getContactBy
                    // methods.
                    contactData = new Object[] {id, strLookUpKey, strDispName};
                    cursor.close();
                }
                else {
                    cursor.close();
                }
            }
        }

        return contactData;
    }

    /**
     * Obtains the photo of a particular contact
     * @param nID the id of the contact the photo is wanted for
     * @param strLookUpKey the look up key
     * @param nCorners the photo corners. If 0 is passed, no corner rounding is done
     * @return the decoded photo or null if nothing was referenced
     */
    public static Bitmap getContactPhoto(final long nID, final String strLookUpKey, final int nCorners) {
        Bitmap scaledPhoto = null;

        // -1 and a null lookup key both mean no stored contact, so null is returned without
        // querying.
        if(nID != -1 && strLookUpKey != null) {
            if(ContextCompat.checkSelfPermission(MailApp.appContext, ""+ Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

                long contactId = -1;
                final Cursor c1 = MailApp.appContext.getContentResolver().query(Contacts.getLookupUri(nID, strLookUpKey),
                        new String[] {ContactsContract.Data._ID}, null, null, null);

                // The cursor is closed in both branches before the photo stream is opened.
                if (c1.moveToFirst()) {
                    contactId = c1.getLong(0);
                    c1.close();

                    final Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
                    final InputStream input = Contacts.openContactPhotoInputStream(MailApp.appContext
                            .getContentResolver(), uri);

                    if(input != null) {
                        // A stream that cannot be decoded yields null and so a null result.
                        final Bitmap bitmap = BitmapFactory.decodeStream(input);
                        try {
                            input.close();
                        } catch (IOException e) {
                            // nothing more to release
                        }

                        if (bitmap != null) {
                            // let's do some last finish: round photo
                            scaledPhoto = bitmap;

                            // 0 or a negative value returns the decoded photo unrounded.
                            if (nCorners > 0) {
                                scaledPhoto = BusinessLogic.roundCorners(bitmap, nCorners);
                            }
                        }
                    }
                }
                else {
                    c1.close();
                }
            }
        }

        return scaledPhoto;
    }

    /**
     * Gets a particular email entry by the lookup key of a contact
     * @param nID the id of the contact
     * @param strLookup the look up key
     * @return the uri of the email entry or null if nothing was referenced
     */
    @SuppressWarnings("deprecation")
    public static Uri getEmailUri(final long nID, final String strLookup) {
        Uri emailUri = null;

        if(ContextCompat.checkSelfPermission(MailApp.appContext, ""+ Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            final Cursor c = MailApp.appContext.getContentResolver().query(Contacts.getLookupUri(nID, strLookup),
                    null, null, null, null);
            // An empty cursor leaves contactId at -1, so null is returned.
            long contactId = -1;
            if (c.moveToFirst()) {
                contactId = c.getLong(c.getColumnIndex(ContactsContract.Data._ID));
            }
            c.close();
            // The contact id is appended as a path segment, e.g. id 42 gives the Email content URI
            // ending in "/42"; getEmailAddresses reads it back as the contact id.
            if (contactId != -1) {
                emailUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        contactId+"");
            }
        }
        return emailUri;
    }

    /**
     * creates a new intent which is able to create a new contact
     * @param strEmail the email of the new contact
     * @param strDisplayName the displayed namem the displayed name of the new contact
     * @param forceCreate true to create a new contact, false to add the information to an existing one
     * @return the created intent
     */
    public static Intent newMailContactIntent(final String strEmail, String strDisplayName, final boolean forceCreate) {
        final Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
        intent.setData(Uri.parse("mailto:"+strEmail));
        // FORCE_CREATE receives forceCreate as given, so true asks the contacts app to create a
        // new contact directly.
        intent.putExtra(Intents.EXTRA_FORCE_CREATE, forceCreate);
        if(strDisplayName != null) {
            intent.putExtra(Intents.Insert.NAME, strDisplayName);
        }
        return intent;
    }

    /**
     * creates a new intent which is able to create a new contact or to update
     * @param nContactID the contact id. Must be !=-1 if an existing contact should be updated
     * @param strContactLookup the look up name for an existing contact
     * @param strDisplayName the display name of the contact
     * @param forceCreate true to create a new contact, false to add the information to an existing one
     * @return the created intent
     */
    public static Intent newContactIntent(final long nContactID, final String strContactLookup, final String strDisplayName, final boolean forceCreate) {
        Intent intent = null;
        // True builds a create intent with no data URI, so nContactID and strContactLookup are
        // ignored; false opens the existing contact by id.
        if(forceCreate) {
            intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
            intent.putExtra(Intents.EXTRA_FORCE_CREATE, forceCreate);
            if(strDisplayName != null) {
                intent.putExtra(Intents.Insert.NAME, strDisplayName);
            }
        }
        else {
            intent = new Intent(Intent.ACTION_VIEW);
            // The contact id, not the lookup key, forms the view URI.
            intent.setData(Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(nContactID)));
        }

        return intent;
    }


    /**
     * creates a new intent which is able to create a new contact
     * @param strMobileNumber the new number of the new contact
     * @param strDisplayName the displayed namem the displayed name of the new contact
     * @param forceCreate true to create a new contact, false to add the information to an existing one
     * @return the created intent
     */
    public static Intent newPhoneContactIntent(final String strMobileNumber, String strDisplayName, final boolean forceCreate) {
        final Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
        intent.setData(Uri.parse("tel:"+strMobileNumber));
        intent.putExtra(Intents.EXTRA_FORCE_CREATE, forceCreate);
        if(strDisplayName != null) {
            intent.putExtra(Intents.Insert.NAME, strDisplayName);
        }
        return intent;
    }

    /**
     * collects the distinct names of all device accounts which are valid email addresses
     * @return the list of account names found
     */
    public static ArrayList getAccountNames() {
        // All account types are read, not only Google ones; names that are not valid email
        // addresses are left out.
        final AccountManager accManager = AccountManager.get(MailApp.appContext);
        final Account[] googleAccounts = accManager.getAccounts();

        final ArrayList<String> strReturnVal = new ArrayList<String>();

        if(googleAccounts != null && googleAccounts.length > 0) {
            for(int i = 0; i < googleAccounts.length; i++) {
                String aAccount = googleAccounts[i].name;
                // The contains check keeps each name once when several account types share an
                // address.
                if(BusinessLogic.isValidEmail(aAccount)
                        && !strReturnVal.contains(aAccount)) {

                    strReturnVal.add(aAccount);
                }
            }
        }

        return strReturnVal;
    }

    /**
     * check google accounts if the google account exists or not.
     *
     * @param aActivity
     *            the calling activity
     * @param aAccountEmail
     *            the email account string
     * @return true if google account exists false if not
     */
    public static boolean hasGoogleAccount(Context aActivity, String aAccountEmail) {
        AccountManager accountManager = AccountManager.get(aActivity);
        // Only accounts of type "com.google" are checked, and the match is exact and case
        // sensitive.
        final Account[] accArr = accountManager.getAccountsByType("com.google");

        if (accArr != null && accArr.length > 0) {
            for (int i = 0; i < accArr.length; i++) {
                final Account acc = accArr[i];
                if (acc.name.equals(aAccountEmail)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * get the email addresses from the given contact <code>aUri</code>.
     *
     * Usually aUri is the result of the given selected contact from a picker
     * call.
     *
     * @param aResolver
     *            the calling activity resolver
     * @param aUri
     *            the contact's uri to resolve email addresises
     * @return a list of the email addresses of the given uri
     */
    public static ArrayList<String> getEmailAddresses(final ContentResolver aResolver, final Uri aUri) {
        final ArrayList<String> aAddresses = new ArrayList<String>(0);

        if (aUri != null && ContextCompat.checkSelfPermission(MailApp.appContext, ""
                + Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // The last path segment of a picked contact URI is taken as the contact id for the
            // email query.
            final String person = aUri.getLastPathSegment();

            final Cursor cursor = aResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Email.DATA }, ContactsContract.CommonDataKinds.Email.CONTACT_ID
                            + "=?", new String[] { person }, null);

            final int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

            try {
                // A contact without email addresses yields an empty list, never null.
                while (cursor.moveToNext()) {
                    final String email = cursor.getString(columnIndex);
                    aAddresses.add(email);
                }
            } finally {
                cursor.close();
            }
        }
        return aAddresses;
    }

    /**
     * Returns an open cursor over email rows whose name or address contains the text; the caller
     * must close it. Null matches everything.
     */
    public static Cursor searchContacts(CharSequence aNeedle) {
        // An empty filter turns both LIKE patterns into "%%", which matches every row.
        final String filterText = aNeedle == null ? "" : aNeedle.toString();

        final ContentResolver contentResolver = MailApp.appContext.getContentResolver();
        final Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] {
                Contacts._ID, Contacts.DISPLAY_NAME, Email.DATA, Email.CONTACT_ID }, Contacts.DISPLAY_NAME + " LIKE ?"
                + " OR " + Email.DATA + " LIKE ?", new String[] { "%" + filterText + "%", "%" + filterText + "%" },
                Contacts.TIMES_CONTACTED + " DESC, " + Contacts.DISPLAY_NAME + ", " + Contacts._ID);

        if(cursor != null) {
            // getCount makes the cursor run its query now instead of on first access.
            cursor.getCount();
        }

        return cursor;
    }

    private MethodAccessorNewApi() {
    }

    public static void overrideSlideTransition(final boolean leftToRight, final Activity activity) {
        if (leftToRight) {
            activity.overridePendingTransition(R.anim.animation_enter_left2right, R.anim.animation_leave_left2right);
        } else {
            // The two resource arguments are swapped relative to their names: the leave animation
            // is the enter argument and the enter animation the exit argument.
            activity.overridePendingTransition(R.anim.animation_leave_right2left, R.anim.animation_enter_right2left);
        }
    }

    public static void overrideVerticalTransition(boolean topTodown, Activity activity) {
        if (topTodown) {
            activity.overridePendingTransition(R.anim.animation_enter_top2down, R.anim.animation_leave_static);
        } else {
            // 0 means no enter animation; only the leaving activity animates.
            activity.overridePendingTransition(0, R.anim.animation_enter_down2top);
        }
    }

    public static Intent newPickContactIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    public static Intent newViewContactsIntent() {
        return new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
    }

    public static int getPointerCount(final MotionEvent aEvent) {
        return aEvent.getPointerCount();
    }

    @SuppressWarnings("unused")
    public static boolean canAccessContacts(Context aActivity, String aAccountEmail) {
        // Always false, whatever is passed.
        return false;
    }
}
