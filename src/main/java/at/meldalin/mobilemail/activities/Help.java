/*
 * Displays a help screen: the help layout with a header labelled for help and wired back to this
 * activity, body text from BusinessLogic.getHelpText(), and an OK button that simply finishes.
 */
package at.meldalin.mobilemail.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.views.CompoundHeaderView;

import app.core.BusinessLogic;

public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);

		CompoundHeaderView header = (CompoundHeaderView) findViewById(R.id.headerView);
		header.setHeaderLabel(R.string.app_help_header);
		header.setActivityCallback(this);

		Button okButton = (Button) findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The text is set once in onCreate and is not refreshed while the screen stays open.
		TextView tv = (TextView) findViewById(R.id.help_text);
		tv.setText(BusinessLogic.getHelpText());
	}
}
