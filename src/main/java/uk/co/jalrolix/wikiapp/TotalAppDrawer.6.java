package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Locale;
import uk.co.jalrolix.wikiapp.offline.PreferenceHandler;
import uk.co.jalrolix.wikiapp.offline.PurchaseActivity_simple2;
import uk.co.jalrolix.wikiapp.offline.RecoverDb;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class TotalAppDrawer extends FragmentActivity implements WelcomeActivity.OnInteractionNeeded, SearchSuggestionFragment.OnSuggestionClickedListener, ProvaWebview.OnInteractionNeeded, SharedPreferences.OnSharedPreferenceChangeListener, LeftDrawerFragment.OnInteractionNeeded {

	
	private String TAG = "TotalAppDrawer";
	/**
	 * Request code that startActivityForResult uses for RecoverDb.
	 */
	public static int RECOVER = 687;
	/**
	 * Request codes for the purchase and tell-a-friend activities; they are unboxed when passed to
	 * startActivityForResult.
	 */
	private static final Integer RETURNPURCHASE = 44, TELLAFRIEND = 77;
	private WelcomeActivity welcome = null;
	/**
	 * Compared with the drawer_welcome string to tell whether the welcome screen is showing.
	 */
	private String onDisplayName = "";

	/**
	 * The wiki waiting for download, which the continue button of dialog 5 sends and then clears.
	 */
	private WikiObject _dWiki;
	private WikiInternalDbHandler wdbh;

	private boolean logs = true;
	Boolean StopInteractionTellafriend = false;
	/**
	 * Extension used in the names of the stored wiki files.
	 */
	String dbType = "wiki";

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
		case 0:
			dialog = new Dialog(this,R.style.FullHeightDialog);
			dialog.setContentView(R.layout.welcome_nogold);
			dialog.setOwnerActivity(this);
			dialog.setCancelable(true);

			Button purchase = (Button) dialog.findViewById(R.id.purchasebutt);
			Button skip = (Button) dialog.findViewById(R.id.skip);

			//it performs the purchase.
			purchase.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//if the user is offline, this action is disabled
					ConnectivityManager conMgr = (ConnectivityManager)  getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
					// Only a missing active network counts as offline; any network that is present
					// lets the purchase go ahead.
					if (activeNetwork == null) {
						Context context = getApplicationContext();
						CharSequence text = "This action requires an internet connection!";
						int duration = Toast.LENGTH_LONG;

						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
					} else {

						//this is the system to perform the purchase
						// according to the Android version
						if (android.os.Build.VERSION.SDK_INT < 9) {
							Intent purchase = new Intent(getApplicationContext(), PurchaseActivity.class);
							startActivity(purchase);
						} else {
							Intent purchase = new Intent(getApplicationContext(), PurchaseActivity_simple2.class);
							startActivityForResult(purchase, RETURNPURCHASE);
						}
					}
				}
			});

			//if the user doesn't want to buy, it dismisses the dialog
			skip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
		case 2:
			dialog = new Dialog(this,R.style.FullHeightDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.offline_db_listview, null, false);
			dialog.setContentView(v);
			dialog.setOwnerActivity(this);
			dialog.setCancelable(true);
			ListView list = (ListView) dialog.findViewById(R.id.dblist);

			// Opens the handler here when it is not yet set, so the list works even when nothing
			// opened it earlier; it then stays in the field for later calls.
			if (wdbh == null) {
				wdbh = new WikiInternalDbHandler(getApplicationContext());
				wdbh.open();
			}

			final Cursor dialogCursor = wdbh.fetchAllWikiInInternalDB();
			// On an empty cursor no adapter is set and the cursor is not managed, so the list
			// stays empty and its click listeners never fire.
			if (dialogCursor.moveToFirst()) {
				// Ties the cursor to the activity lifecycle, which deactivates and requeries it as
				// the activity stops and restarts.
				startManagingCursor(dialogCursor);

				String[] from = new String[] { "lang", "size", "status", "version" };
				int[] to = new int[] { R.id.offline_row_lang, R.id.offline_row_size, R.id.offline_row_status, R.id.offline_row_version };
				SimpleCursorAdapter dialogAdapter = new SimpleCursorAdapter(getApplicationContext(), R.layout.offline_list_row, dialogCursor, from, to);

				// The binder handles every column and always returns true, so the default binding
				// never runs; each call reads all four columns of the current row even though it
				// sets only one view.
				dialogAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
					@Override
					public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
						String lang = aCursor.getString(aCursor.getColumnIndexOrThrow("lang"));
						Integer size = aCursor.getInt(aCursor.getColumnIndexOrThrow("size"));
						String status = aCursor.getString(aCursor.getColumnIndexOrThrow("status"));
						Integer version = aCursor.getInt(aCursor.getColumnIndexOrThrow("version"));
						if (aColumnIndex == aCursor.getColumnIndexOrThrow("lang")) {
							TextView langtext = (TextView) aView;
							langtext.setText(code2language(lang));
						}
						if (aColumnIndex == aCursor.getColumnIndexOrThrow("size")) {
							TextView langtext = (TextView) aView;
							String msg ="";
							// Only the sizes 200, 500, 1000, 2000 and 4000 get a label; any other
							// size shows empty text.
							if(size == 200)
								msg= getResources().getString(R.string.offline_mini);
							if(size == 500)
								msg= getResources().getString(R.string.offline_basic);
							if(size == 1000)
								msg= getResources().getString(R.string.offline_advanced);
							if(size == 2000)
								msg= getResources().getString(R.string.offline_expert);
							if(size == 4000)
								msg= getResources().getString(R.string.offline_einstein);
							langtext.setText(msg);
						}
						if (aColumnIndex == aCursor.getColumnIndexOrThrow("status")) {
							TextView langtext = (TextView) aView;
							String text = "";
							// DB_OK and OPEN_DB both show as OK, and any status not listed here is
							// shown as corrupt.
							if (status.equals(WikiInternalDbHandler.DB_OK))
								text = "OK";
							else if (status.equals(WikiInternalDbHandler.OPEN_DB))
								text = "OK";
							else if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING))
								text = "Downloading!";
							else if(status.equals(WikiInternalDbHandler.DB_CORRUPT))
								text = "Wiki corrupt!";
							else if (status.equals(WikiInternalDbHandler.DB_DOWNLOAD_FAILED))
								text = "Download Failed";
							else
								text = "Wiki corrupt!";
							langtext.setText(text);
						}
						return true;
					}
				});
				list.setAdapter(dialogAdapter);
			}

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
					Toast.makeText(getApplicationContext(), "Checking status of your Wiki...", Toast.LENGTH_LONG).show();

					// The list position is used directly as the cursor row, since the adapter is
					// backed by this same cursor.
					if(dialogCursor.moveToPosition(position)) {
						String lang = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("lang"));
						Integer size = dialogCursor.getInt(dialogCursor.getColumnIndexOrThrow("size"));
						String status = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("status"));
						if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING)) {
							checkStatusOfDbInDownload(lang, size);
						} else if (status.equals(WikiInternalDbHandler.DB_DOWNLOAD_FAILED)) {
							// Called directly rather than through showDialog, so dialog 5 is built
							// fresh each time instead of taken from the managed cache.
							onCreateDialog(5).show();
						} else if(status.equals(WikiInternalDbHandler.DB_OK) || status.equals(WikiInternalDbHandler.OPEN_DB)) {
							connectToOfflineWikiStartSearch(lang, size);
						}
					}
					// The dialog closes on every click, including rows whose status matches none
					// of the branches above.
					dialog.dismiss();
				}
			});

			// longClickListener for the dialog: a corrupt Wiki is reconnected and marked as OK
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long itemId) {
					if(logs)
						Log.d(TAG, "Dialog longClick");
					if(dialogCursor.moveToPosition(position)) {
						String lang = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("lang"));
						Integer size = dialogCursor.getInt(dialogCursor.getColumnIndexOrThrow("size"));
						String status = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("status"));
						// A long click acts only on corrupt rows; it returns true for every row,
						// so no normal click follows it.
						if (!status.equals(WikiInternalDbHandler.DB_DOWNLOADING)) {
							if (status.equals(WikiInternalDbHandler.DB_CORRUPT)) {
								try {
									// The file name is built as size_lang.dbType, e.g. size 500,
									// lang "en" and dbType "wiki" give "500_en.wiki"; Locale.US
									// keeps the digits ASCII whatever the device locale.
									String dbFile = String.format(Locale.US, "%d_%s.%s", size, lang, dbType);
									connectToDB(dbFile);
									Cursor c = wdbh.fetchWikiDbByLangAndSize(lang, size);
									int rowid = c.getInt(c.getColumnIndexOrThrow("_id"));
									wdbh.updateWikiDbNoVersion(rowid, lang, size, -1, PreferenceHandler.DB_OK);
									dialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
									dialog.dismiss();
								}
							}
						}
					}
					return true;
				}
			});

			//close the dialog
			Button btn = (Button) v.findViewById(R.id.offlinelist_close);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
		case 3:
			dialog = new Dialog(this,R.style.FullHeightDialog);
			dialog.setContentView(R.layout.rate);
			dialog.setOwnerActivity(this);
			dialog.setCancelable(true);

			final String subjecttext = getString(R.string.share_subject);
			final String sharetext = getString(R.string.share_text);

			final Button rate = (Button) dialog.findViewById(R.id.rate);
			final Button norate = (Button) dialog.findViewById(R.id.norate);
			final Button share = (Button) dialog.findViewById(R.id.share);
			final Button skip1 = (Button) dialog.findViewById(R.id.skip_rate);
			final Button notshowagain = (Button) dialog.findViewById(R.id.cancel_rate);

			notshowagain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setDontShowAgainRate(true);
					dialog.dismiss();
				}
			});

			rate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Without an app that handles market links the exception is caught and the
						// dialog stays open.
						intent.setData(Uri.parse("market://details?id=uk.co.jalrolix.wikiapp"));
						startActivity(intent);
						dialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			norate.setOnClickListener(new View.OnClickListener() {

				// These strings are read once, when the listener is created, not on each click.
				String email = getResources().getString(R.string.rate_email_canimprove);
				String subj = getResources().getString(R.string.rate_subj_canimprove);
				String messagemail = getResources().getString(R.string.rate_msg_canimprove);

				@Override
				public void onClick(View v) {
					Intent send = new Intent(android.content.Intent.ACTION_SENDTO);
					// Each part is encoded so spaces and ampersands in the address, subject or
					// body cannot break the mailto query.
					String uriText = "mailto:" + Uri.encode(email) +"?subject=" + Uri.encode(subj) + "&body=" + Uri.encode(messagemail);
					Uri uri = Uri.parse(uriText);
					send.setData(uri);
					startActivity(Intent.createChooser(send, "Send mail..."));
				}
			});

			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, subjecttext);
						intent.putExtra(Intent.EXTRA_TEXT, sharetext + "\n\n" + "http://market.android.com/details?id=uk.co.jalrolix.wikiapp&feature=search_result");

						Intent chooser = Intent.createChooser(intent, "Tell a friend about Wiki Encyclopedia");
						startActivity(chooser);
						dialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			skip1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
		case 4:
			dialog = new Dialog(this,R.style.FullHeightDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.total_download_options_dialog);
			dialog.setOwnerActivity(this);
			dialog.setCancelable(true);

			//TextViews in the Dialog
			TextView pos0 = (TextView) dialog.findViewById(R.id.dialog_positive_button_line0);
			pos0.setText(R.string.total_purchase);
			TextView pos1 = (TextView) dialog.findViewById(R.id.dialog_positive_button_line1);
			pos1.setText(getResources().getString(R.string.total_purchase_extra));
			//TextViews in the Dialog end

			//the ClickListener of each layout
			View.OnClickListener posClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchPurchaseActivity();
					dialog.dismiss();
				}
			};
			LinearLayout pos = (LinearLayout) dialog.findViewById(R.id.dialog_positive_button);
			pos.setOnClickListener(posClick );

			TextView neg0 = (TextView) dialog.findViewById(R.id.dialog_negative_button_line0);
			neg0.setText(R.string.tell_a_friend_title);
			TextView neg1 = (TextView) dialog.findViewById(R.id.dialog_negative_button_line1);
			neg1.setText(getResources().getString(R.string.tell_a_friend_explain));
			/** ClickListener of the negative button layout, which contains the title&explain*/
			View.OnClickListener negClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// setInteractionWithApp(1) runs at most once per activity instance, because
					// the flag lives in a field and is not saved.
					if (!StopInteractionTellafriend) {
						setInteractionWithApp(1);
						StopInteractionTellafriend = true;
					}
					Intent tella = new Intent(getApplicationContext(), TellAFriendActivity.class);
					startActivityForResult(tella, TELLAFRIEND);
					dialog.dismiss();
				}
			};
			LinearLayout neg = (LinearLayout) dialog.findViewById(R.id.dialog_negative_button);
			neg.setOnClickListener(negClick);

			TextView neu0 = (TextView) dialog.findViewById(R.id.dialog_neutral_button_line0);
			neu0.setText(R.string.total_recover_purchase);
			TextView neu1 = (TextView) dialog.findViewById(R.id.dialog_neutral_button_line1);
			neu1.setText(getResources().getString(R.string.total_recover_purchase_extra));
			/** ClickListener of the neutral button layout */
			View.OnClickListener neuClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//open RecoverDb activity
					Intent i = new Intent(getApplicationContext(),RecoverDb.class);
					startActivityForResult(i, RECOVER);
					dialog.dismiss();
				}
			};
			LinearLayout neu = (LinearLayout) dialog.findViewById(R.id.dialog_neutral_button);
			neu.setOnClickListener(neuClick );


			break;
			case 5:
				final SharedPreferences preferences = getDefaultSharedPreferences();
				final SharedPreferences.Editor editor = preferences.edit();
				boolean d3G = preferences.getBoolean("download3G", false);

				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setMessage(getResources().getString(R.string.offline_main_popupPleaseWait));
				ab.setTitle(getResources().getString(R.string.offline_main_popupPleaseWait_title));

				// Background part
				LinearLayout outerLayout= new LinearLayout(this);
				outerLayout.setOrientation(LinearLayout.VERTICAL);
				outerLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

				TextView textWifi = new TextView(this);
				textWifi.setText(R.string.offline_download_over_wifi);
				textWifi.setTextColor(getResources().getColor(R.color.body_text_2));
				CheckBox checkWifi = new CheckBox(this);
				// Wi-Fi download is always allowed and cannot be switched off; only the 3G choice
				// is stored.
				checkWifi.setEnabled(false);
				checkWifi.setChecked(true);
				// The themed wrapper styles only the row layouts; the checkboxes and texts inside
				// are created with the activity context.
				LinearLayout llW = new LinearLayout(new ContextThemeWrapper(this,android.R.style.Theme_DeviceDefault_Light_Dialog));
				llW.setOrientation(LinearLayout.HORIZONTAL);
				llW.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				llW.addView(checkWifi);
				llW.addView(textWifi);
				outerLayout.addView(llW);

				TextView text3G = new TextView(this);
				text3G.setText(R.string.offline_download_over_3G);
				text3G.setTextColor(getResources().getColor(R.color.body_text_2));
				CheckBox check3G = new CheckBox(this);
				check3G.setEnabled(true);
				check3G.setChecked(d3G);
				check3G.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						// Each toggle is committed at once, so the choice holds even if the dialog
						// is dismissed without pressing continue.
						editor.putBoolean("download3G", isChecked);
						editor.commit();
					}
				});

				LinearLayout ll3G = new LinearLayout(new ContextThemeWrapper(this,android.R.style.Theme_DeviceDefault_Light_Dialog));
				ll3G.setOrientation(LinearLayout.HORIZONTAL);
				ll3G.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				ll3G.addView(check3G);
				ll3G.addView(text3G);
				outerLayout.addView(ll3G);

				ab.setView(outerLayout);
				// end of Background part

				ab.setPositiveButton(R.string.offline_continue_anyway, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// _dWiki is cleared after the broadcast, so confirming again without a new
						// pending wiki shows the error toast instead of queuing a second download.
						dialog.dismiss();
						if (_dWiki != null) {
							Intent i = new Intent();
							// The receiver of this broadcast must listen for exactly this action
							// string and read these four extras.
							i.setAction("uk.co.jalrolix.wikiapp.offline.NEW_DOWNLOAD");
							i.putExtra(PreferenceHandler.LANGUAGE, _dWiki.getLanguage());
							i.putExtra(PreferenceHandler.DB_SIZE, _dWiki.getSize());
							i.putExtra(PreferenceHandler.DB_VERSION, _dWiki.getVersion());
							i.putExtra(PreferenceHandler.DB_NAME, getNameFromSize(_dWiki.getSize()));
							sendBroadcast(i);

							_dWiki = null;
							// The welcome list is refreshed only while the welcome screen is the
							// one on display.
							if (onDisplayName.equals(getResources().getString(R.string.drawer_welcome)) && welcome != null) {
								welcome.fillTheListView(null);
							}
						} else {
							Toast.makeText(getApplicationContext(), "Error 5678", Toast.LENGTH_LONG).show();
						}
					}
				});

				dialog= ab.create();
				break;
		case 6:
			dialog = new Dialog(this,R.style.FullHeightDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Same layout as dialog 0, but with no title and no network check before buying.
			dialog.setContentView(R.layout.welcome_nogold);
			dialog.setOwnerActivity(this);
			dialog.setCancelable(true);

			Button skip2 = (Button) dialog.findViewById(R.id.skip);
			Button gopurchase = (Button) dialog.findViewById(R.id.purchasebutt);

			skip2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			gopurchase.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchPurchaseActivity();
					dialog.dismiss();
				}
			});
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
}
