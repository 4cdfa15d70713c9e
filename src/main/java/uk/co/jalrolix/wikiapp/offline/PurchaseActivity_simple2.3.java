package uk.co.jalrolix.wikiapp.offline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;
import java.util.ArrayList;
import uk.co.jalrolix.wikiapp.util.IabHelper;
import uk.co.jalrolix.wikiapp.util.IabResult;
import uk.co.jalrolix.wikiapp.util.Purchase;

public class PurchaseActivity_simple2 extends Activity {

	private static String SKU_UPGRADE_MINI_TO_EXPERT = "upgrade_mini_to_expert";
	private static String SKU_UPGRADE_MINI_TO_EINSTEIN = "upgrade_mini_to_einstein";
	private static String SKU_UPGRADE_BASIC_TO_EXPERT = "upgrade_basic_to_expert";
	private static String SKU_UPGRADE_BASIC_TO_EINSTEIN = "upgrade_basic_to_einstein";
	private static String SKU_UPGRADE_ADVANCED_TO_EXPERT = "upgrade_advanced_to_expert";
	private static String SKU_UPGRADE_ADVANCED_TO_EINSTEIN = "upgrade_advanced_to_einstein";
	private static String SKU_UPGRADE_EXPERT_TO_EINSTEIN = "upgrade_expert_to_einstein";
	
	private WikiInternalDbHandler internalDb;
	private ArrayList<wikiItem> shoppingList;
	private String updateLang;
	private String updateName;
	private String upgradeFromLang;
	private String upgradeToName;
	private Context mCtx = this;
	int sizedefault=0;
	String spinnertype=null;
	private boolean anyPurchaseDone=false;
	private boolean fromBuyLargerDialog=false;
	private boolean fromBuyProDialog=false;

	private class wikiItem {
		private Integer size;
		private String language;
		private String numart;
		private Integer version;
		private String dbname;
		
		public wikiItem(Integer size, String language,  String numart,
				Integer version,String dbname) {
			this.size = size;
			this.language = language;
			this.numart = numart;
			this.version = version;
			this.dbname = dbname;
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
			this.size = size;
		}

