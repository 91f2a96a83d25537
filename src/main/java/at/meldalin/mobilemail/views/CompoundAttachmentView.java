/*
 * Shows a collapsible list of mail attachments. Each attachment is an inflated row with an icon, a
 * name, a size and an action button. The rows work in one of two modes, chosen by setEditable.
 * Editable rows carry a delete button that removes them. Openable rows create an AttachmentDialog
 * when tapped. addAttachment turns a file or content Uri into an Attachment2 and passes it to
 * addAttachmentRow, which callers can also use directly with ready-made attachments. Both keep the
 * attachments list and the children of attachmentsContainer in step. After each change,
 * updateTopLabel shows the count, or hides the whole view when the list is empty. A row is styled
 * and wired by the editable flag at the moment it is inflated, so the mode should be set before
 * rows are added.
 */
package at.meldalin.mobilemail.views;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.ShowMail;
import at.meldalin.mobilemail.notification.MailService;

import app.core.Attachment2;
import app.core.BusinessLogic;
import app.core.FileHelper;
import app.core.MailMessage;
import app.dialogs.AttachmentDialog;
import app.request.MailPollRequest;
import app.settings.AppSettings;
import app.settings.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;

public class CompoundAttachmentView extends RelativeLayout {
	
	/**
	 * The activity context, used for toasts, broadcasts, styles and the AttachmentDialog.
	 */
	private Context context;
	private LayoutInflater inflater;
	private ImageView bottomLine;
	private ImageView topLine;
	private ImageView expanderIcon;
	private ViewGroup attachmentsContainer;
	/**
	 * The model behind the rows. getAttachments returns this same list, and AttachmentDialog
	 * receives it too.
	 */
	private ArrayList<Attachment2> attachments;
	/**
	 * Starts as true in the constructor. It is read when each row is built and in updateTopLabel,
	 * so changing it does not restyle rows that already exist.
	 */
	private boolean editable;
	/**
	 * Set to true by the first addAttachmentRow. Nothing in this class sets it back, not even
	 * clearAttachments.
	 */
	public boolean hasAttachments = false;
    private boolean attachmentsVisible = false;
	/**
	 * A radius in pixels, converted from a dp integer resource, used to round the corners of
	 * decoded thumbnails.
	 */
	private float cornerRadius = 0;
	/**
	 * -1 means no account has been set. While it stays -1, tapping an openable row or calling
	 * openAttachmentDialog creates no dialog.
	 */
	private long accountId = -1;
	/**
	 * Keeps the last created dialog so that it can be dismissed before a new one replaces it, or
	 * by dismissAttachmentDialog.
	 */
	private AttachmentDialog attachmentDialog;
	/**
	 * Resource flags, one per mode, that decide whether a separator is inflated above each new
	 * row.
	 */
	boolean showOpenableSeparator;
	boolean showEditableSeparator;
    private RelativeLayout headerLayout;
    private TextView topLabel;
    /**
     * Marks the spacer ImageViews added below rows, so the delete handler can tell a spacer from
     * the next row.
     */
    private static final Integer SPACER_TAG = Integer.valueOf(10000); 
    private ShowMail showMailActivity;
    /**
     * Counts download requests made by loadAttachmentIcon, for all rows of this view together.
     * Once it reaches 2, no more requests are sent.
     */
    int downloadRetries = 0;
    
	
	/**
	 * Constructor
	 * @param actContext
	 * @param attrs
	 */
	public CompoundAttachmentView (Context actContext, AttributeSet attrs) {
		super (actContext, attrs);
		
        this.context = actContext;
        attachments = new ArrayList<Attachment2> (0);
        editable = true;
        // The integer resource is treated as dp and converted to pixels once, here.
        this.cornerRadius = BusinessLogic.dpToPx (getResources ().getInteger (R.integer.comattrow_fileicon_cornersbitmap));

        inflater = (LayoutInflater) getContext ().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the layout to this view, so the findViewById calls below search the inflated
        // children.
        inflater.inflate (R.layout.compound_attachm_view, this, true);
        
        attachmentsContainer = (ViewGroup) findViewById (R.id.attchmview_attachments);

        headerLayout = (RelativeLayout) findViewById (R.id.attachment_header);
        topLabel = (TextView) findViewById (R.id.attchmview_top_label);
        expanderIcon = (ImageView) findViewById (R.id.attchmview_top_attchmhider);
        topLine = (ImageView) findViewById (R.id.attachmentline_top);
        bottomLine = (ImageView) findViewById (R.id.attachmentline_bottom);

        
        showOpenableSeparator = getResources ().getBoolean (R.bool.show_compattrow_openable_separatortopline);
        showEditableSeparator = getResources ().getBoolean (R.bool.show_compattrow_editable_separatortopline);
        
        // The list is still empty here, so this call sets the whole view to GONE until the first
        // attachment is added.
        updateTopLabel ();
        
        this.setAlwaysDrawnWithCacheEnabled (true);
        this.setChildrenDrawingCacheEnabled (true);
	}
	
