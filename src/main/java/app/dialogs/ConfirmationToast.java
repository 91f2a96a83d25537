/*
 * Builds and shows a short, centered toast with a confirmation icon stacked above a message.
 * Constructing either variant is enough to display it. The resource-id constructor resolves the
 * string and delegates, and the string constructor assembles the layout and shows it at once.
 */
package app.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.meldalin.mobilemail.R;

public class ConfirmationToast extends Toast
{
   
   public ConfirmationToast(final Context c, int resourceId)
   {
      this(c, c.getResources().getString(resourceId));
   }
   
   public ConfirmationToast(final Context c, String message)
   {
      super(c);
      // The view, position and duration below are set on this separate Toast, and show is called
      // on this one.
      Toast newToast = new Toast(c);
      
      // Create the success icon
      ImageView check = new ImageView(c);
      check.setImageResource(R.drawable.ic_confirm_popup);
      
      // The linearLayout where the check icon and the message text will come into
      LinearLayout toastLayout = new LinearLayout(c);
      toastLayout.setBackgroundResource(R.drawable.confirmationtoast_background);
      toastLayout.setOrientation(LinearLayout.VERTICAL);
      // With weight 1, the icon spans the full width of the vertical layout, while the text below
      // only wraps its content.
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      toastLayout.addView(check, layoutParams);
      
      // The text
      LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
      TextView messageTextView = new TextView(c);
      messageTextView.setGravity(Gravity.CENTER_HORIZONTAL);
      messageTextView.setText(message);
      messageTextView.setTextAppearance(c, R.style.confirmationtoasttext);
      toastLayout.addView(messageTextView, layoutParams2);
      
      // Offsets of 0 place the toast exactly at the screen center.
      newToast.setGravity(Gravity.CENTER, 0, 0);
      newToast.setView(toastLayout);
      newToast.setDuration(Toast.LENGTH_SHORT);
      newToast.show();
   }
}
