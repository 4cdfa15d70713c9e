package uk.co.jalrolix.wikiapp.offline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.jalrolix.tools.AsyncDBQuery;
import uk.co.jalrolix.wikiapp.R;
import uk.co.jalrolix.wikiapp.util.IabHelper;
import uk.co.jalrolix.wikiapp.util.IabResult;
import uk.co.jalrolix.wikiapp.util.Purchase;

public class PurchaseActivity_simple2 extends Activity {

	// General Stuff
	boolean logs = true;
	IabHelper	mHelper;

	String		priceUpM2Ex = null,				// mini			2 expert
				priceUpB2Ex = null,				// basic		2 expert 
				priceUpA2Ex = null,				// advanced 	2 expert	
				priceUpM2Ei = null,				// mini			2 einstein
				priceUpB2Ei = null,				// basic		2 einstein 
				priceUpA2Ei = null,				// advanced 	2 einstein
				priceUpEx2Ei = null;			// expert 		2 einstein
	
	private static String SKU_UPGRADE_MINI_TO_EXPERT 	= "upgrade_mini_to_expert";
	private static String SKU_UPGRADE_MINI_TO_EINSTEIN  = "upgrade_mini_to_einstein";
	private static String SKU_UPGRADE_BASIC_TO_EXPERT 	= "upgrade_basic_to_expert";
	private static String SKU_UPGRADE_BASIC_TO_EINSTEIN = "upgrade_basic_to_einstein";
	private static String SKU_UPGRADE_ADVANCED_TO_EXPERT= "upgrade_advanced_to_expert";
	private static String SKU_UPGRADE_ADVANCED_TO_EINSTEIN = "upgrade_advanced_to_einstein";
	private static String SKU_UPGRADE_EXPERT_TO_EINSTEIN= "upgrade_expert_to_einstein";
	
	private WikiInternalDbHandler	internalDb;
	private String 							updateLang;
	private String 							updateName;
	private String							upgradeFromLang;
	private String							upgradeFromName;
	private String							upgradeToName;
		
	public ProgressDialog					waitdialog;
	
	protected void calculateAndShowUpgradePrice() {
		if (upgradeFromLang != null && 
			upgradeFromName != null && 
			upgradeToName   != null) {
			// compute sku
        	String sku = getUpgradeSku(upgradeFromLang,upgradeFromName,upgradeToName);
        	// get upgrade price from sku
        	String price = getUpgradePriceFromSku(sku);
   		    //text view
            TextView barprice = (TextView)findViewById(R.id.bar_price);
            barprice.setText(price);
    	    // explanation
            TextView barTotal = (TextView)findViewById(R.id.bar_grand_total_price);
            barTotal.setText("");
            TextView expl = (TextView)findViewById(R.id.bar_explain_negative_price);
            expl.setText("");
            // buy button
            Button  pbuy = (Button)findViewById(R.id.purchase_buy_pro_noads_button);
        	pbuy.setText(getResources().getString(R.string.offline_buy_button_upgrade));
            pbuy.setEnabled(true);
            this.enableBuyButton = true;
		}
	}

	private String getUpgradePriceFromSku(String sku) {
		String price = null;
    	if (sku.equals(SKU_UPGRADE_MINI_TO_EXPERT)) {
   			price = priceUpM2Ex;
    	} else if (sku.equals(SKU_UPGRADE_MINI_TO_EINSTEIN)) {
   			price = priceUpM2Ei;
    	} else if (sku.equals(SKU_UPGRADE_BASIC_TO_EXPERT)) {
   			price = priceUpB2Ex;
    	} else if (sku.equals(SKU_UPGRADE_BASIC_TO_EINSTEIN)) {
   			price = priceUpB2Ei;
    	} else if (sku.equals(SKU_UPGRADE_ADVANCED_TO_EXPERT)) {
   			price = priceUpA2Ex;
    	} else if (sku.equals(SKU_UPGRADE_ADVANCED_TO_EINSTEIN)) {
   			price = priceUpA2Ei;
    	} else if (sku.equals(SKU_UPGRADE_EXPERT_TO_EINSTEIN)) {
   			price = priceUpEx2Ei;
    	}  
        return price;
	}
    
