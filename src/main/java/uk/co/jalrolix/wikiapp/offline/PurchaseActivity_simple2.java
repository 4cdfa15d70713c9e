package uk.co.jalrolix.wikiapp.offline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.Spinner;
import java.util.ArrayList;
import uk.co.jalrolix.wikiapp.util.IabHelper;
import uk.co.jalrolix.wikiapp.util.Purchase;

public class PurchaseActivity_simple2 extends Activity {
	// Debug tag, for logging
	 public ProgressDialog waitdialog;
	 static final String TAG = "PurchaseActivity";
    AsyncQuery async;
    // The helper object
	 IabHelper mHelper;
	 ArrayList<wikiItem> shoppinglistcopy;
	 private String upgradeFromLang,upgradeToName,upgradeFromName;
	 private String updateLang,updateName;
	 private Purchase updatePurchase;
	 
	 /**
	  * Only size and dbname can change after construction. The Integer fields may hold null, which
	  * throws when unboxed to int.
	  */
	 private class wikiItem{
		 private Integer  size;
		 private String language;
		 private String numart;
		 private Integer version;
		 private String dbname;
		 

		 public wikiItem(Integer size, String language, String numart, Integer version, String dbname){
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
		 public Integer getVersion(){
			 return version;
		 }
		 public String getDbName(){
			 return dbname;
		 }
		 
		 public void setSize(Integer size){
				this.size=size;
			}
		 public void setDbName(String dbName){
				this.dbname=dbName;
			}

	 }

       // SKUs for our products
         static final String SKU_PRO_NOADS = "platinum";
         static final String SKU_UPDATE_MINI = "update_mini";
         static final String SKU_UPDATE_BASIC = "update_basic";
         static final String SKU_UPDATE_ADVANCED = "update_advanced";
         static final String SKU_UPDATE_EXPERT = "update_expert";
         static final String SKU_UPDATE_EINSTEIN = "update_einstein";
         
         
         static final String SKU_201 = "mini1";
         static final String SKU_200 = "mini";
         static final String SKU_202 = "mini2";

         static final String SKU_501 = "basic1";
         static final String SKU_500 = "basic";
         static final String SKU_502 = "basic2";

         static final String SKU_1001 = "advanced1";
         static final String SKU_1000 = "advanced";
         static final String SKU_1002 = "advanced2";

         static final String SKU_2001 = "expert1";
         static final String SKU_2000 = "expert";
         
         static final String SKU_4001 = "einstein1";
         static final String SKU_4000 = "einstein";
         
         static final String SKU_8001 = "xl1";
         static final String SKU_8000 = "xl";
         
         static final String SKU_16001 = "xxl1";
         static final String SKU_16000 = "xxl";
         
         /**
          * This is the four-letter string "null", not a null reference, so a null check will not
          * match it and it will not match a null SKU.
          */
         static final String SKU_0 = "null";

        /**
         * These upgrade SKUs are static but not final, so unlike the constants above they can be
         * reassigned.
         */
        private static String SKU_UPGRADE_MINI_TO_EXPERT = "upgrade_mini_to_expert";
        private static String SKU_UPGRADE_MINI_TO_EINSTEIN = "upgrade_mini_to_einstein";

        private static String SKU_UPGRADE_BASIC_TO_EXPERT = "upgrade_basic_to_expert";
        private static String SKU_UPGRADE_BASIC_TO_EINSTEIN = "upgrade_basic_to_einstein";

        private static String SKU_UPGRADE_ADVANCED_TO_EXPERT = "upgrade_advanced_to_expert";
        private static String SKU_UPGRADE_ADVANCED_TO_EINSTEIN = "upgrade_advanced_to_einstein";

        private static String SKU_UPGRADE_EXPERT_TO_EINSTEIN = "upgrade_expert_to_einstein";
         
         public static final int RELAUNCH_ACTIVITY = 7;
         public static final int REDEEM = 210476;
         // (arbitrary) request code for the purchase flow
         static final int RC_REQUEST = 10001;

         /**
          * Public, static and not final, so any code can reassign it, and the value is shared by
          * every instance.
          */
         public static int RECOVERED = 123456;

         /**
          * The same fixed payload is used for every purchase.
          */
         static final String developerPayload = "edoTextNumber1";

         private boolean checkIfUserIsPro;