		public void setDbName(String string) {
			dbname=string;
			
		}

		
	}
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result,
				Purchase purchase) {
			
			Toast.makeText(mCtx,"Purchase Finished", Toast.LENGTH_LONG).show();
			String byeString;
			if (  result.isSuccess()){
				Log.w("PurchaseActivity","Purchase SUCCESS");
				byeString="Upgraded to Pro";
				anyPurchaseDone=true;
			} else {
				// handle error
				Log.w("PurchaseActivity","Purchase FAIL");
				byeString="Upgrade to Pro Failed!!!";
				trackView("Purchase Failed "+result.getResponse()); 
				anyPurchaseDone=false;
				
			}
			if (result.isFailure()) {
				Log.d("PurchaseActivity", "Error purchasing: " + result);
				anyPurchaseDone=false;
				return;
			} else {
				anyPurchaseDone=true;
				Log.w("PurchaseActivity","Purchaseed SKU "+ purchase.getSku() +"wanted platinum");
				if (purchase.getSku().equals("platinum")) {
					Log.w(
							"PurchaseActivity",
							"Payload: " + purchase.getDeveloperPayload() 
									+ " developerPayload: edoTextNumber1");
					if (purchase.getDeveloperPayload().equals(
							"edoTextNumber1")) {
						String orderId = purchase.getOrderId();
						Log.w("PurchaseActivity", orderId);
						int resultCodeFull = 
								2;
						unlockApp(resultCodeFull);
						trackEvent("purchase",String.valueOf(sizedefault), "pro", (long) 0);
						finishWithAToast(byeString);
					
						
						
					}
				} else if (purchase.getSku().equals("mini") || purchase.getSku().equals("mini1") || purchase.getSku().equals("mini2") 
						|| purchase.getSku().equals("basic") || purchase.getSku().equals("basic1") || purchase.getSku().equals("basic2")
						|| purchase.getSku().equals("advanced") || purchase.getSku().equals("advanced1")|| purchase.getSku().equals("advanced2")
						|| purchase.getSku().equals("expert") || purchase.getSku().equals("expert1")|| purchase.getSku().equals("einstein")
						|| purchase.getSku().equals("einstein1")|| purchase.getSku().equals("xl")|| purchase.getSku().equals("xl1")
						|| purchase.getSku().equals("xxl")|| purchase.getSku().equals("xxl1") )  {
					/*
					 * Developer payload is a string you
					 * can send with each getBuyIntent call
					 * to verify that the response was not
					 * compromised. 
					 */
					Log.w(
							"PurchaseActivity",
							"Payload: " + purchase.getDeveloperPayload() 
									+ " developerPayload: edoTextNumber1");
					if (purchase.getDeveloperPayload().equals(
							"edoTextNumber1")) {
						//premium purchased
						String orderId = purchase.getOrderId();
						Log.w("PurchaseActivity", orderId);
						int resultCode2 = 1;

						
						unlockApp(resultCode2);
						
						SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor prefsEditor = myPrefs.edit();
						prefsEditor.putInt("hasoffline",1);
						prefsEditor.commit();
						
						popupPleaseWait();
						if (fromBuyLargerDialog){
							trackEvent("purchase spinner "+spinnertype,"From Upgrade Dialog",purchase.getSku(),(long) 0);
						}else if(fromBuyProDialog){
							trackEvent("purchase spinner "+spinnertype,"From Upgrade Dialog",purchase.getSku(),(long) 0);
						}
						else{
							trackEvent("purchase spinner "+spinnertype,purchase.getSku(),purchase.getSku(),(long) 0);
						}
						
						
					}
					
				}else if (purchase.getSku().equals("update_mini") || purchase.getSku().equals("update_basic")
					|| purchase.getSku().equals("update_advanced")|| purchase.getSku().equals("update_expert")
					|| purchase.getSku().equals("update_einstein")
					) {
					/*
					 * Developer payload is a string you
					 * can send with each getBuyIntent call
					 * to verify that the response was not
					 * compromised. 
					 */
					if (purchase.getDeveloperPayload().equals(
							"edoTextNumber1")) {
						//an update has been purchased
						
						String orderId = purchase.getOrderId();
						Log.w("PurchaseActivity", orderId);
						int resultCode2 = 1;
						

						
						unlockApp(resultCode2);
						
						//Storing hasOffline in shared preferences.
						SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor prefsEditor = myPrefs.edit();
						prefsEditor.putInt("hasoffline",1);
						prefsEditor.commit();
					
						//clear the shopping list
						if(shoppingList!=null){
							shoppingList.clear();
						}
						internalDb = new WikiInternalDbHandler(getApplicationContext());
						if (Build.VERSION.SDK_INT<11){
							//in android below honeycomb we need to open the database here
							internalDb.open();
						}
						
					}
						
					//find the db with this lang and update it
					Cursor cAll = internalDb.fetchPurchaseDbByLang(updateLang);
					if(cAll!=null){
						if (cAll.moveToFirst()) {
							do {
								String uname = cAll.getString(cAll
										.getColumnIndexOrThrow("name"));
								if(uname.equals(updateName)){
									cAll.getInt(cAll
											.getColumnIndexOrThrow("size"));
									String numart = cAll.getString(cAll
											.getColumnIndexOrThrow("narticles"));
									int version = cAll.getInt(cAll
											.getColumnIndexOrThrow("version"));
									int oldS=dbNameToOldSize(uname);
									
									wikiItem up = new wikiItem(oldS, updateLang, numart ,  version,updateName);
									shoppingList.add(up);
									int rowId = cAll.getInt(cAll.getColumnIndexOrThrow("_id"));
									internalDb.updateWikiDb(
											 rowId,
											 updateLang,
											 oldS,
											 -1,
											 WikiInternalDbHandler.DB_DOWNLOADING,
											 version,
											0);

									break;
								}
							} while (cAll.moveToNext());
						}
						
					}
					
					if(shoppingList.size()==1){
						deleteFileBeforeUpdateUpgrade(shoppingList.get(0));
						popupPleaseWait();
					}
					
				} else if(purchase.getSku().equals(SKU_UPGRADE_MINI_TO_EXPERT)||
						purchase.getSku().equals(SKU_UPGRADE_MINI_TO_EINSTEIN)||
						purchase.getSku().equals(SKU_UPGRADE_BASIC_TO_EXPERT)||
						purchase.getSku().equals(SKU_UPGRADE_BASIC_TO_EINSTEIN)||
						purchase.getSku().equals(SKU_UPGRADE_ADVANCED_TO_EXPERT)||
						purchase.getSku().equals(SKU_UPGRADE_ADVANCED_TO_EINSTEIN)||
						purchase.getSku().equals(SKU_UPGRADE_EXPERT_TO_EINSTEIN)
						) {
					/*
					 * Developer payload is a string you
					 * can send with each getBuyIntent call
					 * to verify that the response was not
					 * compromised. 
					 */
					if (purchase.getDeveloperPayload().equals(
							"edoTextNumber1")) {
						//upgraded purchased
						String orderId = purchase.getOrderId();
						Log.w("PurchaseActivity", orderId);
						int resultCodeUpgrade = 1;

						
						unlockApp(resultCodeUpgrade);
						
						SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor prefsEditor = myPrefs.edit();
						prefsEditor.putInt("hasoffline",1);
						prefsEditor.commit();
						
						
						//clear the shopping list
						if(shoppingList!=null){
							shoppingList.clear();
						}
						internalDb = new WikiInternalDbHandler(getApplicationContext());
						if (Build.VERSION.SDK_INT<11){
							//in android below honeycomb we need to open the database here
							internalDb.open();
						}
						
					}
					
					//update the database item from upgrade to download
					Cursor cForUpgrade = internalDb.fetchPurchaseDbByLang(upgradeFromLang);
					
					
					if (cForUpgrade != null && cForUpgrade.moveToFirst()){
						do{
							String uname = cForUpgrade.getString(cForUpgrade
									.getColumnIndexOrThrow("name"));
							if(uname.equals(upgradeToName)){
								int s = dbNameToOldSize(uname);
								String numart = cForUpgrade.getString(cForUpgrade
										.getColumnIndexOrThrow("narticles"));
								int version = cForUpgrade.getInt(cForUpgrade
										.getColumnIndexOrThrow("version"));
								
								wikiItem up = new wikiItem(s, upgradeFromLang, numart ,  version,upgradeToName);
								shoppingList.add(up);
								int rowId = cForUpgrade.getInt(cForUpgrade.getColumnIndexOrThrow("_id"));
								internalDb.updateWikiDb(
										 rowId,
										 upgradeFromLang,
										 getSizeFromDbName(upgradeToName),
										 -1,
										 WikiInternalDbHandler.DB_DOWNLOADING,
										 version,
										0);
															
								
								break;
							}
						}while (cForUpgrade.moveToNext());
					}
					
					if(shoppingList.size()==1){
						Log.w("PurchaseActivity",shoppingList.get(0).getDbName()+" "+shoppingList.get(0).getLanguage());
						deleteFileBeforeUpdateUpgrade(shoppingList.get(0));
						popupPleaseWait();
					}
				}
			}
		}
	};

	private boolean updateUiCreated=false;
	private boolean upgradeUiCreated=false;
	
}
