/*
 * Inflates a message list row and exposes its labels and icons for the caller to fill.
 * setSelectionMode swaps the date, attachment and favorite views for a selection check.
 * setMessageState, setAttachment and setFavorite pick icons and the background from message flags.
 * Each setter writes every view it touches in both branches, so calling it on a reused row
 * overwrites what an earlier message set.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.mobilemail.R;

import java.util.Vector;

public class MessageRow extends RelativeLayout
{
   public TextView fromName;
   public TextView subject;
   public TextView date;
   public ImageView attachmentIcon;
   public ImageView favoriteIcon;
   public ImageView deliveryCheck;
   public ImageView stateIcon;
   public ImageView newIcon;
   
   public RelativeLayout iconContainer;
   
   /**
    * The inflater is used directly, so it must not be null.
    */
   public MessageRow(final Context c, LayoutInflater inflater)
   {
      super(c);
      inflater.inflate(R.layout.message_row, this, true);
      fromName = (TextView) this.findViewById(R.id.fromname);
      subject = (TextView) this.findViewById(R.id.subject);
      date = (TextView) this.findViewById(R.id.maildate);
      attachmentIcon = (ImageView) this.findViewById(R.id.attachment);
      favoriteIcon = (ImageView) this.findViewById(R.id.favorite);
      deliveryCheck = (ImageView) this.findViewById(R.id.delcheck);
      stateIcon = (ImageView) this.findViewById(R.id.stateforwardedreplied);
      newIcon = (ImageView) this.findViewById(R.id.isnew);
      
      iconContainer = (RelativeLayout) this.findViewById(R.id.icon_container);
   }
   
   public void setSelectionMode(boolean selectable,
                                int type,
                                Vector<Integer> selectedIds,
                                int messageId)
   {
      if (selectable)
      {
         // Type 2 shows an empty but visible check area; selectedIds is consulted only for other
         // types, and only when selectable.
         if (type == 2)
         {
            deliveryCheck.setImageBitmap(null);
         } else if (selectedIds.contains(messageId))
         {
            // contains compares the boxed messageId by value, so an id present in selectedIds
            // shows the checked image.
            deliveryCheck.setImageResource(R.drawable.btn_delcheck_on);
         } else
         {
            deliveryCheck.setImageResource(R.drawable.btn_delcheck_off);
         }
         deliveryCheck.setVisibility(View.VISIBLE);
         // In selection mode the check takes over, and the attachment icon, favorite icon and date
         // are removed from the layout.
         attachmentIcon.setVisibility(View.GONE);
         favoriteIcon.setVisibility(View.GONE);
         date.setVisibility(View.GONE);
      } else
      {
         deliveryCheck.setImageResource(R.drawable.btn_delcheck_off);
         deliveryCheck.setVisibility(View.GONE);
         // The attachment and favorite icons become visible again; their images come from
         // setAttachment and setFavorite.
         attachmentIcon.setVisibility(View.VISIBLE);
         favoriteIcon.setVisibility(View.VISIBLE);
         date.setVisibility(View.VISIBLE);
      }
   }
   
   public void setMessageState(boolean isNew, int state)
   {
      // 1 = replied, 3 = replied and forwarded, 2 = forwarded
      if (!isNew && state == 1)
      {
         stateIcon.setImageResource(R.drawable.ic_replied_selector);
      } else if (!isNew && state == 3)
      {
         // State 3 shows only the replied icon, not the forwarded one.
         stateIcon.setImageResource(R.drawable.ic_replied_selector);
      } else if (!isNew && state == 2)
      {
         stateIcon.setImageResource(R.drawable.ic_forwarded_selector);
      } else
      {
         // Reached for every new message and for any state other than 1, 2 and 3; for example,
         // state 0 clears the icon.
         stateIcon.setImageBitmap(null);
      }
      if (isNew)
      {
         this.setBackgroundResource(R.drawable.list_newmsg_selector);
         newIcon.setVisibility(View.VISIBLE);
      } else
      {
         this.setBackgroundResource(R.drawable.list_selector);
         // INVISIBLE keeps the icon's space, so read and unread rows keep the same layout.
         newIcon.setVisibility(View.INVISIBLE);
      }
   }
   
   public void setAttachment(boolean hasAttachment)
   {
      if (hasAttachment)
      {
         attachmentIcon.setImageResource(R.drawable.ic_attachment_selector);
      } else
      {
         attachmentIcon.setImageBitmap(null);
      }
   }
   
   public void setFavorite(boolean isFavorite)
   {
      if (isFavorite)
      {
         favoriteIcon.setImageResource(R.drawable.ic_marked_as_favorite_selector);
      } else
      {
         favoriteIcon.setImageBitmap(null);
      }
   }
}
