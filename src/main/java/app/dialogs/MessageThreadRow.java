package app.dialogs;

import android.content.Context;
import android.text.Html;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.SocialMessageThreadView;

import app.core.AppSettings;
import app.core.BusinessLogic;

/**
 * Row of a social message thread: sender, date, HTML content and icons.
 */
public class MessageThreadRow extends RelativeLayout
{
   public TextView fromName;
   public TextView dateView;
   public ImageView fromIcon;
   public TextView contentView;
   public ImageView newIcon;
   public ImageView favoriteIcon;
   
   public MessageThreadRow(final Context c, LayoutInflater inflater)
   {
      super(c);
      inflater.inflate(R.layout.socialmessagethread_row, this, true);
      fromName = (TextView) this.findViewById(R.id.messagethread_fromname);
      dateView = (TextView) this.findViewById(R.id.messagethread_date);
      contentView = (TextView) this.findViewById(R.id.messagethread_content);
      fromIcon = (ImageView) this.findViewById(R.id.messagethread_fromicon);
      newIcon = (ImageView) this.findViewById(R.id.messagethread_isnew);
      favoriteIcon = (ImageView) this.findViewById(R.id.messagethread_favorite);
      
      // Sizes the sender icon from the image store's width and height so every row reserves the
      // same picture space.
      RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
            AppSettings.getStore().thumbWidth,
            AppSettings.getStore().thumbHeight);
      fromIcon.setLayoutParams(param);
   }
   
   /**
    * Sets a message in this row
    *
    * @param caller      the hosting view
    * @param position    position of this item
    * @param from        sender
    * @param date        send date. UNIX time (long)
    * @param contentText content text, shown as HTML
    * @param feedType    2 for Facebook, 3 for Twitter
    * @param facebookId  userpic id to load
    * @param messageId   The message id
    * @param hasNoRead   Is not being read. Shows unread envelope
    */
   public void bind(SocialMessageThreadView caller, int position, String from,
                    long date, String contentText, int feedType,
                    String facebookId, long messageId, boolean hasNoRead, boolean isFavorite)
   {
      fromName.setText(from);
      
      // Set date
      dateView.setText(BusinessLogic.formatDateTime(date));
      
      // Null or empty content leaves the previous text in place, so a reused row may keep old
      // content.
      if (contentText != null && contentText.length() > 0)
      {
         contentView.setText(Html.fromHtml(contentText));
      }
      
      setFavorite(isFavorite);
      setIsNew(hasNoRead);
      contentView.setTextAppearance(getContext(), R.style.social_feeditem_row_content_text);
      dateView.setTextAppearance(getContext(), R.style.social_feeditem_row_date_text);
      
      // Feed types other than 2 and 3 set no name style and load no picture.
      if (feedType == 2)
      {
         fromName.setTextAppearance(getContext(), R.style.social_feeditem_row_name_text);
         BusinessLogic.showFacebookPicture(fromIcon, facebookId, messageId, true);
      } else if (feedType == 3)
      {
         fromName.setTextAppearance(getContext(), R.style.social_feeditem_row_name_twitter_text);
         if (facebookId != null && facebookId.length() > 0)
         {
            // The picture id follows the first dot
            int xPosition = facebookId.indexOf(".");
            // Without a dot no picture is loaded; for example "a.123" loads picture "123", and
            // "a." loads nothing.
            if (xPosition > -1)
            {
               facebookId = facebookId.substring(xPosition + 1);
               if (facebookId != null && facebookId.length() > 0)
               {
                  BusinessLogic.showFacebookPicture(fromIcon, facebookId,
                        messageId, true);
               }
            }
         }
      }
   }
   
   /**
    * Sets the favorite icon
    */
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
   
   /**
    * Sets if there was no read by the user so far
    */
   public void setIsNew(boolean noReadByUser)
   {
      if (noReadByUser)
      {
         this.setBackgroundResource(R.drawable.list_newmsg_selector);
         newIcon.setVisibility(View.VISIBLE);
      } else
      {
         this.setBackgroundResource(R.drawable.list_selector);
         newIcon.setVisibility(View.INVISIBLE);
      }
   }
   
   /**
    * Returns the linkified urls of the content text
    *
    * @return URLSpan array containing URLSpans
    */
   public URLSpan[] getLinkifiedUrls()
   {
      // Only links that are spans in the content text are returned, such as those from HTML
      // anchors.
      return contentView.getUrls();
   }
}
