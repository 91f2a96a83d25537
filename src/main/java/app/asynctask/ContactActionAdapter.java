/*
 * Shows a list of contact and message actions as single-line, ellipsized TextViews. Callers fill
 * the public actions Vector through addAction or addTextAction. getView maps each action code from
 * 0 to 15 to a label and stores a tag on the view, and getItemId returns the code itself. Code 14
 * shows the item's own label; every other code uses a string resource.
 */
package app.asynctask;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import java.util.Vector;

import app.core.BusinessLogic;

public class ContactActionAdapter extends BaseAdapter {  
	Context context; 
	/**
	 * Public and mutable; after changing it directly, callers must call notifyDataSetChanged for a
	 * shown list to update.
	 */
	public Vector<ActionItem> actions = new Vector<ActionItem>();
	LayoutInflater inflater;
	
public ContactActionAdapter(Context context) 
{ 
	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.context = context; 
} 

public void addAction(int actionType){
	actions.add(new ActionItem(actionType));
}

public void addTextAction(int actionType, String text){
	// Null or empty text is dropped silently, so no entry is added for it.
	if(text!=null && text.length()>0){
		actions.add(new ActionItem(actionType,text));
	}
}

public int getCount() 
{ 
    return actions.size();  
} 

public Object getItem(int position) 
{ 
    return actions.elementAt(position); 
} 

/**
 * The id is the action code, so two entries with the same code share an id.
 */
public long getItemId(int position) 
{ 
    return actions.elementAt(position).actionType;
} 

/**
 * label stays null for items built with the one-argument constructor; getView reads it only for
 * code 14.
 */
public class ActionItem{
	
	public int actionType;
	public ActionItem(int type) {
		actionType = type; 
		
	}
	public ActionItem(int type,String text){
		actionType = type; 
		label=text;
	}
	public String label;
}

// reuse the given TextView or create a new one, then label it for the item's action
public View getView(int position, View convertView, ViewGroup parent) 
{ 
	TextView view;
    // A convertView that is not a TextView is discarded and a new one built. Its padding comes
    // from integer resources converted from dp to pixels.
    if (convertView == null || !(convertView instanceof TextView))
    {
        view  = new TextView(context); 
        view.setSingleLine();
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
	    view.setPadding(BusinessLogic.dpToPx(MailApp.appContext.getResources().
	    		getInteger(R.integer.contactbuttonadapter_text_paddingleft)), 
	    		BusinessLogic.dpToPx(MailApp.appContext.getResources().
	    				getInteger(R.integer.contactbuttonadapter_text_paddingtop)), 
	    				BusinessLogic.dpToPx(MailApp.appContext.getResources().
	    						getInteger(R.integer.contactbuttonadapter_text_paddingright)), 
	    						BusinessLogic.dpToPx(MailApp.appContext.getResources().
	    								getInteger(R.integer.contactbuttonadapter_text_paddingbottom)));
        view.setTextAppearance(context, R.style.contactbuttonadapter_text);    
    } else {
    	view = (TextView)convertView;
    }
    
    // The tag stores an action code so it can be read back from the view. A code outside 0 to 15
    // matches no case, so a reused view keeps its old text and tag and a new one stays empty.
    switch(actions.elementAt(position).actionType) {
    case 0:
    	view.setText(context.getResources().getString(R.string.contactbuttonadapter_call));
    	view.setTag(0);
    	break;
    case 1:
    	view.setText(context.getResources().getString(R.string.contactbuttonadapter_sendsms));
    	view.setTag(1);
    	break;
    case 2: 
    	view.setText(context.getResources().getString(R.string.contactbuttonadapter_opencontact));
    	view.setTag(2);
    	break;
    case 3:
    	view.setText(context.getResources().getString(R.string.contactbuttonadapter_addcontact));
    	view.setTag(3);
    	break;
    case 4:
    	view.setText(context.getResources().getString(R.string.contactbuttonadapter_add2existingcontact));
    	view.setTag(4);
    	break;
    case 5: 
    	view.setText(context.getResources().getString(R.string.contactbuttonadapter_sendemail));
    	view.setTag(5);
    	break;
    case 6: 
    	view.setText(context.getResources().getString(R.string.contactbuttonadapter_showprofile));
    	view.setTag(5);
    	break;
    case 7:
    	view.setText(context.getResources().getString(R.string.menu_markfav));
    	view.setTag(7);
    	break;
    case 8:
    	view.setText(context.getResources().getString(R.string.menu_markunfav));
    	view.setTag(8);
    	break;
    case 9: 
    	view.setText(context.getResources().getString(R.string.menu_markread));
    	view.setTag(9);
    	break;
    case 10: 
    	view.setText(context.getResources().getString(R.string.menu_markunread));
    	view.setTag(10);
    	break;
    case 11: 
    	view.setText(context.getResources().getString(R.string.contactbuttonadapter_opencontact));
    	view.setTag(11);
    	break;
    case 12: 
    	view.setText(context.getResources().getString(R.string.contactbuttonadapter_showprofile));
    	view.setTag(12);
    	break;
    case 13: 
    	view.setText(context.getResources().getString(R.string.menu_delete));
    	view.setTag(13);
    	break;
    case 14 : 
    	// addTextAction ensures a non-empty label, but addAction(14) leaves it null, which setText
    	// shows as empty text.
    	view.setText(actions.elementAt(position).label);
    	view.setTag(14);
    	break;
    case 15: 
    	view.setText(context.getResources().getString(R.string.contactbuttonadapter_remove));
    	view.setTag(15);
    	break;
    }
       
    return view; 
} 


}
