/*
 * Shows the provider list from app.core.AppSettings.getAccounts() and starts an account wizard for
 * the tapped entry. onCreate exits early with a toast when sync is off or the account limit is
 * reached; otherwise it builds the header, the speech-bubble line and the list. While the screen
 * is resumed, a receiver reloads the provider vector on provider-loaded broadcasts and refreshes
 * the adapter, which reads the activity's providers field directly. Both wizards are started with
 * request code 1001, and a RESULT_OK return opens the main screen once the mail controller reports
 * at least one account.
 */
package at.meldalin.mobilemail.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.views.CompoundHeaderView;
import at.meldalin.mobilemail.views.SpeechbubbledLine;

import java.util.Vector;

import app.asynctask.BackgroundCallbackTask;
import app.billing.BaseActivity;
import app.core.ImageData;
import app.core.AppSettings;
import app.core.BusinessLogic;
import app.core.ProviderInfo;
import app.dialogs.StyledOkDialog;
import app.settings.Logger;

public class AccountAdder extends BaseActivity
{
	/**
	 * Provider entries in list order; a row's tag is its index here, so list position, tag and the
	 * wizard's "tpPosition" extra all point into this vector. The receiver replaces the whole
	 * vector on reload.
	 */
	private Vector<ProviderInfo> providers;
	private ProviderAdapter	adapter;

