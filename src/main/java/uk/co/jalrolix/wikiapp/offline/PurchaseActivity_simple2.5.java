package uk.co.jalrolix.wikiapp.offline;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import uk.co.jalrolix.wikiapp.DownloadObserverService;
import uk.co.jalrolix.wikiapp.R;

public class PurchaseActivity_simple2 extends Activity {
	
	private WikiInternalDbHandler internalDb;
	private ArrayList<wikiItem> shoppingList;
	private String updateLang;
	private String updateName;
	private String upgradeFromLang;
	private String upgradeFromName;
	private String upgradeToName;
	Integer test = 0;
	boolean mIsPro = false;
	boolean mIs200 = false;
	boolean mIs201 = false;
	boolean mIs202 = false;
	boolean mIs500 = false;
	boolean mIs501 = false;
	boolean mIs502 = false;
	boolean mIs1000 = false;
	boolean mIs1001 = false;
	boolean mIs1002 = false;
	boolean mIs2000 = false;
	boolean mIs2001 = false;
	boolean mIs4000 = false;
	boolean mIs4001 = false;
	boolean mIs8000 = false;
	boolean mIs8001 = false;
	boolean mIs16000 = false;
	boolean sh200 = false;
	boolean sh201 = false;
	boolean sh500 = false;
	boolean sh501 = false;
	boolean sh502 = false;
	boolean sh1000 = false;
	boolean sh1001 = false;
	boolean sh1002 = false;
	boolean sh2000 = false;
	boolean sh2001 = false;
	boolean sh4000 = false;
	boolean sh4001 = false;
	boolean sh8000 = false;
	boolean sh8001 = false;
	boolean sh16000 = false;
	/**
	 * Credit dialogs show only when this is above 0.
	 */
	public Integer availableCredits = 0;
	private boolean enableBuyButton = true;
	private boolean _isRecovering = false;
	
	private class wikiItem {
		private Integer size;
		private String language; 
		private String numart;
		private Integer version;
		private String dbname;
		
		public wikiItem(Integer size, String language, String numart, Integer version, String dbname) {
			this.size=size;
			this.language=language;
			this.numart=numart;
			this.version=version;
			this.dbname=dbname;
		}
		
		public String getLanguage() {
			return language;
		}
		
		public Integer getSize() {
			return size;
		}
		
		public String getnumArt() {
			return numart;
		}
		
		public Integer getVersion() {
			return version;
		}
		
		public String getDbName() {
			return dbname;
		}
		
		public void setSize(Integer size) {
			this.size=size;
		}
		
		public void setDbName(String string) {
			this.dbname=string;
		}
	}
	
	private enum BUYBUTTON {
		BUYNEW,
		UPDATE,
		UPGRADE
	}
	