         //option spinner rows
         static ArrayList<Integer> spinnerRows;

         private WikiInternalDbHandler internalDb;
         private ArrayList<wikiItem> shoppingList;
         private boolean isIabSetup = false,
        		 		isIabSetupFailed =false,
        		 		 anyPurchaseDone=false,
        			        welcome_nogold;
         private boolean _isRecovering = false;

	 private boolean isPurchaseWrapOk =false,
       	isPurchaseWrapFailed =false;

	 private boolean fromBuyLargerDialog = false,
			 fromBuyProDialog = false,
			 queryInventoryLock = false,
			 enableBuyButton = true;

 private ArrayList<String> upTo;
 
 Integer test=0;

  boolean logs=true;
	 boolean mIsPro = false;
	 boolean mIsPremium = false;
	 /**
	  * Each numbered tier has a matching SKU constant, mIs flag, sh flag and price field. A new
	  * tier needs all four.
	  */
	 boolean mIs200 = false,
			 mIs201 = false,
			 mIs202 = false,

			 mIs500 = false,
			 mIs501 = false,
			 mIs502 = false,

			 mIs1000 = false,
			 mIs1001 = false,
			 mIs1002 = false,

			 mIs2000 = false,
			 mIs2001 = false,
			 mIs4000 = false,
			 mIs4001 = false,
			 mIs8000 = false,
			 mIs8001 = false,
			 mIs16000 = false,
			 mIs16001 = false,

			 mIsUpM2Ex = false,
			 mIsUpB2Ex = false,
			 mIsUpA2Ex = false,

			 mIsUpM2Ei = false,
			 mIsUpB2Ei = false,
			 mIsUpA2Ei = false,

			 mIsUpEx2Ei = false,

			 mIsUpdateM = false,
			 mIsUpdateB = false,
			 mIsUpdateA = false,
			 mIsUpdateEx = false,
			 mIsUpdateEi = false;

	 boolean sh200 = false,
				sh201 = false,
				sh202 = false,
				sh500 = false,
				sh501 = false,
				sh502 = false,
				sh1000 = false,
				sh1001 = false,
				sh1002 = false,
				sh2000 = false,
				sh2001 = false,
				sh4000 = false,
				sh4001 = false,
				sh8000 = false,
				sh8001 = false,
				sh16000 = false,
				sh16001 = false;

	 /**
	  * All prices start null, so code that reads them has to handle null.
	  */
	 String pricePro = null,
			 price200 = null,
			 price201 = null,
			 price202 = null,
			 price500 = null,
			 price501 = null,
			 price502 = null,
			 price1000 = null,
			 price1001 = null,
			 price1002 = null,
			 price2000 = null,
			 price2001 = null,
			 price4000 = null,
			 price4001 = null,
			 price8000 = null,
			 price8001 = null,
			 price16000 = null,
			 price16001 = null,
			 priceUpM2Ex = null,
			 priceUpB2Ex = null,
			 priceUpA2Ex = null,
			 priceUpM2Ei = null,
			 priceUpB2Ei = null,
			 priceUpA2Ei = null,
			 priceUpEx2Ei = null,
			 priceUpdateM = null,
			 priceUpdateB = null,
			 priceUpdateA = null,
			 priceUpdateEx = null,
			 priceUpdateEi = null;

	 /**
	  * Boxed Integer, so compare values with equals rather than ==.
	  */
	 public Integer availableCredits=0;

	/**
	 * Holds the activity itself, captured when the instance is constructed.
	 */
	private Context mCtx=this;

	 // Licence public key, split into parts
	 private final String keys[] = {"YOUR_LICENSE_KEY_PART_1","YOUR_LICENSE_KEY_PART_2","YOUR_LICENSE_KEY_PART_3","YOUR_LICENSE_KEY_PART_4","YOUR_LICENSE_KEY_PART_5","YOUR_LICENSE_KEY_PART_6"};

	 /**
	  * Starts as null, not as an empty list.
	  */
	 private ArrayList<String> availableProducts = null;

	 CheckBox newscheckbox,spinnerCheckBox;
	 Spinner narticleSpinner,langSpinner;

	 int sizedefault=0;
         /**
          * Same string as SKU_500.
          */
         String namedefault="basic";
         String spinnertype=null;

}
