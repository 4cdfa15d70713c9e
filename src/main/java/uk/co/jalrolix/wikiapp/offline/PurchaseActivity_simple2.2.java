package uk.co.jalrolix.wikiapp.offline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;
import uk.co.jalrolix.wikiapp.R;
import uk.co.jalrolix.wikiapp.util.IabHelper;
import uk.co.jalrolix.wikiapp.util.IabResult;
import uk.co.jalrolix.wikiapp.util.Inventory;
import uk.co.jalrolix.wikiapp.util.Purchase;
import uk.co.jalrolix.wikiapp.util.SkuDetails;

/**
 * This activity reads the billing inventory through IabHelper and turns owned SKUs into ownership
 * flags, display prices and download credits.
 */
public class PurchaseActivity_simple2 extends Activity {
	private static String SKU_UPGRADE_MINI_TO_EXPERT		    = "upgrade_mini_to_expert";
	private static String SKU_UPGRADE_MINI_TO_EINSTEIN 		   = "upgrade_mini_to_einstein";
	private static String SKU_UPGRADE_BASIC_TO_EXPERT	 	   = "upgrade_basic_to_expert";
	private static String SKU_UPGRADE_BASIC_TO_EINSTEIN 	   = "upgrade_basic_to_einstein";
	private static String SKU_UPGRADE_ADVANCED_TO_EXPERT 	   = "upgrade_advanced_to_expert";
	private static String SKU_UPGRADE_ADVANCED_TO_EINSTEIN 	   = "upgrade_advanced_to_einstein";
	private static String SKU_UPGRADE_EXPERT_TO_EINSTEIN 	   = "upgrade_expert_to_einstein";
	private Purchase updatePurchase;
	public ProgressDialog waitdialog;
	
