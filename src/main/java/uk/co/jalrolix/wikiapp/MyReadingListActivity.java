/*
 * Lists saved articles read from the Wikipedia_cp provider, filtered by the app column equal to
 * the "wikiornews" extra and newest download first. OfflineCursorAdapter binds each row with a
 * scaled thumbnail and either its download date or its URL. A tap hands an offline-load result
 * intent back to the caller and finishes. The context menu opens the page online, deletes it after
 * confirmation, or shares it. The "downloading" preference decides whether a progress dialog
 * shows, and a listener on that preference dismisses the dialog.
 */
package uk.co.jalrolix.wikiapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyReadingListActivity extends ListActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener,DialogInterface.OnCancelListener
		{
	/**
	 * The three constants name the action and extra keys that viewOffline puts on the result
	 * intent.
	 */
	public static final String LOCAL_FILE = "local_file";
	public static final String LOAD_ONLINE = "load_online";
	public static final String LOAD_OFFLINE = "uk.co.jalrolix.wikiapp.load_offline";

	/**
	 * Code throughout reads columns by these positions, for example getString(1) for the title and
	 * getInt(7) for the list type. Inserting a column shifts every index after it.
	 */
	private static final String[] PROJECTION = new String[] {
			"_id", // 0
			"title", // 1
			"download_time", // 2
			"modified", // 3
			"locator", // 4
			"thumbnail", // 5
			"online_url",//6
			"list_type",//7
	};

	private OfflineCursorAdapter adapter;
	/**
	 * download_time is passed to new Date, so it is read as milliseconds since the epoch.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private Cursor mcursor;
	private Button close;
	public ProgressDialog pd;  
	
	private String downloading=null;
	
	/**
	 * When the extra is absent this stays null. String.valueOf then yields the text "null" as the
	 * query argument, and the later wikiornews.equals calls throw NullPointerException.
	 */
	public String wikiornews=null;
	private boolean logs=true;
	private String TAG="myReadingList";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_main);
		close=(Button) findViewById(R.id.closebutt);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		Intent intent = getIntent();
		// The query below reads getIntent().getData(), so without this default it would have no
		// provider URI.
		if (intent.getData() == null) {
			intent.setData(Wikipedia_cp.WikipediaColumns.CONTENT_URI);
		}
		
		 Bundle extras = getIntent().getExtras();
		 if (extras != null) {
			 	wikiornews=extras.getString("wikiornews");
		 }
		getListView().setOnCreateContextMenuListener(this);
		// Get a cursor that can be used to read the rows from offline table.
		String defaultOrder="download_time desc";
    	String c="app = ?";
		mcursor = managedQuery(getIntent().getData(), PROJECTION,c , new String[] { String.valueOf(wikiornews) },defaultOrder
						);
		startManagingCursor(mcursor);
		
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		mPrefs.registerOnSharedPreferenceChangeListener(this);
		// checkdownload returns "" if the preference was never written. That is neither "no" nor
		// "yes", so neither the empty-list dialog nor the progress dialog appears.
		String down=checkdownload();
		// The empty-list dialog appears only when no download is reported running. Both OK and
		// cancel close the activity.
		if(mcursor.getCount() == 0 && down.equals("no")){
			String title;
			String message;
			title = "Wiki Encyclopedia";
			message = "No Article saved yet! Go to menu > save article";

			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(title);
			ad.setMessage(message);
			ad.setNegativeButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					});
			ad.setCancelable(true);
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			ad.show();
		}
		if(down.equals("yes")){
			// Cancelling this dialog calls onCancel, which finishes the activity.
			// onSharedPreferenceChanged dismisses it once "downloading" becomes "no".
			pd=ProgressDialog.show(MyReadingListActivity.this, getText(R.string.download_title),getText(R.string.download_desc));
			pd.setCancelable(true);
			pd.setOnCancelListener(MyReadingListActivity.this);
		}
		
		adapter = new OfflineCursorAdapter(this,mcursor);
		setListAdapter(adapter);
		
	}

	
	protected void onResume() {
		super.onResume();
		 // set the list title
		setListTitle();
	}
	/**
	 * Appends the row count to the label: 3 saved rows give "label (3)", and 0 rows give the bare
	 * label. onResume and the delete handler call it, so the count follows the current cursor.
	 */
	public void setListTitle(){
		int count=0;
        if(mcursor!=null){
        	count=mcursor.getCount();
        }
        String title=getText(R.string.read_list_label).toString();
        if (count!=0){
        	title=getText(R.string.read_list_label).toString()+" ("+count+")";
        }
        TextView myText=(TextView)findViewById(R.id.texttitle);
        myText.setText(title);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(
				R.menu.offline_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_revert:
			finish();
			break;
		case R.id.menu_sort_aname:
			sortList("title asc",item);
			break;
		case R.id.menu_sort_dname:
			sortList("title desc",item);
			break;
		case R.id.menu_sort_adate:
			sortList("download_time asc",item);
			break;
		case R.id.menu_sort_ddate:
			sortList("download_time desc",item);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e("Offline", "bad menuInfo", e);
			return;
		}
		Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
		if (cursor == null) {
			Log.i("Tagemi", "problem contextmenu");
			// For some reason the requested item isn't available, do nothing
			return;
		}
		// Setup the menu header
		getMenuInflater().inflate(
				R.menu.offline_context_menu, menu);
		menu.setHeaderTitle(cursor.getString(1));
		int type=cursor.getInt(7);
		// Rows of list type 2 hide the separate online-open item, because their plain open already
		// loads the online URL.
		if(type==2){
			menu.findItem(R.id.context_online_open).setVisible(false);
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.i("Offline", "bad menuInfo", e);
			return false;
		}

		Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
		String title = cursor.getString(1);
		// info.id is the row's _id, which CursorAdapter reports as the item id. The delete
		// therefore targets that single provider row.
		final Uri noteUri = ContentUris.withAppendedId(
				Wikipedia_cp.WikipediaColumns.CONTENT_URI, info.id);
		int type=cursor.getInt(7);
		switch (item.getItemId()) {
		case R.id.context_open:
			// Type 2 rows open online. Every other type goes through viewOffline, which only sets
			// the result and does not finish.
			if(type==2){
				loadOnlineUrl(info.position);
			}else{
				open(info.position);
			}
			
			break;
		case R.id.context_online_open:
			loadOnlineUrl(info.position);
			break;
		case R.id.context_delete:
			// Confirm before deleting
			deleteConfirm(title, noteUri);
			break;
		case R.id.context_share:
			share(info.position);
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	private void deleteConfirm(String title, final Uri noteUri) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setMessage(R.string.delete_confirm)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getContentResolver().delete(noteUri, null,
										null);
								// requery reloads the current cursor so the deleted row leaves the
								// list, and setListTitle recounts it.
								mcursor.requery();
								setListTitle();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void open(int position) {
		viewOffline(position);
	}

	private void share(int position) {
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		String title = cursor.getString(1);
		String url = cursor.getString(6);
		
		share.putExtra(Intent.EXTRA_TITLE, title);
		StringBuffer sb = new StringBuffer();
		// For title "Paris", the shared text is "Paris", a newline, then "link:" followed by the
		// stored online_url.
		sb.append(title).append("\nlink:").append(url);
		share.putExtra(Intent.EXTRA_TEXT, sb.toString());
		startActivity(Intent.createChooser(share,
				getText(R.string.context_share)));
	}

	/**
	 * Runs the same app filter with a new order. changeCursor swaps the new cursor into the
	 * adapter and closes the old one, so the activity stops managing the old one (managedQuery and
	 * startManagingCursor each added it) and mcursor, requeried after a delete and counted in the
	 * title, moves to the new one.
	 */
	private void sortList(String condition,MenuItem item) {
		String c="app = ?";
		Cursor acursor = managedQuery(
				Wikipedia_cp.WikipediaColumns.CONTENT_URI, PROJECTION,c, new String[] { String.valueOf(wikiornews) },
				condition);
		startManagingCursor(acursor);
		stopManagingCursor(mcursor);
		stopManagingCursor(mcursor);
		mcursor = acursor;
		adapter.changeCursor(acursor);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		int type=((Cursor) getListAdapter().getItem(position)).getInt(7);
		Log.i("Tagemi",Integer.toString(type));
		if (type==2){
			open(position);
			// Finishing is what delivers the result set by viewOffline to the calling activity.
			finish();
		}else{
			open(position);
			finish();
		}
	}
	
	/**
	 * For "wiki", sets RESULT_OK with an intent carrying the LOAD_OFFLINE action, the row's url
	 * and locator, and LOCAL_FILE true. For any other value it sets nothing and the caller gets
	 * the default result.
	 */
	public void viewOffline(int position){
		if(logs) Log.d(TAG, "view reading list");
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		String url = cursor.getString(6);
		String locator = cursor.getString(4);
		Intent intentwiki = new Intent();
		if (wikiornews.equals("wiki")){
			if(logs) Log.d(TAG, "wiki send broadcast");
			intentwiki.putExtra("url", url);
			
			intentwiki.setAction(LOAD_OFFLINE);
			intentwiki.putExtra(LOCAL_FILE, true);
			intentwiki.putExtra("locator", locator);
			setResult(RESULT_OK, intentwiki);
			
		}	
	}
	private void loadOnlineUrl(int position){
		String url = ((Cursor) getListAdapter().getItem(position)).getString(6);
        // Starts the drawer activity on the page's address (ACTION_VIEW, as TotalAppDrawer reads
        // it), and only for "wiki".
        if (wikiornews.equals("wiki")){
        	Intent intent = new Intent(this, TotalAppDrawer.class);
        	intent.putExtra("url", url);
        	intent.setAction(Intent.ACTION_VIEW);
        	intent.setData(Uri.parse(url));
			startActivity(intent);	
		}
        
	}
	private class OfflineCursorAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;

		public OfflineCursorAdapter(Context context, Cursor c) {
			super(context, c);
			mInflater = LayoutInflater.from(context);
		}

		public void bindView(View v, Context arg1, Cursor c) {
			// to minimize the calls to findViewById(), cache all that in the
			// ViewHolder class
			ViewHolder holder;
			// The holder is created once per row view and stored as its tag. Recycled views reuse
			// it instead of calling findViewById again.
			if (v.getTag() == null) {
				holder = new ViewHolder();
				holder.imageViewHolder = (ImageView) v
						.findViewById(R.id.item_icon);
				holder.textViewHolder = (TextView) v.findViewById(R.id.title);
				holder.downloadTimeViewHolder = (TextView) v
						.findViewById(R.id.download_time);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			long downloaddownloadTimeTime = c.getLong(2);
			String title = c.getString(1);

			// Thumbnails are stored in the database as byte arrays and decoded back to a Bitmap here
			byte[] data=c.getBlob(5);
			Bitmap thumbnail=null;
			BitmapFactory.Options options=  new BitmapFactory.Options();
			options.inSampleSize = 2; 
			thumbnail=BitmapFactory.decodeByteArray(data, 0, data.length);
			// Scaled to exactly 45 by 45 pixels whatever the source aspect ratio.
			holder.imageViewHolder.setImageBitmap(zoomImage(thumbnail, 45, 45));
			holder.imageViewHolder.setAdjustViewBounds(true);
			holder.imageViewHolder.setBackgroundResource(R.drawable.quickcontact_photo_frame);
			
			holder.textViewHolder.setText(title);
			String bottomLine = String.format(
					"Downloaded on: %s",
					format.format(new Date(downloaddownloadTimeTime)));
			int type=c.getInt(7);
			String url=c.getString(6);
			// Type 1 rows show the formatted download time. Every other type shows the stored URL
			// instead.
			if(type==1){
				holder.downloadTimeViewHolder.setText(bottomLine);
			}else{
				holder.downloadTimeViewHolder.setText(url);
			}
			
		}
		/**
		 * Scales each axis independently to the requested size. A 90x60 bitmap gets factors 0.5
		 * and 0.75, giving 45x45.
		 */
		public Bitmap zoomImage(Bitmap bgimage, int newWidth,
				int newHeight) {  
				// get the width and height of the image
				int width = bgimage.getWidth();
				int height = bgimage.getHeight();
				// create the matrix for the manipulation
				Matrix matrix = new Matrix();  
				// measure the scale
				float scaleWidth = ((float) newWidth) / width;  
				float scaleHeight = ((float) newHeight) / height;
				// scale the width and height of the image
				matrix.postScale(scaleWidth, scaleHeight);
				BitmapFactory.Options options=  new BitmapFactory.Options();
				options.inSampleSize = 2; 
				// create the new image with matrix new
				Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, width, height, matrix, true);
			    return bitmap;
			    }

		public View newView(Context ctx, Cursor cursor, ViewGroup group) {
			return mInflater.inflate(R.layout.offline_list_item, group, false); // row layout with the icon, title and date
		}

		public final class ViewHolder {
			public ImageView imageViewHolder;
			public TextView textViewHolder;
			public TextView downloadTimeViewHolder;
		}
	}
	/**
	 * Also caches the value in downloading. The default "" is returned when the key was never set.
	 */
	private String checkdownload(){
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		downloading=mPrefs.getString("downloading", "");
		return downloading;
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Reacts only to the "downloading" key turning "no". The list itself is not re-queried
		// here.
		if (key.equals("downloading") && checkdownload().equals("no")){
			if(pd != null && pd.isShowing()){
				pd.dismiss();
			}
					
			
		}
		
	}
	
	/**
	 * Registered as the progress dialog's cancel listener, so backing out of a running download
	 * closes the reading list.
	 */
	public void onCancel(DialogInterface arg0) {
		finish();
	}
	
}