	/**
	 * Removes an attachment defined by the specified file name from the attachments list
	 * @param fileName The name of the file of the attachment which has to be removed
	 * @return true if an attachment was found with the specified filename and false if not
	 */
	private boolean removeAttachmentByName (String fileName) {
		// Matching ignores case, and only the first match is removed. The break stops the for-each
		// loop right after remove, so the iterator is never advanced over the changed list. An
		// entry with a null fileName throws inside the loop; the exception is caught and the
		// method returns false.
		boolean success = false;
		try {
			for (Attachment2 att : attachments) {
				if (att.fileName.equalsIgnoreCase (fileName)) {
					success = attachments.remove (att);
					break;
				}
			}
		}
		catch (Exception e) {
		}
		
		return success;
	}
	
	/**
	 * Fills the row icon. It first resolves a Uri: att.uri, or else a file of that name in the
	 * account's attachments folder. It then tries to decode a rounded thumbnail from that Uri. If
	 * that fails, it falls back to a drawable chosen by att.type. For type 0 it may also trigger a
	 * reconnect or a download.
	 */
	private void loadAttachmentIcon (ImageView icon, Attachment2 att, MailMessage message) {
	    String uriString = att.uri;
	    // An empty uri makes this path read message.accountId, so message must be non-null
	    // whenever att.uri is empty.
	    if (TextUtils.isEmpty (uriString)) {
    	    // check if file exists in attachments folder
    	    File file = new File (BusinessLogic.getAttachmentPath (message.accountId, att.fileName));
    	    if (file.exists ()) {
    	        // From API 24 (N) the local file is addressed through a FileProvider content Uri
    	        // under this authority. Older versions use a plain file Uri. Either way the result
    	        // goes through the branches below.
    	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uriString = FileProvider.getUriForFile (context, "at.meldalin.mobilemail.provider", file).toString ();    	            
    	        }
    	        else {
                    uriString = Uri.fromFile (file).toString ();     	        
                }
    	    }
	    }
	    
        boolean iconSet = false;		
		if ((null != uriString) && (uriString.length () > 0)) {
		    // The thumbnail is decoded to a square whose side is the minimum height of the generic
		    // picture drawable.
		    int length = getResources ().getDrawable (R.drawable.ic_file_pic_normal).getMinimumHeight ();
            try {
                
                // A file: Uri is opened as a File on disk. Any other Uri, including the
                // FileProvider Uri built above, is read through a stream from FileHelper.
                if (uriString.startsWith ("file:")) {
                    // file uris are read directly from the file system
                    File attFile = new File (URI.create (uriString));
                    if (attFile.exists ()) {
                        if (att.type == 2) {
                            icon.setImageResource (R.drawable.ic_file_pdf_normal);
                        }
                        else {
                            Bitmap icn = FileHelper.decodePicture (attFile.getPath (), null, length, length, false, true, null);
                            if (null != icn) {
                                icon.setImageBitmap (BusinessLogic.roundCorners (icn, cornerRadius));
                                iconSet = true;
                            }
                        }
                    }    
                }
                else {
                    InputStream stream = FileHelper.openUriStream (uriString);
                    if (null != stream) {
                        if (att.type == 2) {
                            icon.setImageResource (R.drawable.ic_file_pdf_normal);
                            iconSet = true;
                        }
                        else {
                            Bitmap icn = FileHelper.decodePicture (null, null, length, length, false, true, stream);
                            if (null != icn) {
                                icon.setImageBitmap (BusinessLogic.roundCorners (icn, cornerRadius));
                                iconSet = true;
                            }
                        }
                        
                        stream.close ();
                    }   
                }
            }
            catch (Exception e) {
                e.printStackTrace ();
            }
		}
		