	// Does the user have the premium upgrade?
	boolean mIsPro = false;
	boolean mIsPremium = false;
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
	boolean mIs16000 = false;
	boolean mIsUpM2Ex = false;
	boolean mIsUpB2Ex = false;
	boolean mIsUpA2Ex = false;
	boolean mIsUpM2Ei = false;
	boolean mIsUpB2Ei = false;
	boolean mIsUpA2Ei = false;
	boolean mIsUpEx2Ei = false;
	boolean mIsUpdateM = false;
	boolean mIsUpdateB = false;
	boolean mIsUpdateA = false;
	boolean mIsUpdateEx = false;
	boolean mIsUpdateEi = false;
	String pricePro = null;
	String price200 = null;
	String price201 = null;
	String price202 = null;
	String price500 = null;
	String price501 = null;
	String price502 = null;
	String price1000 = null;
	String price1001 = null;
	String price1002 = null;
	String price2000 = null;
	String price2001 = null;
	String price4000 = null;
	String price4001 = null;
	String price8000 = null;
	String price16000 = null;
	String priceUpM2Ex = null;
	String priceUpB2Ex = null;
	String priceUpA2Ex = null;
	String priceUpM2Ei = null;
	String priceUpB2Ei = null;
	String priceUpA2Ei = null;
	String priceUpEx2Ei = null;
	String priceUpdateM = null;
	String priceUpdateB = null;
	String priceUpdateA = null;
	String priceUpdateEx = null;
	String priceUpdateEi = null;
	public Integer availableCredits = 0;
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
	   @Override
	   public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	   {
	      // Is it a failure?
	      if (result.isFailure()) {
	    	 Log.e("PurchaseActivity", "Query Inventory Failed! " + result.getMessage());
	         trackView("Query Inventory Failed!");
	         // waitdialog may be unset or already detached, so any exception while dismissing it
	         // is swallowed and the restart prompt below still runs.
	         try{	        		
	     	   if (waitdialog.isShowing()) waitdialog.dismiss();
	         } catch (Exception e){
	        	 e.printStackTrace();
	         }
	         popupAskUserToRestart();
	      }
	
	      // This also runs after a failed query. Only a null inventory skips processing, and it
	      // shows the restart popup a second time.
	      if (inventory != null)
	      {
	    	  // Is user pro?
	    	  SkuDetails sd;
	    	  if (!isPackagePro()){
		    	  mIsPremium = (inventory.getPurchase("platinum") != null);
		    	  sd = inventory.getSkuDetails("platinum");
		    	  if (mIsPremium) {
		    		  // This uses the same guard as the later pro unlock, but passes 2 to
		    		  // unlockApp when platinum is owned.
		    		  if (detectunlock() != 1) unlockApp(2);
		    		  pricePro = sd.getPrice();
		    		  String[] tmp = priceStringToValueCurrency(pricePro);
		    		  pricePro = tmp[1] + "0";
		    	  }
		    	  pricePro = sd.getPrice();
		    	  Log.d("PurchaseActivity", "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
		    	  TextView tv = (TextView)findViewById(R.id.get_pro_price);
		    	  tv.setText(pricePro);
	    	  }
	    	  
	    	  String NA = getResources().getString(R.string.offline_not_available);
	    	  
	    	  mIs200 = (inventory.getPurchase("mini") != null);
	    	  sd = inventory.getSkuDetails("mini");
	    	  // When SKU details are missing, the not-available label is shown instead of a null
	    	  // price. The same fallback applies to every price below.
	    	  price200 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs201 = (inventory.getPurchase("mini1") != null);
	    	  sd = inventory.getSkuDetails("mini1");
	    	  price201 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs202 = (inventory.getPurchase("mini2") != null);
	    	  sd = inventory.getSkuDetails("mini2");
	    	  price202 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs500 = (inventory.getPurchase("basic") != null);
	    	  sd = inventory.getSkuDetails("basic");
	    	  price500 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs501 = (inventory.getPurchase("basic1") != null);
	    	  sd = inventory.getSkuDetails("basic1");
	    	  price501 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs502 = (inventory.getPurchase("basic2") != null);
	    	  sd = inventory.getSkuDetails("basic2");
	    	  price502 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs1000 = (inventory.getPurchase("advanced") != null);
	    	  sd = inventory.getSkuDetails("advanced");
	    	  price1000 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs1001 = (inventory.getPurchase("advanced1") != null);
	    	  sd = inventory.getSkuDetails("advanced1");
	    	  price1001 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs1002 = (inventory.getPurchase("advanced2") != null);
	    	  sd = inventory.getSkuDetails("advanced2");
	    	  price1002 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs2000 = (inventory.getPurchase("expert") != null);
	    	  sd = inventory.getSkuDetails("expert");
	    	  price2000 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs2001 = (inventory.getPurchase("expert1") != null);
	    	  sd = inventory.getSkuDetails("expert1");
	    	  price2001 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs4000 = (inventory.getPurchase("einstein") != null);
	    	  sd = inventory.getSkuDetails("einstein");
	    	  price4000 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs4001 = (inventory.getPurchase("einstein1") != null);
	    	  sd = inventory.getSkuDetails("einstein1");
	    	  price4001 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs8000 = (inventory.getPurchase("xl") != null);
	    	  sd = inventory.getSkuDetails("xl");
	    	  price8000 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs16000 = (inventory.getPurchase("xxl") != null);
	    	  sd = inventory.getSkuDetails("xxl");
	    	  price16000 = (sd != null) ? sd.getPrice() : NA;
	    	  
	    	  
	    	  //UpM2Ex
	    	  mIsUpM2Ex = (inventory.getPurchase(SKU_UPGRADE_MINI_TO_EXPERT) != null);
	    	  // getSkuDetails is called twice, once as a null guard and once to read the price.
	    	  if (inventory.getSkuDetails(SKU_UPGRADE_MINI_TO_EXPERT) != null){
	    		  priceUpM2Ex = inventory.getSkuDetails(SKU_UPGRADE_MINI_TO_EXPERT).getPrice();
	    	  }else priceUpM2Ex = NA;
	    	  //UpB2Ex
	    	  mIsUpB2Ex = (inventory.getPurchase(SKU_UPGRADE_BASIC_TO_EXPERT) != null);
	    	  if (inventory.getSkuDetails(SKU_UPGRADE_BASIC_TO_EXPERT) != null){
	    		  priceUpB2Ex = inventory.getSkuDetails(SKU_UPGRADE_BASIC_TO_EXPERT).getPrice();
	    	  } else priceUpB2Ex = NA;
	    	  //UpA2Ex
	    	  mIsUpA2Ex = (inventory.getPurchase(SKU_UPGRADE_ADVANCED_TO_EXPERT) != null);
	    	  if (inventory.getSkuDetails(SKU_UPGRADE_ADVANCED_TO_EXPERT) != null){
	    		  priceUpA2Ex = inventory.getSkuDetails(SKU_UPGRADE_ADVANCED_TO_EXPERT).getPrice();
	    	  } else priceUpA2Ex = NA;
	    	  //check if upgrades activate changes to 2000
	    	  boolean upTo2000 = (mIsUpM2Ex || mIsUpB2Ex || mIsUpA2Ex);
	    	  //overwrite existing
	    	  if (upTo2000){
	    		  // An upgrade to expert counts as an extra expert pack: it sets mIs2001 when
	    		  // expert is already owned, otherwise it stands in for mIs2000. Both flags feed
	    		  // calculatePurchasedMb, so this merge must run before the MB total is worked
	    		  // out.
	    		  if (mIs2000) {
		    		  if (!mIs2001) mIs2001 = upTo2000;
	    		  } else mIs2000 = upTo2000;
	    	  }
	    	  
	    	  //UpM2Ei
	    	  mIsUpM2Ei = (inventory.getPurchase(SKU_UPGRADE_MINI_TO_EINSTEIN) != null);
	    	  if (inventory.getSkuDetails(SKU_UPGRADE_MINI_TO_EINSTEIN) != null){
	    		  priceUpM2Ei = inventory.getSkuDetails(SKU_UPGRADE_MINI_TO_EINSTEIN).getPrice();
	    	  }else priceUpM2Ei = NA;
	    	  //UpB2Ei
	    	  mIsUpB2Ei = (inventory.getPurchase(SKU_UPGRADE_BASIC_TO_EINSTEIN) != null);
	    	  if (inventory.getSkuDetails(SKU_UPGRADE_BASIC_TO_EINSTEIN) != null){
	    		  priceUpB2Ei = inventory.getSkuDetails(SKU_UPGRADE_BASIC_TO_EINSTEIN).getPrice();
	    	  } else priceUpB2Ei = NA;
	    	  //UpA2Ei
	    	  mIsUpA2Ei = (inventory.getPurchase(SKU_UPGRADE_ADVANCED_TO_EINSTEIN) != null);
	    	  if (inventory.getSkuDetails(SKU_UPGRADE_ADVANCED_TO_EINSTEIN) != null){
	    		  priceUpA2Ei = inventory.getSkuDetails(SKU_UPGRADE_ADVANCED_TO_EINSTEIN).getPrice();
	    	  } else priceUpA2Ei = NA;
	    	  //UpEx2Ei
	    	  mIsUpEx2Ei = (inventory.getPurchase(SKU_UPGRADE_EXPERT_TO_EINSTEIN) != null);
	    	  if (inventory.getSkuDetails(SKU_UPGRADE_EXPERT_TO_EINSTEIN) != null){
	    		  priceUpEx2Ei = inventory.getSkuDetails(SKU_UPGRADE_EXPERT_TO_EINSTEIN).getPrice();
	    	  } else priceUpEx2Ei = NA;

	    	  //check if upgrades activate changes to 4000
	    	  boolean upTo4000 = (mIsUpM2Ei || mIsUpB2Ei || mIsUpA2Ei || mIsUpEx2Ei);
	    	  //overwrite existing
	    	  if (upTo4000){
	    		  // This follows the same rule as the expert merge: an einstein upgrade becomes
	    		  // mIs4001 when einstein is already owned, otherwise mIs4000.
	    		  if (mIs4000) {
		    		  if (!mIs4001) mIs4001 = upTo4000;
	    		  } else mIs4000 = upTo4000;
	    	  }
	    	  
	    	  
	    	  //updates
	    	  mIsUpdateM = (inventory.getPurchase("update_mini") != null);
	    	  if (inventory.getSkuDetails("update_mini") != null){
	    		  priceUpdateM = inventory.getSkuDetails("update_mini").getPrice();
	    	  } else priceUpdateM = NA;
	    	  mIsUpdateB = (inventory.getPurchase("update_basic") != null);
	    	  if (inventory.getSkuDetails("update_basic") != null){
	    		  priceUpdateB = inventory.getSkuDetails("update_basic").getPrice();
	    	  } else priceUpdateB = NA;
	    	  mIsUpdateA = (inventory.getPurchase("update_advanced") != null);
	    	  if (inventory.getSkuDetails("update_advanced") != null){
	    		  priceUpdateA = inventory.getSkuDetails("update_advanced").getPrice();
	    	  } else priceUpdateA = NA;
	    	  mIsUpdateEx = (inventory.getPurchase("update_expert") != null);
	    	  if (inventory.getSkuDetails("update_expert") != null){
	    		  priceUpdateEx = inventory.getSkuDetails("update_expert").getPrice();
	    	  } else priceUpdateEx = NA;
	    	  mIsUpdateEi =(inventory.getPurchase("update_einstein") != null);
	    	  if (inventory.getSkuDetails("update_einstein") != null) {
	    		  priceUpdateEi = inventory.getSkuDetails("update_einstein").getPrice();
	    	  } else priceUpdateEi = NA;
	    	  // updatePurchase is set only for the expert update and keeps its old value when that
	    	  // update is not owned.
	    	  if (mIsUpdateEx) updatePurchase = inventory.getPurchase("update_expert");
	    	  
	    	  recoverOrderIds();
	    	  createUiForUpdatesOrUpgrades();

	    	  //any purchased pack or the pro package makes the user pro
	    	  if (isPackagePro()) mIsPremium = true;
	    	  // Any owned base pack, upgrade, platinum purchase or pro package marks the user pro.
	    	  // The displayed pro price becomes the second element returned by
	    	  // priceStringToValueCurrency followed by " 0".
	    	  if (mIsPremium || mIs200 || mIs500 || mIs1000 || mIs2000 || mIs4000 || upTo2000 || upTo4000) {
	    		  String[] tmp = priceStringToValueCurrency(pricePro);
	    		  pricePro = tmp[1] + " 0";
	    		  mIsPro = true;
	    	  }
	    	  //unlock PRO unless already unlocked
	    	  if (mIsPro){
	    		  // unlockApp is skipped when detectunlock already reports 1, so it runs at most
	    		  // once per query.
	    		  if (detectunlock() != 1) unlockApp(1);
	    	  }	    	  
	    	  //remember that offline packs were purchased
	    	  if (mIs200 || mIs500 || mIs1000 || mIs2000 || mIs4000 || upTo2000 || upTo4000){
	    			SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    			SharedPreferences.Editor editor = sp.edit();
	    			editor.putInt("hasoffline",1);
	    			editor.commit();		    		  
	    	  }
	    	  
	    	  //quantities of downloads
	    	  Integer GooglePlayMb = calculatePurchasedMb(mIs200, mIs201, mIs202, mIs500, mIs501, mIs502, mIs1000, mIs1001, mIs2000, mIs2001, mIs4000, mIs4001, mIs8000, mIs16000);
	    	  Integer InternalMb = countMbInInternalDb();
	    	  // This is the default credit figure. The equal-totals branch below may replace it.
	    	  availableCredits = calculateRoundedUpCredits(GooglePlayMb, InternalMb);
	    	  
	    	  // The values are boxed Integers, so they are compared with compareTo rather than ==,
	    	  // which would compare references. When less is stored internally than was bought,
	    	  // the local wikis are recovered if possible, otherwise the user sees credits. When
	    	  // more is stored, the mismatch is only tracked.
	    	  if (InternalMb.compareTo(GooglePlayMb) != 0){
	    		  if (InternalMb.compareTo(GooglePlayMb) < 0){
	    			  if (canWeRecoverLocalDownloadedWikis(GooglePlayMb)) {
	    		    	  popupWeRecoveredLocalDownloadedWikis();
	    			  }else{
	    				  //display Credits
		    		      popupYouHaveCredits();
	    			  }
	    		  } else {
	    			  trackView("User internal DB larger than expected!");
	    		  }
	    		  updateUi();
      	          Log.d("PurchaseActivity", "Initial inventory query finished; enabling main UI.");	    		  
	    		  
	    	  } else {
	    		  //nothing downloaded internally yet
	    		  if (InternalMb == 0){
	    			  updateUi();
	    		  } else {
	    			  //credits from purchased upgrades
		    		  Integer maxDownloads = calculatePurchasedUpgrades();
		    		  // When the totals match, credits are recomputed against the upgrade
		    		  // allowance, but only if that allowance is not below what is already stored.
		    		  // Otherwise the value from calculateRoundedUpCredits above is kept.
		    		  if (InternalMb.compareTo(maxDownloads) <= 0) 
		    			  availableCredits = calculateRoundedUpCredits(maxDownloads, InternalMb);
		    		  updateUi();
	    		  }
	    	  }  
	      } else {
	    	  popupAskUserToRestart();
	      }
	   }
	};
}