    protected void consumePurchase(final Purchase purchase) {
		mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				String s;
				if (result.isSuccess()) {
					s = "OK";
				} else {
					s = "NOK";
				}
				Log.w("PurchaseActivity", "consume purchase " + purchase.getSku() + " success: " + s);
				Log.w("PurchaseActivity", purchase.getOriginalJson());
   				trackEvent("purchase", updateLang + " " + updateName, purchase.getSku(), 0L);
			}
		});    	
    }
	
	private void tryUpdate() {
		try {
			IabResult result = new IabResult(0,"Provamelo");
			JSONObject j = new JSONObject();
			j.put("orderId","1");
			j.put("packageName", getPackageName());
			j.put("purchaseTime", System.currentTimeMillis());
			j.put("purchaseState", 0);
			j.put("developerPayload", "edoTextNumber1");
			j.put("purchaseToken", "token");
			j.put("productId", "update_expert");
			Purchase info = new Purchase("inapp", j.toString(), null);
			// simulate a finished purchase for testing
			mPurchaseFinishedListener.onIabPurchaseFinished(result,info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void tryUpgrade(String sku) {
		try {
			IabResult result = new IabResult(0,"Provamelo");
			JSONObject j = new JSONObject();
			j.put("orderId","1");
			j.put("packageName", getPackageName());
			j.put("purchaseTime", System.currentTimeMillis());
			j.put("purchaseState", 0);
			j.put("developerPayload", "edoTextNumber1");
			j.put("purchaseToken", "token");
			j.put("productId", sku);
			Purchase infoup = new Purchase("inapp", j.toString(), null);
			// simulate a finished purchase for testing
			mPurchaseFinishedListener.onIabPurchaseFinished(result,infoup);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void preselectPurchase() {
		boolean hod = hasOfflineDbs();
		if (hod) {
			if (internalDb == null) {
				internalDb = new WikiInternalDbHandler(this.getApplicationContext());
				if (Build.VERSION.SDK_INT < 11) {
					internalDb.open();
				}
			}
			Cursor c = internalDb.fetchAllWorkingWiki();
			if (c.moveToFirst()) {
				// current wiki has been installed with which size?
				int oldsize = c.getInt(c.getColumnIndexOrThrow("size"));
				String lang = c.getString(c.getColumnIndexOrThrow("lang"));
				int version = c.getInt(c.getColumnIndexOrThrow("version"));
				boolean upgrade = false;	
				if (oldsize == 2000 || oldsize == 4000) {
					// check if something new is available
					Cursor cp = internalDb.fetchPurchaseDbByLangAndSize(lang,oldSizeToDbName(oldsize));
					if (cp.moveToFirst()) {
						// purchase database is available, propose the update if it is newer
						int newversion = cp.getInt(cp.getColumnIndexOrThrow("version"));
						if (version < newversion) {
							CheckBox cb = (CheckBox)findViewById(getCheckBoxId(0));
							cb.setChecked(false);
							cb.toggle();
						} else {
							// propose upgrade
							upgrade = true;
						}
					} else {
						// propose upgrade
						upgrade = true;
					}
				} else {
					// propose upgrade
					upgrade = true;
				}
				if (upgrade) {
					CheckBox cb = (CheckBox)findViewById(getCheckBoxId(1));
					if (cb != null) {
						cb.setChecked(false);
						cb.toggle();
					}
				}
			}
		} else {
			//  check if purchase screen is launched from notifications
			Log.w("PurchaseActivity", "check if oneweeklater");
			Intent intent = this.getIntent();
			if (intent != null) {
				Log.w("PurchaseActivity", "intent != null");
				if (intent.getExtras() != null) {
					Log.w("PurchaseActivity", "extras != null");
					if (intent.getExtras().containsKey("oneweeklater")) {
						Log.w("PurchaseActivity", "oneweeklater present");
						// yes, cancel alarm
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
						long alarmtime = sp.getLong("oneweeklater", 1);
						if (alarmtime > 0) {
							Log.w("PurchaseActivity", "oneweeklater alarm must be removed");
							SharedPreferences.Editor edit = sp.edit();
							edit.putLong("oneweeklater", -1);
							edit.commit();	
						} else {
							Log.w("PurchaseActivity", "oneweeklater alarm already removed");
						}			
					}
				}
			}
			// select buy button
			try {
				CheckBox cb = (CheckBox)findViewById(R.id.buy_cb0);
				cb.setChecked(true);	
				Log.w("PurchaseActivity", "check checkbox");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    private boolean isPurchaseWrapOk = false;
    private boolean isPurchaseWrapFailed = false;
    private boolean enableBuyButton = true;
          
    //Common Code
    public class AsyncQuery extends AsyncDBQuery { 
    	 private String TAG = "AsyncDBQuery";
    	 private String loading = "Loading";
    	 
    	 @Override
    	 protected void onPreExecute() {     		 
     		if (logs) {    		
     			Log.i(TAG,"loading asynk");
     		}  
     		
     		try {			
     			if(waitdialog==null){
     				waitdialog =ProgressDialog.show(PurchaseActivity_simple2.this, "", loading, true);
     			}
     			waitdialog.setCancelable(true);
     		} catch (Exception e) {				
     			e.printStackTrace();
     		} 
     	 }
    	    
     	 // After doInBackground, on the UI thread
    	 @Override
    	 protected void onPostExecute(String streamtostring) {

    		 
     		String InsertStringforDb=null;
    		if (logs) {
    			Log.i(TAG,"onpostexecute:" + streamtostring);
    		}
    		if (streamtostring != null) {
    			// the last characters of the response carry the "444" end marker
    			String stringctrl = streamtostring.substring(Math.max(0, streamtostring.length()-10));
    			if (logs) {
    				Log.i(TAG,stringctrl);
    			}
    			if(stringctrl.contains("444")){  
    				try {
    					InsertStringforDb = streamtostring.replace("#444","").replace("\r\n", "").replace("\n", "");
    				} catch (Exception e) {
    					e.printStackTrace();
    		     		popupAskUserToRestart();
    				}
    	    		try {
    					new updatewikidb().execute(InsertStringforDb);
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    	     		popupAskUserToRestart();
	    			}
    				if (logs) {
    					Log.i(TAG,"downloadnewsforCountry - stringa OK");
    				}
    		
    			} else {
    				isPurchaseWrapFailed = true;
    				if (logs) {
    					Log.i(TAG,"downloadnewsforCountry - stringa corrotta");
    				}
    				Toast.makeText( PurchaseActivity_simple2.this.getBaseContext(), "Error 123: please contact developer", Toast.LENGTH_LONG).show();
    	    		try {
    					if(waitdialog.isShowing()){
    						waitdialog.dismiss();
    					} 
    				} catch (Exception e) {				
    					try {
    						e.printStackTrace();
    					} catch (Exception e2) {
    						e2.printStackTrace();
    					}
    				}					
    				try{
    					PurchaseActivity_simple2.this.finish();
    				} catch (Exception e) {
    					e.printStackTrace();
    					PurchaseActivity_simple2.this.finish();
    				}
    			}
    			if (logs) {
    				Log.i(TAG,"downloadnewsforCountry - fine");
    			}
    		} else {
    			isPurchaseWrapFailed = true;
    			if (logs) {
    				Log.i(TAG,"downloadnewsforCountry - risposta del server errata");
    			}
    			Toast.makeText( PurchaseActivity_simple2.this.getBaseContext(), "Sorry, no network connection. Please try again later", 6).show();
 	    		try {
					if(waitdialog.isShowing()){
						waitdialog.dismiss();
					} 
				} catch (Exception e) {				
					try {
						e.printStackTrace();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}					
				try{
					PurchaseActivity_simple2.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
     		}
    	 }
    }
    
	private class wikiItem {
		private Integer size;
		private String language;
		private String numart;
		private Integer version;
		private String dbname;
		
		public wikiItem(
				Integer size,
				String language,
				String numart,
				Integer version,
				String dbname) {
			
			this.size = size;
			this.language = language;
			this.numart = numart;
			this.version = version;
			this.dbname = dbname;
		}
		
		public String getLanguage() {
			return this.language;
		}
		
		public Integer getSize() {
			return this.size;
		}
		
		public String getnumArt() {
			return this.numart;
		}
		
		public Integer getVersion() {
			return this.version;
		}
		
		public String getDbName() {
			return this.dbname;
		}
		
		public void setSize(Integer size){
			this.size=size;
		}
		
		public void setDbName(String dbname){
			this.dbname=dbname;
		}
	}
	
	private enum BUYBUTTON {
		BUYNEW,
		UPDATE,
		UPGRADE
	}
	
	public class RecoverLocalWikiFilesAsynk extends AsyncTask<Void,Void, Boolean> {

    	@Override
    	protected void onPreExecute() {			
    		try {
    			if (waitdialog == null) {
    				waitdialog =ProgressDialog.show(PurchaseActivity_simple2.this, "", "Recovering Wiki Databases", true);
    			} else {
    				waitdialog.dismiss();// dismiss the existing dialog
    				waitdialog =ProgressDialog.show(PurchaseActivity_simple2.this, "", "Recovering Wiki Databases", true);
    			}
    			waitdialog.setCancelable(false);
    		} catch (Exception e) {				
    			e.printStackTrace();
    		} 
    		super.onPreExecute();
    	}
 
		@Override
		protected Boolean doInBackground(Void... params) {
			return recoverLocalWikiFiles();
		}
    	
		@Override
		protected void onPostExecute(Boolean result) {
    		try {
    			if (waitdialog != null) {
    				waitdialog.dismiss();
    				waitdialog = null;
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		if (result) {
   	    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor edit = sp.edit();
				edit.putInt("hasoffline",1);
				edit.putInt("unlockapp",1);
				edit.putBoolean("shouldRecoverPurchases", false);
				edit.commit();	   
				popupWeRecoveredLocalDownloadedWikis();
			} else {
	    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor edit = sp.edit();
				edit.putBoolean("shouldRecoverPurchases", false);
				edit.commit();	   
				PurchaseActivity_simple2.this.setResult(7, getIntent());
				PurchaseActivity_simple2.this.finish();
			}
			super.onPostExecute(result);
		}
    }
    
    public class updatewikidb extends AsyncTask<String, Void, Integer> {
   	 
    	@Override
    	protected Integer doInBackground(String... params) {
    		String delims = "#";
    		String[] tokens = params[0].split(delims);
    		if (logs) {
    			Log.i("PurchaseActivity","downloadnewsforCountry -" + tokens.length);
    		}
    		Integer count = 0;
    		boolean ok = false;				
    		try {
    			if(internalDb == null) {
    				internalDb = new WikiInternalDbHandler(getApplicationContext());
    				if (Build.VERSION.SDK_INT < 11) {
    					internalDb.open();
    				}
	    		}		
				count = internalDb.execSQL(tokens);
				if (count > 0) {
					ok = internalDb.copyInsertfromDownload();
				}

    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		if (ok) {
    			return count;
    		}
    		else {
    			return 0;
    		}
    	}
    		
    	@Override
   	 	protected void onPostExecute(Integer countdb) {
    		if(countdb > 0){   
				isPurchaseWrapOk = true;
				createUiForUpdatesOrUpgrades();
			}else{		
				isPurchaseWrapFailed = true;
				if (logs) {
					Log.i("PurchaseActivity","updatewikidb - problema inserimento nel db");								
				}	
       		    try {
      			    if(waitdialog.isShowing()){
         			    waitdialog.dismiss();
      			    }
      		    } catch (Exception e) {				
       			    try{
       				    e.printStackTrace();
       			    }catch(Exception e2){
       				    e2.printStackTrace();
       			    }
       		    }
			}
			trackView("DBinsert " + Integer.toString(countdb));
			queryInventoryAsync();			
    	}	
    }

}