		if (!iconSet) {
		    if (att.type == 0) {
		        if (null != message) {
    		        // When sync is off, three things happen. A reconnect broadcast is sent, a
    		        // no-connection toast is shown, and MailService is started with extra type 1
    		        // if it is not running. When sync is on, a download is requested instead, but
    		        // only if notifications are enabled and fewer than two requests have been
    		        // sent. For example, downloadRetries 0 or 1 sends a request and counts it up;
    		        // 2 sends nothing.
    		        if (!AppSettings.syncEnabled) {
                        // ask the app to reconnect to the server
                        Intent intent = new Intent ("at.meldalin.mobilemail.APP_SERVERRECONNECT");
                        // Limits delivery of the broadcast to the app's own package.
                        intent.setPackage (AppSettings.packageName);
                        context.sendBroadcast (intent); 
                        
                        Toast.makeText (context, R.string.toast_noconnection_loadMsg, Toast.LENGTH_LONG).show ();
                        
                        // restart the mail service if it is not running
                        if (!MailService.isRunning ()) {
                            try {
                                Intent intentRestart = new Intent (MailApp.appContext, MailService.class);
                                intentRestart.putExtra ("type", 1);
                                MailApp.appContext.startService (intentRestart);
                            }
                            catch (Exception e) {
                                e.printStackTrace ();
                            }
                        }                                    
	                }
	                else if (AppSettings.notificationsEnabled && downloadRetries < 2) {
	                    // request the download of the attachment, at most twice
	                    MailPollRequest mailRequest = new MailPollRequest (message, att, MailService.getInstance ());
	                    MailApp.sendRequest (mailRequest);
	                    downloadRetries++;	                        
	                }
		        }
		        // Type 0 always gets the picture placeholder, whether or not a reconnect or
		        // download was just triggered.
		        icon.setImageResource (R.drawable.ic_file_pic_normal);
			}
			else if (att.type == 2) {
				icon.setImageResource (R.drawable.ic_file_pdf_normal);
			}
			else if (att.type == 3) {
				icon.setImageResource (R.drawable.ic_file_doc_normal);
			}
			else if (att.type == 1) {
				icon.setImageResource (R.drawable.ic_file_video_normal);
			}
			else if (att.type == 5) {
				icon.setImageResource (R.drawable.ic_file_music_normal);
			}
			else {
				icon.setImageResource (R.drawable.ic_file_misc_normal);
			}
		}
	}
    
    /**
     * Toggles the visibility of the attachments' container
     */
    private void toggleAttachmentsVisible () {
        // attachmentsVisible is kept in step by setAttachmentsViewVisible, so it always reflects
        // the container's current state.
        if (attachmentsVisible) {
            setAttachmentsViewVisible (false);
        }
        else {
            setAttachmentsViewVisible (true);
        }
    }
    
	/**
	 * An empty list hides the whole compound view. Otherwise the two separator lines are hidden in
	 * editable mode and shown in openable mode. The label becomes the resource text followed by
	 * the count, for example "<label> (3)".
	 */
	private void updateTopLabel () {
    	if (attachments.size () == 0) {
    		setVisibility (View.GONE);
    	}
    	else {
    	    if (editable) {
                topLine.setVisibility (View.GONE);
                bottomLine.setVisibility (View.GONE);
    	    }
    	    else {
    	        topLine.setVisibility (View.VISIBLE);
                bottomLine.setVisibility (View.VISIBLE);
    	    }
    	    
    		setVisibility (View.VISIBLE);
    		String label = getResources ().getString (R.string.label_attachments_toplabel) + " (" + attachments.size () + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    		topLabel.setText (label);
    	}
	}
	
    /**
     * Adds an Attachment to the view. Uris pointing to files are supported, as well as Uris pointing to a in stream
     * @param uri Uri of the attachment
     * @param warnDuplicate If true, a toast is shown when an attachment with the same name is already in the list
     */
    public final void addAttachment (Uri uri, boolean warnDuplicate) {
    	// A null Uri is ignored silently.
    	if (uri == null) return;
        
        Attachment2 attachment = new Attachment2 ();
    	try {
    		attachment.uri = uri.toString ();
    		if (uri.toString ().startsWith ("file://")) { //$NON-NLS-1$
    			File file = null;
     			try {
    				file = new File (new URI (uri.toString ()));
    			}
    			catch (Exception e) {
    				// fall back to the raw path behind "file://"
    				file = new File (uri.toString ().substring (7));
    			}
    			// Files above 20971520 bytes (20 × 1024 × 1024) are refused with a toast; a file
    			// of exactly that size passes. File.length() returns 0 for a missing file, so a
    			// missing file passes this check.
    			if (file.length () > 20971520L) {
    				Toast.makeText (context, R.string.attachmentview_sizetoobig, Toast.LENGTH_LONG).show ();
    				return;
    			}
                attachment.fileName = file.getName ();
                attachment.size = file.length ();
                // This is integer division. 1500 bytes becomes "1 KB", and anything under 1024
                // bytes becomes "0 KB".
                attachment.sizeText = attachment.size / 1024 + " KB"; //$NON-NLS-1$
                // Both the type code and the MIME type are derived from the file name alone.
                attachment.type = AppSettings.getFileType (attachment.fileName);
                attachment.mimeType = AppSettings.getMimeType (attachment.fileName);
    		}
    		else {
    			// Columns 0 and 1 of the cursor follow the projection order: display name, then
    			// size.
    			ContentResolver resolver = context.getContentResolver ();
    			Cursor returnCursor = null;
    			
    			try {
    			    returnCursor = resolver.query (
                        uri, 
                        new String [] {
                            OpenableColumns.DISPLAY_NAME,
                            OpenableColumns.SIZE
                        }, 
                        null, 
                        null, 
                        null);
    			}
    			catch (SecurityException se) {
    			    Logger.error ("readAtt", se);
    			}
    			
				if (returnCursor != null && returnCursor.moveToFirst ()) {
					attachment.fileName = returnCursor.getString (0);
		            attachment.size = returnCursor.getLong (1);
	                if (attachment.size > 20971520L) {
	                    Toast.makeText (context, R.string.attachmentview_sizetoobig, Toast.LENGTH_LONG).show ();
	                    return;
	                }
	                
	                attachment.type = AppSettings.getFileType (attachment.fileName);
	                attachment.mimeType = AppSettings.getMimeType (attachment.fileName);
	                // A size of 0 is shown with the unknown-size text rather than "0 KB".
	                if (attachment.size == 0) {
	                    attachment.sizeText = getResources ().getString (R.string.attachmentview_unknownfilesize);
	                }
	                else {
	                    attachment.sizeText = attachment.size / 1024 + " KB"; //$NON-NLS-1$
	                }
				}
    		}
    	}
    	catch (Exception e) {
    		Logger.error ("addAttachment", e);
    		return;
    	}
    	
        // The duplicate test compares names with case, while removeAttachmentByName ignores case.
        // A null name in the new attachment never counts as a duplicate.
        try {
        	// only add attachment if there is not yet one with the same file name in the list
        	for (Attachment2 att : attachments) {
        	    // the file name may be null
        		if (null != att.fileName && att.fileName.equals (attachment.fileName)) {
        		    if (warnDuplicate) {
        		        // attachments list already contains an attachment with the same name => show notification and exit
                        Toast.makeText (getContext (), R.string.label_attachment_already_in_list, Toast.LENGTH_LONG).show ();
        		    }
        		    
        			return;
        		}
        	}
        	addAttachmentRow (attachment, null);
        }
        catch (Exception e) {
        	Logger.error ("addAttachment", e);
        }
    }
    

    
    /**
     * For each attachment, appends in order an optional separator, the row, and a tagged spacer.
     * The delete handler relies on this order. Openable rows dereference message when tapped, so
     * they need a non-null message.
     */
    public void addAttachmentRow (Attachment2 attachment, final MailMessage message) {
        this.hasAttachments = true;
        
        View row = inflater.inflate(R.layout.compound_attachm_row, null);
        row.setDrawingCacheEnabled (true);

        // row icon
        ImageView icon = (ImageView) row.findViewById (R.id.attchmrow_icon);
        // action icon (like remove from file pool or open attachment)
        final ImageView action = (ImageView) row.findViewById (R.id.attchmrow_action);
        // file name
        TextView fileName = (TextView) row.findViewById (R.id.attchmrow_filename);
        // file size
        TextView fileSize = (TextView) row.findViewById (R.id.attchmrow_filesize);
        
        // configure selected view for editable or openable mode
        fileName.setText (attachment.fileName);
        // sizeText can be null when the content query found no row.
        fileSize.setText (attachment.sizeText);
        if (editable) {
            action.setImageResource (R.drawable.btn_delete_selector);
            fileName.setTextAppearance (context, R.style.compattrow_filename_editable);
            fileSize.setTextAppearance (context, R.style.compattrow_filesize_editable);
            loadAttachmentIcon (icon, attachment, message);
            
            // add onClickListener to remove button from view
            action.setTag (attachment);
            action.setOnClickListener (new OnClickListener () {
                @Override
                public void onClick (View v) {
                    // find the row whose action button carries the clicked attachment
                    for (int i = 0; i <= attachmentsContainer.getChildCount (); i++) {
                        View icon2 = attachmentsContainer.getChildAt (i).findViewById (R.id.attchmrow_action);
                        if (null != icon2) {
                            Attachment2 att2 = (Attachment2) icon2.getTag ();
                            if (att2.equals (v.getTag ())) {
                                // remove from file pool
                                if (removeAttachmentByName (att2.fileName)) {
                                    attachmentsContainer.removeViewAt (i);
                                    // After removeViewAt(i), index i holds the child that followed
                                    // the row. For children [row, spacer, row2], removing the row
                                    // leaves the spacer at i. The tag check ensures only a spacer
                                    // is removed, never the next row.
                                    View spacer = attachmentsContainer.getChildAt (i);
                                    if (spacer instanceof ImageView && spacer.getTag () instanceof Integer && (((Integer) spacer.getTag ()).intValue () == SPACER_TAG.intValue ())) {
                                        // remove the spacer which follows the row
                                        attachmentsContainer.removeViewAt (i);
                                    }

                                    // Updates the count, or hides the whole view once the last
                                    // attachment is gone.
                                    updateTopLabel ();
                                }
                                
                                return;
                            }
                        }
                    }
                }
            });
        }
        else {
            action.setImageResource (R.drawable.ic_go_to_selector);
            row.setBackgroundResource (R.drawable.compound_attachm_row_openable_selector);
            fileName.setTextAppearance (context, R.style.compattrow_filename_openable);
            fileSize.setTextAppearance (context, R.style.compattrow_filesize_openable);
            loadAttachmentIcon (icon, attachment, message);
            
            // add onClickListener for opening the attachment if the whole line is clicked
            row.setOnClickListener (new OnClickListener () {
                @Override
                public void onClick (View v) {
                    // Uses the serverId of the message this row was built with. No dialog is
                    // created until setAccountId has given a real account.
                    if (accountId != -1) {
                        attachmentDialog = new AttachmentDialog (context, accountId, attachment, message.serverId, attachments, showMailActivity);
                    }
                }
            });
        }

        // add attachment to the list of attachments
        attachments.add (attachment);
        
        // add a separator and the attachment to the list of attachment views
        if ((showOpenableSeparator && !editable) || (showEditableSeparator && editable)) {
            View separator = inflater.inflate (R.layout.compound_attachm_row_separator_topline, null);
            if (null != separator) {
                attachmentsContainer.addView (separator);
            }
        }
        attachmentsContainer.addView (row);
        
        // spacer below the row
        ImageView spacer = new ImageView (context);
        // This tag is what the delete handler checks before removing the child that follows a
        // deleted row.
        spacer.setTag (SPACER_TAG);
        spacer.setLayoutParams (new LayoutParams (LayoutParams.MATCH_PARENT, (int) getResources ().getDimension (R.dimen.comattrow_separator_height)));
        attachmentsContainer.addView (spacer);
        
        // Makes the view visible and refreshes the count for the new row.
        updateTopLabel ();
    }
    
    /**
     * Safe to call when no dialog exists. The reference is cleared in either case.
     */
    public void dismissAttachmentDialog () {
        if (null != attachmentDialog) {
            attachmentDialog.dismiss ();
        }
        
        attachmentDialog = null;
    }
    
    /**
     * Looks up attachments by their id rather than by the row. Each match dismisses the current
     * dialog. A replacement is created only when the account id is set, using mailId as the mail's
     * identifier. No match leaves the current dialog as it is.
     */
    public void openAttachmentDialog (int attachmentID, int mailId) {
       for (Attachment2 attachment : attachments) {
            if (attachment.id == attachmentID) {
                if (null != attachmentDialog) {
                    attachmentDialog.dismiss ();
                }
                
                if (accountId != -1) {
                    attachmentDialog = new AttachmentDialog (context, accountId, attachment, mailId, attachments, showMailActivity);
                }
            }
        } 
    }
    
    /**
     * Empties both the list and the container, including separators and spacers. It does not call
     * updateTopLabel, so the view keeps its visibility and label until the next add.
     */
    public final void clearAttachments () {
        attachments.clear ();
        attachmentsContainer.removeAllViews ();
    }

    /**
     * Applies the compose-mail padding dimensions to the inner container, not to this view.
     */
    public final void applyContainerPadding () {
        RelativeLayout layout = (RelativeLayout) findViewById (R.id.comattview_container);
        layout.setPadding (
            (int) getResources ().getDimension (R.dimen.comattview_composemail_container_paddingleft),
            (int) getResources ().getDimension (R.dimen.comattview_composemail_container_paddingtop),
            (int) getResources ().getDimension (R.dimen.comattview_composemail_container_paddingright),
            (int) getResources ().getDimension (R.dimen.comattview_composemail_container_paddingbottom));
    }
    
    /**
     * Updates the visibility of the paperclip icon
     * @param visible True if the icon should be visible, false if not
     */
    public final void setPaperclipVisible (boolean visible) {
        if (visible) {
            ((ImageView) findViewById (R.id.attchmview_top_paperclip)).setVisibility (View.VISIBLE);
        }
        else {
            ((ImageView) findViewById (R.id.attchmview_top_paperclip)).setVisibility (View.GONE);
        }
    }
    
    /**
     * This is the single place that keeps the container's visibility, the expander icon and
     * attachmentsVisible in agreement.
     */
    public void setAttachmentsViewVisible (boolean visible) {
        if (visible) {
            attachmentsContainer.setVisibility (View.VISIBLE);
            expanderIcon.setImageResource (R.drawable.ic_btn_expander_hide);
            attachmentsVisible = true;
        }
        else {
            attachmentsContainer.setVisibility (View.GONE);
            expanderIcon.setImageResource (R.drawable.ic_btn_expander_show);
            attachmentsVisible = false;
        }        
    }

    /**
     * With this method it's possible to determine if the defined attachments are shown in editable mode. To do this,
     * you can add them to the file pool (icon) or remove them from it. If the attachments are not editable, they are
     * shown as links which can be opened
     * @param value True for editable mode, false for openable mode
     */
    public void setEditable (boolean value) {
        // Editable mode hides the expander and forces the list open. Openable mode wires the
        // expander and the header to toggle the list, and starts it collapsed. Rows that already
        // exist keep the mode they were built in.
        this.editable = value;
        ImageView paperClipIcon = (ImageView) findViewById (R.id.attchmview_top_paperclip);
        if (value) {
            setBackgroundResource (R.color.compattview_container_bg_editable);
            topLabel.setTextAppearance (context, R.style.compattview_toplabel_editable);
            expanderIcon.setVisibility (View.GONE);
            
            setAttachmentsViewVisible (true);
            paperClipIcon.setImageResource (R.drawable.ic_attachment_editable);
        }
        else {
            expanderIcon.setVisibility (View.VISIBLE);

            // expand / collapse the attachments on click of the expander or the header
            expanderIcon.setOnClickListener (new OnClickListener () {
                @Override
                public void onClick (View v) {
                    toggleAttachmentsVisible ();
                }                    
            });
            headerLayout.setOnClickListener (new OnClickListener () {
                @Override
                public void onClick (View v) {
                    toggleAttachmentsVisible ();
                }                    
            });
            setAttachmentsViewVisible (false);

            setBackgroundResource (R.color.compattview_container_bg_openable);
            topLabel.setTextAppearance (context, R.style.compattview_toplabel_openable);
            
            paperClipIcon.setImageResource (R.drawable.ic_attachment_openable);
        }
    }
    
    /**
     * Returns all attachments currently in the attachments list
     * @return
     */
    public ArrayList<Attachment2> getAttachments () {
        // Returns the live list. Changing it changes what this view considers attached, but does
        // not update the rows.
        return attachments;
    }

    /**
     * Sets the ID of the account which this attachment view is in, which is important when opening attachments
     * @param accountId
     */
    public void setAccountId (long accountId) {
        // Until this is called with a value other than -1, tapping an openable row and calling
        // openAttachmentDialog create no dialog.
        this.accountId = accountId; 
    }

    /**
     * Sets a reference to the activity which this view is in
     * @param showMailActivity
     */
    public final void setShowMailActivity (ShowMail showMailActivity) {
        // Passed on to each AttachmentDialog this view creates.
        this.showMailActivity = showMailActivity;
    }
}