	/**
	 * Each call replaces both the label and the click listener, so the last mode set is the one in
	 * force.
	 */
	private void setBuyButtonBehaviour(BUYBUTTON buynew) {
		
		Button buy = (Button) findViewById(R.id.purchase_buy_pro_noads_button);
		
		if(buynew==BUYBUTTON.BUYNEW) {
		
			buy.setText(getResources().getString(R.string.offline_buy_button));
			buy.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					boolean somedownload=false;
					if (shoppingList.size()>0) { somedownload=true; }
					// While the button is disabled, a press only explains credits, and that dialog
					// appears only when credits are above 0.
					if (enableBuyButton) {
						if (somedownload) {
							
							String sku=getSkuFromCredits(shoppingList);
							
							if (sku!=null) {						
								Log.d("PurchaseActivity",sku);
								trackView("buy_pressed "+sku);
								// With test set to 1, the space check and purchase flow are
								// skipped: wikis download and the app unlocks straight away.
								if (test==1) {
									downloadWikis(shoppingList);	
									unlockApp(1);
								}
								else {
									if (isThereEnoughFreeSpaceOnSD()) {
										// The literal string "null" shows the wait popup, unlike a
										// null reference, which is handled below. Several wikis go
										// to onUpgradeButtonPressed directly; a single wiki goes
										// through the larger-DB dialog first.
										if (sku.equals("null")) {
											popupPleaseWait();
										}
										else
										if (shoppingList.size()>1) onUpgradeButtonPressed(sku);
										else popupBuyLargerDBDialog(sku);
									}
									else {
										popupNotEnoughSpaceOnDevice();
									}									
								}
							}
							else {
								popupItemNotAvailable();
								trackView("buy_pressed sku=null");
							}
							
							
						}
						else
						if (!isPackagePro()){
							CheckBox cb = (CheckBox)findViewById(R.id.get_pro_checkbox);
							if (cb.isChecked()) {
								if (test==1) unlockApp(2);
								else {
									boolean unlock=false;
									// Any detectunlock result other than 0 counts as already
									// unlocked.
									if (!(detectunlock()==0)) unlock=true;
									
									if (mIsPro==false) {
										if (unlock==false) {
											onUpgradeButtonPressed("platinum");
										}
										else {
											userAlreadyPro();
										}
									}
									else {
										userAlreadyPro();
									}
									
									trackView("buy_pressed platinum");	
								}						
							}	
						}
					}
					else {
						popupDownloadRightAmount();
					}
					
				}
			});

		}
		else
		if (buynew==BUYBUTTON.UPDATE) {			
			Log.w("PurchaseActivity","Should read update"+getResources().getString(R.string.offline_buy_button_update));
			buy.setText(getResources().getString(R.string.offline_buy_button_update));	
			buy.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {			

					// The language and name fields are read at click time, so they must be set
					// before the button is pressed.
					String sku = getUpdateSku(updateLang, updateName);					
					onUpgradeButtonPressed(sku);
				}
			});			
		}
		else
		if (buynew==BUYBUTTON.UPGRADE) {			
			Log.w("PurchaseActivity","Should read upgrade"+getResources().getString(R.string.offline_buy_button_upgrade));
			buy.setText(getResources().getString(R.string.offline_buy_button_upgrade));	
			buy.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {			

					String sku = getUpgradeSku(upgradeFromLang, upgradeFromName, upgradeToName);					
					onUpgradeButtonPressed(sku);
				}
			});	
		}
		
		
		buy.invalidate();
	}
	
	private void popupYouMustCloseApp() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage(getResources().getString(R.string.offline_youmustclose));
		ab.setTitle(getResources().getString(R.string.offline_warning));
		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The launching intent is handed back with RESULT_OK before closing.
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});
		ab.create().show();        
	}
	
	private void popupDownloadRightAmount() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		
		String msg = getResources().getString(R.string.offline_download_right_amount_credit);
		String avSku = calculateAvailableCredits(availableCredits);
		msg += getPriceFromSku(avSku)+"\n";
		
		//get SKU
		String skuNoCredits=getSkuFromCredits(shoppingList, false);
		
		String priceNoCredits = getPriceFromSku(skuNoCredits);
		
		msg+=getResources().getString(R.string.offline_download_right_amount_actual)+priceNoCredits+"\n";
		
		msg += getResources().getString(R.string.offline_download_right_amount_end);
		
		ab.setMessage(msg);
		ab.setTitle(getResources().getString(R.string.offline_warning));
		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
		});
		// The message is built either way, but it is shown only when there are credits.
		if (availableCredits.compareTo(0)>0) ab.create().show();
	}
	
	private void popupYouHaveCredits() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		String avSku = calculateAvailableCredits(availableCredits);
		// Locale.US is used to format the price.
		String msg = String.format(Locale.US, getResources().getString(R.string.offline_available_credits), getPriceFromSku(avSku));
		ab.setMessage(msg);
		ab.setTitle(getResources().getString(R.string.offline_warning));
		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
		});
		if (availableCredits.compareTo(0)>0) ab.create().show();
	}

	/**
	 * Walks the tiers upward from the given credit amount and returns the first tier name not
	 * held; a tier counts as held only when its mIs flag is true and its sh flag is false.
	 * Example: 500 with mIs500 held and mIs501 not held gives "basic1".
	 */
	private String calculateAvailableCredits(Integer credits) {
		
		String ret=null;
		
		// 250 and 200 both land on the mini tier. Any amount not listed, including 0, returns
		// null.
		if (credits.equals(250) || credits.equals(200)) {
			if (mIs200 && (sh200==false)) {
				if (mIs201 && (sh201==false))
					if (mIs202 && (sh200==false)) 
						ret = calculateAvailableCredits(500);
					else ret="mini2";
					else ret="mini1";
			}
			else ret="mini";					
		}
		else
		if (credits.equals(500)) {
			if (mIs500 && (sh500==false)) {
				if (mIs501 && (sh501==false))
					if (mIs502 && (sh502==false)) 
						ret = calculateAvailableCredits(1000);
					else ret="basic2";
					else ret="basic1";
			}
			else ret="basic";					
		}
		else
		if (credits.equals(1000)) {
			if (mIs1000 && (sh1000==false)) {
				if (mIs1001 && (sh1001==false))
					if (mIs1002 && (sh1002==false)) 
						ret = calculateAvailableCredits(2000);
					else ret="advanced2";
					else ret="advanced1";
			}
			else ret="advanced";					
		}
		else
		if (credits.equals(2000)) {
			if (mIs2000 && (sh2000==false)) {
				// Tiers from 2000 up have only one numbered variant before moving to the next
				// tier.
				if (mIs2001 && (sh2001==false)) 
						ret = calculateAvailableCredits(4000);
					else ret="expert1";				
			}
			else ret="expert";					
		}
		else
		if (credits.equals(4000)) {
			if (mIs4000 && (sh4000==false)) {
				if (mIs4001 && (sh4001==false)) 
						ret = calculateAvailableCredits(8000);
					else ret="einstein1";				
			}
			else ret="einstein";					
		}
		else
		if (credits.equals(8000)) {
			if (mIs8000 && (sh8000==false)) {
				if (mIs8001 && (sh8001==false)) 
						ret = calculateAvailableCredits(16000);
					else ret="xl1";				
			}
			else ret="xl";					
		}
		else
		if (credits.equals(16000)) {
			// When the top tier is held, nothing is left, so the result is null.
			if (mIs16000 && (sh16000==false)) ret=null;			
			else ret="xxl";
		}		
				
		return ret;
	}

	private void popupWeRecoveredLocalDownloadedWikis() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage(getResources().getString(R.string.offline_downloaded_wiki_fixed));
		ab.setTitle(getResources().getString(R.string.offline_purchase_popupPleaseWait_congr));

		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Closes the screen only when reached during recovery.
				if (_isRecovering) finish();
			}
		});
		ab.create().show();
	}	
	
	/**
	 * Only the first matching row is checked; DB_OK or OPEN_DB counts as installed, while any
	 * other status or an SQLException gives false.
	 */
	protected boolean isAlreadyInstalled(Integer size, final String lang) {
		boolean ret = false;
		
		try {
			if (internalDb==null) {
				internalDb = new WikiInternalDbHandler(getApplicationContext());
				// Below API level 11 the handler is opened here before use.
				if (Build.VERSION.SDK_INT <11) internalDb.open();
			}
			
			Cursor c = internalDb.fetchWikiDbByLangAndSize(lang, size);
		
			if (c.moveToFirst()) {
				String status = c.getString(c.getColumnIndexOrThrow("status"));
				if (status.equals(WikiInternalDbHandler.DB_OK)) ret = true;
				else
				if (status.equals(WikiInternalDbHandler.OPEN_DB)) ret = true;
				else
				if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING)) ret = false; //still downloading
			}
			c.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Every row for the language is scanned, and a later row with the matching size overwrites the
	 * result. An unknown status keeps the earlier value.
	 */
	protected boolean isAlreadyInstalled(final String dbname, final String lang) {
		boolean ret = false;
		
		try {
			if (internalDb==null) {
				internalDb = new WikiInternalDbHandler(getApplicationContext());
				if (Build.VERSION.SDK_INT <11) internalDb.open();
			}
			
			Cursor c = internalDb.fetchWikiDbByLang(lang);
			
			
			if (c.moveToFirst()) {
				do {
					Integer dbs = c.getInt(c.getColumnIndexOrThrow("size"));
					if (dbs==dbNameToOldSize(dbname)) {
							String status = c.getString(c.getColumnIndexOrThrow("status"));
							if (status.equals(WikiInternalDbHandler.DB_OK)) ret = true;
							else
							if (status.equals(WikiInternalDbHandler.OPEN_DB)) ret = true;
							else
							if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING)) ret = false; //still downloading
					}
				} while (c.moveToNext());
			}
			c.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * True here means installed with a different version, so an update is due; the same version
	 * gives false.
	 */
	protected boolean isAlreadyInstalled(final wikiItem wiki, final String lang) {
		boolean ret = false;
		
		try {
			if (internalDb==null) {
				internalDb = new WikiInternalDbHandler(getApplicationContext());
				if (Build.VERSION.SDK_INT <11) internalDb.open();
			}
			
			Cursor c = internalDb.fetchWikiDbByLang(lang);
			
			
			if (c.moveToFirst()) {
				do {
					Integer dbs = c.getInt(c.getColumnIndexOrThrow("size"));											
					if (dbs==dbNameToOldSize(wiki.getDbName())) {
						
						String status = c.getString(c.getColumnIndexOrThrow("status"));
						if (status.equals(WikiInternalDbHandler.DB_OK)) ret = true;
						else
						if (status.equals(WikiInternalDbHandler.OPEN_DB)) ret = true;
						else
						if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING)) ret = false; //still downloading
					}					
					if (ret) { //we found a db with proper size and language.
						try {
							int version = c.getInt(c.getColumnIndexOrThrow("version"));
							// If the version column cannot be read, the result is false.
							if (wiki.getVersion().compareTo(version)==0) ret=false; //wiki version is the same as what we have
							else ret=true; //wiki version is different, we need to update it
						} catch (Exception e) {
							e.printStackTrace();
							ret=false;
						}
					}
				} while (c.moveToNext());
			}
			c.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * The language and language_url arrays are parallel and must stay index-aligned. An unknown
	 * name gives null.
	 */
	protected String language2code(String lang) {
		String lang1 = null;
		
		List<String> lancode = Arrays.asList(getResources().getStringArray(R.array.language_url));
		List<String> langstring = Arrays.asList(getResources().getStringArray(R.array.language));
		
		if (langstring.contains(lang)) {
			Integer index=langstring.indexOf(lang);
			lang1=lancode.get(index);					
		}
		
		return lang1;
	}
	
	/**
	 * Reverse lookup over the same parallel arrays; an unknown code gives null.
	 */
	protected String code2language(String code) {
		String lang1 = null;
		
		List<String> lancode = Arrays.asList(getResources().getStringArray(R.array.language_url));
		List<String> langstring = Arrays.asList(getResources().getStringArray(R.array.language));
		
		if (lancode.contains(code)) {
			Integer index=lancode.indexOf(code);
			lang1=langstring.get(index);					
		}
		
		return lang1;
	}		
	
	/**
	 * With the service not running, it is started with the wiki as extras. Otherwise the same
	 * extras go out as a broadcast on this package's NEW_DOWNLOAD action.
	 */
	protected void downloadWikis(Integer size, String language, Integer version, String dbName) {
		
		if (!isMyServiceRunning("DownloadObserverService")) {
			Intent mService = new Intent(this, DownloadObserverService.class);
			mService.putExtra(PreferenceHandler.LANGUAGE, language);	
			mService.putExtra(PreferenceHandler.DB_SIZE, size);
			mService.putExtra(PreferenceHandler.DB_VERSION, version);
			mService.putExtra(PreferenceHandler.DB_NAME, dbName);
			startService(mService);
		}
		else {
			Intent broadcast = new Intent();
			broadcast.putExtra(PreferenceHandler.LANGUAGE, language);	
			broadcast.putExtra(PreferenceHandler.DB_SIZE, size);
			broadcast.putExtra(PreferenceHandler.DB_VERSION, version);
			broadcast.putExtra(PreferenceHandler.DB_NAME, dbName);
			broadcast.setAction(getPackageName() + ".NEW_DOWNLOAD");
			sendBroadcast(broadcast);
		}
		
		Log.d("PurchaseActivity", String.format("Download %d_%s.sqlite", size, language, version));

	}
	
	/**
	 * One request per item, in list order.
	 */
	protected void downloadWikis(ArrayList<wikiItem> sList) {		
		for (int i=0;i<sList.size();i++) {
			downloadWikis(sList.get(i).getSize(), sList.get(i).getLanguage(), sList.get(i).getVersion(), sList.get(i).getDbName());
		}		
	}
	
	/**
	 * Compares the given name exactly with each running service's class name.
	 */
	private boolean isMyServiceRunning(String serviceName) {
		ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {			
			if (serviceName.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives the size of the first purchase row whose name equals the item's db name, or 0 if there
	 * is none or no handler exists yet.
	 */
	private int getMbFromLangType(wikiItem db) {
		String language = db.getLanguage();
		String type = db.getDbName();
		int ret=0;
		
		if (internalDb!=null) {
			Cursor c = internalDb.fetchPurchaseDbByLang(language);
			boolean hasRows = c.moveToFirst();
			while (hasRows) {
				if (c.getString(c.getColumnIndexOrThrow("name")).equals(type)) {
					ret=c.getInt(c.getColumnIndexOrThrow("size"));
					break;
				}			
				hasRows = c.moveToNext();
			}
		}
		
		return ret;
	}

	/**
	 * Returns the value only if it is one of the seven tier names, otherwise null. A null value
	 * throws.
	 */
	protected String getSkuFromCredits(String value) {
		return value.equals("mini")?"mini":
			   value.equals("basic")?"basic":
			   value.equals("advanced")?"advanced":
			   value.equals("expert")?"expert":
			   value.equals("einstein")?"einstein":
			   value.equals("xl")?"xl":
			   value.equals("xxl")?"xxl":
				   null;
	}
	
	/**
	 * Same as the two-argument form with true.
	 */
	protected String getSkuFromCredits(ArrayList<wikiItem> shoppingList) {
		return getSkuFromCredits(shoppingList,true);
	}
}