	/**
	 * Created with the activity on its main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private Handler handler = new Handler();
	private StyledOkDialog infoDialog;
	private SpeechbubbledLine bubbleLine;

	/**
	 * Registered only between onResume and onPause; it treats the logos-loaded and
	 * providers-loaded broadcasts the same way.
	 */
	private BroadcastReceiver providerReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("at.meldalin.mobilemail.APP_TPLOGOSLOADED") || intent.getAction().equals("at.meldalin.mobilemail.APP_TPLOADED"))
			{
				// The reload and notifyDataSetChanged are posted so the adapter's data changes on
				// the UI thread, which ListView requires.
				AccountAdder.this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// update provider list
						if (AccountAdder.this.adapter != null)
						{
							AccountAdder.this.providers = AppSettings.getAccounts();
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		providers = AppSettings.getAccounts();

		int accountCount = AppSettings.getAccountCount();
		// With sync off the screen is never built: a reconnect broadcast limited to this package
		// is sent, a toast explains why, and the activity finishes before any view is set.
		if (!app.settings.AppSettings.syncEnabled)
		{
			Intent intent = new Intent("at.meldalin.mobilemail.APP_SERVERRECONNECT");
			intent.setPackage(app.settings.AppSettings.packageName);
			this.sendBroadcast(intent);
			Toast.makeText(this, R.string.toast_noconnection_addAccount, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		else if (accountCount >= app.settings.AppSettings.accountId)
		{
			Toast.makeText(this, R.string.label_accadder_maxaccounts, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		setContentView(R.layout.account_adder);

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		CompoundHeaderView headerView = (CompoundHeaderView)findViewById(R.id.headerView);

		bubbleLine = (SpeechbubbledLine)findViewById(R.id.account_adder_speechbubbledline);
		final ListView providerList = (ListView)findViewById(R.id.account_adder_providerlist);

		headerView.setHeaderLabel(R.string.header_addaccount);
		headerView.setActivityCallback(this);

		// Needs bubbleLine, which is assigned just above.
		showBubble();
		
		adapter = new ProviderAdapter();
		
		// The footer is added as not selectable, so it takes no clicks, and it carries no tag.
		if (getResources().getBoolean(R.bool.show_accountadder_list_separatorbottom))
		{
			final View DUMMY = inflater.inflate(R.layout.list_placeholder_line, null);
			providerList.addFooterView(DUMMY, null, false);	
		}
		providerList.setAdapter(adapter);
		providerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> listView, View row, int position, long id)
			{
				// Rows carry their adapter position as their tag (set in getView); a view without
				// a tag is ignored.
				final Object data = row.getTag();
				if (data != null)
				{
					// get provider at listposition
					int providerPosition = (Integer)row.getTag();
					// Bounds check because providers may have been replaced by a shorter list
					// after the row was drawn.
					if (providers.size() > providerPosition)
					{
						ProviderInfo info = providers.elementAt(providerPosition);
						if (info != null)
						{

							// Entries with serverType 8 or 9, or custom ones, go to
							// AccountWizardThirdParty, which reads the same tpPosition index; the
							// rest go to AccountWizard. Both routes use request code 1001.
							if (info.serverType == 8 || info.serverType == 9 || info.custom)
							{
								// these providers are added through the third party wizard
								Intent intent = new Intent(AccountAdder.this, AccountWizardThirdParty.class);
								intent.putExtra("tpPosition", providerPosition);
								startActivityForResult(intent, 1001);
							}
							else
							{
								// open the account wizard
								openWizard(providerPosition, true);
							}
						}
					}
				}
			}
		});
		providerList.startAnimation(AnimationUtils.loadAnimation(this, R.anim.listfadein));
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1001)
		{
			if (resultCode == RESULT_OK)
			{
				// The account query runs through BackgroundCallbackTask; only when it returns one
				// or more accounts is this screen finished on the UI thread and the main screen
				// opened. With none, this screen stays open.
				new BackgroundCallbackTask(new Runnable()
				{
					@Override
					public void run()
					{
						@SuppressWarnings("unchecked")
						Vector<ImageData> accounts = MailApp.getMailController().getAccounts(false);
						if (accounts != null && accounts.size() > 0)
						{
							AccountAdder.this.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									finish();
									BusinessLogic.openMainScreen(AccountAdder.this, null);
								}
							});
						}
					}
				}, null);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Reapplies the bubble settings from resources, which may differ for the new
		// configuration.
		showBubble();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.account_adder_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);

		if (item.getItemId() == R.id.menu_account_adder_info)
		{
			// Kept in a field so that onPause can dismiss it.
			infoDialog = new StyledOkDialog(AccountAdder.this, BusinessLogic.getVersionInfo(), null, false);
		}
		else if (item.getItemId() == R.id.menu_account_adder_help)
		{
			startActivity(new Intent(this, Help.class));
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// e.g. if onResume never ran; the exception is logged and ignored.
		try
		{
			unregisterReceiver(providerReceiver);
		}
		catch (Exception e)
		{
			Logger.warn("unregisterReceiver " + e);
		}

		if (infoDialog != null && infoDialog.isShowing())
		{
			infoDialog.dismiss();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// One receiver is registered with two filters; onReceive checks the action itself.
		registerReceiver(providerReceiver, new IntentFilter("at.meldalin.mobilemail.APP_TPLOGOSLOADED"));
		registerReceiver(providerReceiver, new IntentFilter("at.meldalin.mobilemail.APP_TPLOADED"));
		
		BusinessLogic.showDevicesStolenDialog(this);
		BusinessLogic.showUnknownUserDialog(this);
		BusinessLogic.showInfoDialogs(this);
		BusinessLogic.showRoamingDialog(this);
		BusinessLogic.showUpdateDialog(this);
	}

	private void showBubble()
	{
		// Sizes come from integer resources and colors from color resources. They are read again
		// on each call, so a configuration change picks up new values.
		int viewHeight = getResources().getInteger(R.integer.accountadder_toplabel_speechbubbledline_viewheight);
		int bubbleWidth = getResources().getInteger(R.integer.accountadder_toplabel_speechbubbledline_bubblewidth);
		int lineHeight = getResources().getInteger(R.integer.accountadder_toplabel_speechbubbledline_lineheight);
		int lineColor = getResources().getColor(R.color.accountadder_toplabel_speechbubbledline_stroke);
		int fillColor = getResources().getColor(R.color.accountadder_toplabel_speechbubbledline_fill);
		bubbleLine.configure(viewHeight, bubbleWidth, lineHeight, lineColor, fillColor, true);
		bubbleLine.setVisibility(View.VISIBLE);
	}

	/**
	 * Every caller passes true, so the wizard is always started for a result.
	 */
	private void openWizard(int providerIndex, boolean getAccountList)
	{
		startWizard(providerIndex, getAccountList);
	}

	private void startWizard(int providerIndex, boolean getAccountList)
	{
		Intent intent = new Intent(this, AccountWizard.class);
		intent.putExtra("tpPosition", providerIndex);

		// With true, the result comes back in onActivityResult under 1001; with false, the wizard
		// replaces this screen.
		if (getAccountList)
		{
			startActivityForResult(intent, 1001);
		}
		else
		{
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Reads the outer providers field on every call, so assigning a new vector and calling
	 * notifyDataSetChanged is enough to refresh.
	 */
	private class ProviderAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		ProviderAdapter()
		{
			inflater = AccountAdder.this.getLayoutInflater();
		}

		@Override
		public int getCount()
		{
			// A null providers vector gives an empty list.
			return (providers == null) ? 0 : providers.size();
		}

		@Override
		public Object getItem(int position)
		{
			return providers.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position,
				View convertView,
				ViewGroup parent)
		{
			View row = convertView;
			// Reuses convertView when the list supplies one; name and icon are both set on every
			// call, so a recycled row shows no stale data.
			if (row == null)
			{
				row = inflater.inflate(R.layout.account_adder_row, parent, false);
			}

			ImageView providerIcon = (ImageView)row.findViewById(R.id.account_adder_row_providericon);
			TextView providerName = (TextView)row.findViewById(R.id.account_adder_row_providername);

			providerName.setText(providers.elementAt(position).name);
			Bitmap bmpIcon = providers.elementAt(position).loadIcon();
			// Falls back to the generic mail icon when loadIcon returns null.
			if (bmpIcon == null)
			{
				providerIcon.setImageResource(R.drawable.list_ic_account_mail);
			}
			else
			{
				providerIcon.setImageBitmap(bmpIcon);
			}

			// The click listener reads this tag to find the provider.
			row.setTag(position);
			return row;
		}
	}
}
