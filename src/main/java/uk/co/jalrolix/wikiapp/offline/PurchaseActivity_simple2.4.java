package uk.co.jalrolix.wikiapp.offline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import uk.co.jalrolix.wikiapp.R;
import uk.co.jalrolix.wikiapp.util.IabHelper;
import uk.co.jalrolix.wikiapp.util.IabResult;

public class PurchaseActivity_simple2 extends Activity {

	public static int RECOVERED = 123456;
	AsyncQuery async;
	CheckBox newscheckbox;
	private ArrayList<wikiItem> shoppingList;
	ArrayList<wikiItem> shoppinglistcopy;
	private Context mCtx = this;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			if (waitdialog == null) {
				// The dialog can be cancelled by the user; updateUi dismisses it once loading is
				// done.
				waitdialog=ProgressDialog.show(this, "", "Loading", true,true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		internalDb= new WikiInternalDbHandler(getApplicationContext());
		// On API levels below 11 the internal database is opened here in onCreate.
		if(Build.VERSION.SDK_INT < 11) { // if we have gingerbread
			internalDb.open();
		}
		
		// this decide if we try to recover or not
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PurchaseActivity_simple2.this);
		// Defaults to true, so a launch with no stored value takes the recovery path.
		boolean shouldRecoverPurchases=sp.getBoolean("shouldRecoverPurchases", true);
		boolean oldapps=true;

		if(appInstalledOrNot("uk.co.wikiapps.wikipro")) {}
		else if(appInstalledOrNot("uk.co.exelentia.wikipedia")) {}
		else if(appInstalledOrNot("uk.co.wikiapps.wikiprospecial")) {}
		else {}
		
		// oldapps is never changed from true, so recovery depends only on the stored preference,
		// which defaults to true.
		shouldRecoverPurchases=shouldRecoverPurchases && oldapps;
		
		if(logs)
			Log.d("PurchaseActivity","shouldRecoverPurchases "+(shouldRecoverPurchases ? "true" : "false"));

		// Recovery and the normal purchase path never both run: the price query here and billing
		// setup below start only when not recovering.
		if(!shouldRecoverPurchases){
			String url="http://3gen.wikiapp.example/purchase_wrap.txt";
			if(logs)
				Log.d("PurchaseActivity","launch async query "+url);
			async=(AsyncQuery)new AsyncQuery().execute(url);
		}
		
		// prepare list which keeps track of downloading wiki
		shoppingList = new ArrayList<wikiItem>(); // keeps track of what was ordered as wiki
		// keeps a copy of the last shoppingList.
		shoppinglistcopy = new ArrayList<wikiItem>();
		spinnerRows= new ArrayList<Integer>();
		spinnerRows.add(R.id.offline_section_1);
		spinnerRows.add(R.id.offline_section_2);
		spinnerRows.add(R.id.offline_section_3);
		getIntent().getExtras();
		
		if(isPackagePro()) {
			setContentView(R.layout.offline_simple_purchase2_pro);
		} else {
			setContentView(R.layout.offline_simple_purchase2);
		}
		
		Button buy = (Button) findViewById(R.id.purchase_buy_pro_noads_button);
		
		// The buy button stays hidden and disabled until updateUi enables it.
		buy.setEnabled(false);
		buy.setVisibility(View.INVISIBLE);
		
		this.spinnertype="name";
		
		TextView barprice=(TextView) findViewById(R.id.bar_price);
		barprice.setText("0");

		if (!isPackagePro()) {
			newscheckbox=(CheckBox) findViewById(R.id.get_news_checkbox1);
			newscheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				public void onCheckedChanged(
						CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked) {
						// With a non-empty shopping list the box cannot be cleared; unchecking is
						// undone and the user is told news is included. With an empty list,
						// checking only shows a hint.
						if(shoppingList.size()>0) {
							buttonView.setChecked(true);
						}	else {
							Toast.makeText(mCtx, "Please select one wiki", Toast.LENGTH_SHORT).show();
						}
					} else {
						if(shoppingList.size()>0) {
							buttonView.setChecked(true);
							Toast.makeText(mCtx, "Newspapers are included!", Toast.LENGTH_SHORT).show();
						} else {
							buttonView.setChecked(false);
						}
					}		
				}});
		}
		
		if(!shouldRecoverPurchases) { // we can start iabsetup
			// compute your public key and store it in base64EncodedPublicKey
			StringBuilder sb=new StringBuilder();
			// The public key is the keys fragments joined in array order; reordering the array
			// changes the key and breaks signature checks.
			for(int i=0;i<keys.length;i++)
				sb.append(keys[i]);
			String base64EncodedPublicKey = sb.toString();
			// Create the helper, passing it our context and the public key to verify signatures with
			mHelper = new IabHelper(PurchaseActivity_simple2.this, base64EncodedPublicKey);
	
			// enable debug logging (for a production application, you should set this to false).
			mHelper.enableDebugLogging(true);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result)
				{
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						isIabSetupFailed=true;
						Log.d("PurchaseActivity", "Problem setting up In-app Billing: " + result);
					} else {
						Log.d("PurchaseActivity", "Hooray, IAB is fully set up!: " + result);
						availableProducts = new ArrayList<String>();
						availableProducts.add("mini");
						availableProducts.add("mini1");
						availableProducts.add("mini2");
						availableProducts.add("basic");
						availableProducts.add("basic1");
						availableProducts.add("basic2");
						availableProducts.add("advanced");
						availableProducts.add("advanced1");
						availableProducts.add("advanced2");
						availableProducts.add("expert");
						availableProducts.add("expert1");
						availableProducts.add("einstein");
						availableProducts.add("einstein1");
						availableProducts.add("xl");
						availableProducts.add("xxl");
						
						availableProducts.add("update_mini");
						availableProducts.add("update_basic");
						availableProducts.add("update_advanced");
						availableProducts.add("update_expert");
						availableProducts.add("update_einstein");
						
						availableProducts.add(SKU_UPGRADE_MINI_TO_EXPERT);
						availableProducts.add(SKU_UPGRADE_MINI_TO_EINSTEIN);
						availableProducts.add(SKU_UPGRADE_BASIC_TO_EXPERT);
						availableProducts.add(SKU_UPGRADE_BASIC_TO_EINSTEIN);
						availableProducts.add(SKU_UPGRADE_ADVANCED_TO_EXPERT);
						availableProducts.add(SKU_UPGRADE_ADVANCED_TO_EINSTEIN);
						availableProducts.add(SKU_UPGRADE_EXPERT_TO_EINSTEIN);
						// "platinum" is offered only in the non-pro package, matching the pro
						// checkbox path in updateUi.
						if(!isPackagePro())
							availableProducts.add("platinum");
						isIabSetup=true;
					}
					// This runs whether setup succeeded or failed; isIabSetup and isIabSetupFailed
					// tell the inventory query which case it is in.
					queryInventoryAsync();
				}
			});
	
			EditText promo=(EditText) findViewById(R.id.offline_section_promo2);
			promo.setFocusable(false);
			promo.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                launchRedeemPromoCodeOrOrderIdPriorAugust2013();
	            }
			});
		}
		
		if(!isPackagePro()) {
			CheckBox cb=(CheckBox) findViewById(R.id.get_pro_checkbox);
			cb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The pro box cannot be unchecked while the user is not premium and has wikis
					// selected.
					if (!((CheckBox)v).isChecked()) {
						if ((!mIsPremium)&&(shoppingList!=null)&&(shoppingList.size()>0))
							((CheckBox)v).setChecked(true);
					}
				}
			});
		}
		
		RelativeLayout rlforbutton=(RelativeLayout) findViewById(R.id.offline_add_section_01);
		final Button add4= new Button(mCtx);
		add4.setId(0x00001218);
		add4.setText(getResources().getString(R.string.offline_add_language));
		add4.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		RelativeLayout.LayoutParams parbutton= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,getPixelsFromDips(40));
		parbutton.setMargins(getPixelsFromDips(10), 0, 0, 0);
		parbutton.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		add4.setLayoutParams(parbutton);
		add4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each press uses the first remaining section id, up to three, and hides the
				// button once none are left.
				if (spinnerRows.size()>0) {
					int idLay=spinnerRows.get(0);
					ArrayList<String> langarray= new ArrayList<String>();
					ReadLanguageFromDb(langarray);
					PreferenceHandler ph = new PreferenceHandler(mCtx);
					String mylang=ph.getPreference(PreferenceHandler.LANGUAGE);
					// The extra spinner starts on the other language: "en" when the preference is
					// not "en", otherwise "fr".
					if(mylang.equals("en"))
						mylang="fr";
					else
						mylang="en";
					mylang=code2language(mylang);
					createSpinnerInLayout(idLay, mylang, langarray);
					spinnerRows.remove(0);
					if (spinnerRows.size()==0)
						add4.setVisibility(View.GONE);
				}
			}
		});
		rlforbutton.addView(add4);
		trackView("open_purchase_post_gingerbread");
		
		
		// While recovering, the result code is set to RECOVERED so the caller can tell this launch
		// copied over existing files rather than offering purchases.
		if(shouldRecoverPurchases) {
			_isRecovering=true;
			setResult(RECOVERED, getIntent());
			// asynktask to copy over files and data
			RecoverLocalWikiFilesAsynk asynk = (RecoverLocalWikiFilesAsynk) new RecoverLocalWikiFilesAsynk().execute();
		}
	}

	private boolean recoverLocalWikiFiles()
	{
		ArrayList<wikiItem> availableWikis=new ArrayList<wikiItem>();
		// go through list of languages
		final String[] languages = getResources().getStringArray(R.array.language_nodefault_url);
		ArrayList<String> uniqLang=new ArrayList<String>();
		// The resource array may repeat languages, so each is scanned only once.
		for (int i=0;i<languages.length;i++)
			if(!uniqLang.contains(languages[i]))
				uniqLang.add(languages[i]);
		// go through list of sizes
		final int sizes[] = {200, 500, 1000, 2000, 4000};
		final String names[] = { "mini", "basic", "advanced", "expert", "Einstein" };
		boolean ret=false;
		WikiDBHandler wh =  new WikiDBHandler(getApplicationContext());
		for(int k=0;k<uniqLang.size();k++) {
			String language=uniqLang.get(k);
			// sizes and names are parallel arrays: sizes[i] pairs with names[i], so both must keep
			// the same length and order.
			for(int i=0;i<sizes.length;i++) {
				int size = sizes[i];
				// Locale.US keeps the digits ASCII; size 500 and language value lang give
				// "500_lang.wiki" in the WikiApp folder on external storage.
				String filename=String.format(Locale.US, "%d_%s.wiki",size,language);
				java.io.File f=new java.io.File(Environment.getExternalStorageDirectory()+java.io.File.separator+"WikiApp", filename);
				if(f.exists()){
					if(logs) Log.d("PurchaseActivity", "Recovering " + filename);
					ContentResolver resolver=getApplicationContext().getContentResolver();
					ContentProviderClient remoteprovider=resolver.acquireContentProviderClient("uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews");
					dBProvider_wikinews client=((dBProvider_wikinews) remoteprovider.getLocalContentProvider());
					// The provider is reset to this file before the integrity check and version
					// read below; keep that order.
					client.resetDatabase(filename);
					remoteprovider.release();
					
					int version=-1;
					String status;
					if (wh==null) wh =  new WikiDBHandler(getApplicationContext());
					if (!wh.checkIntegrity()) {
						if(logs) Log.d("PurchaseActivity", "Trying to open Wiki: Wiki is CORRUPT");
						status=WikiInternalDbHandler.DB_CORRUPT;
					} else {
						version = wh.getDbVersion();
						if(logs) Log.d("PurchaseActivity", "Trying to open Wiki: Wiki is OK");
						status = WikiInternalDbHandler.DB_OK;
					}
					String dbname=names[i];
					String numart=getNumberArticlesFromLangAndName(language,dbname);
					availableWikis.add(new wikiItem(size, language, numart, version, dbname));
					
					long id;
					try {
						// check if we have it in internal db and then update or insert data
						Cursor c = internalDb.fetchWikiDbByLangAndSize(language, size);
						// An existing row for this language and size only gets its status updated;
						// otherwise a new row is inserted, with -1 as the third argument.
						if(c.getCount() > 0){
							int colid = c.getInt(c.getColumnIndexOrThrow("_id"));
							ret=ret || internalDb.updateWikiDbStatus(colid, status);
						}
						else {
							id=internalDb.insertWikiDb(language, size, -1, status, version);
							ret=ret || (id != -1);
						}
					}
					catch(SQLException e){
						e.printStackTrace();
						id=internalDb.insertWikiDb(language, size, -1, status, version);
						ret=ret || (id != -1);
					}
				}
			}
		}
		// True if at least one row was updated or inserted; false when no matching file exists on
		// storage.
		return ret;
	}
	
	private ArrayList<String> availableProducts=null;
	String spinnertype=null;
	
	private class wikiItem {
		private Integer size;
		private String language;
		private String dbname;
		private String numart;
		private Integer version;

		public wikiItem(Integer size, String language, String numart, Integer version, String dbname) {
			this.size = size;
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
			dbname=string;
		}
	}

	/**
	 * Static, so all instances share it; onCreate refills it with the three section ids.
	 */
	static ArrayList<Integer> spinnerRows;
	public ProgressDialog waitdialog;
	
	private static String SKU_UPGRADE_MINI_TO_EXPERT="upgrade_mini_to_expert";
	private static String SKU_UPGRADE_MINI_TO_EINSTEIN="upgrade_mini_to_einstein";
	private static String SKU_UPGRADE_BASIC_TO_EXPERT="upgrade_basic_to_expert";
	private static String SKU_UPGRADE_BASIC_TO_EINSTEIN="upgrade_basic_to_einstein";
	private static String SKU_UPGRADE_ADVANCED_TO_EXPERT="upgrade_advanced_to_expert";
	private static String SKU_UPGRADE_ADVANCED_TO_EINSTEIN="upgrade_advanced_to_einstein";
	private static String SKU_UPGRADE_EXPERT_TO_EINSTEIN="upgrade_expert_to_einstein";
	
	/** names of the states the Buy Button can have. */
	private enum BUYBUTTON{
		BUYNEW,
		UPDATE,
		UPGRADE
	};

	private WikiInternalDbHandler internalDb;

	IabHelper mHelper;
	private boolean isIabSetup=false;
	private boolean isIabSetupFailed=false;
	
	private boolean enableBuyButton=true;
	
	Integer test = 0;
	boolean logs=true;
	boolean mIsPro=false;
	boolean mIsPremium=false;

	private boolean _isRecovering=false;
	
	public void updateUi() {
		Button buy=(Button) findViewById(R.id.purchase_buy_pro_noads_button);
		buy.setEnabled(true);
		buy.setVisibility(View.VISIBLE);
		TextView tv=(TextView) findViewById(R.id.bar_price);
		String text=(String) tv.getText();
		
		ArrayList<String> langarray= new ArrayList<String>();
		ReadLanguageFromDb(langarray);
		PreferenceHandler ph = new PreferenceHandler(mCtx);
		String mylang=ph.getPreference(PreferenceHandler.LANGUAGE);
		mylang=code2language(mylang);
		// A spinner is added only when a section row remains and the database returned at least
		// one language.
		boolean canAdd=(spinnerRows.size()>0 ? true:false)
				& ( langarray.size()>0 ? true:false);
		
		if (canAdd) {
			createSpinnerInLayout(spinnerRows.get(0), mylang ,langarray);
			spinnerRows.remove(0);
		} else {
			try {
				if(waitdialog.isShowing()) waitdialog.dismiss();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		{
			setBuyButtonBehaviour(BUYBUTTON.BUYNEW);
		buy.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// check if something is in shoppinglist
				boolean	somedownload=false;
				
	        	if (shoppingList.size()>0)
	        		somedownload=true;

	        	if (enableBuyButton) {
	        		if(somedownload) {
	        			String sku=getSkuFromCredits(shoppingList);
	        			// A null sku means no product matches the selection; the string "null"
	        			// means prices are not known yet and the user is asked to wait.
	        			if (sku!=null) {
	        				Log.d("PurchaseActivity",sku);
	        				trackView("buy_pressed " + sku);
	        				// test == 1 skips billing and unlocks directly.
	        				if (test==1) {
	        					downloadWikis(shoppingList);
	        					unlockApp(1);
	        				} else {
	        					if (isThereEnoughFreeSpaceOnSD())
	        					{
	        						if (sku.equals("null")) {
	        							popupPleaseWait();
	        						} else {
	        							// More than one selected wiki goes through the upgrade
	        							// purchase; a single one goes through the larger database
	        							// dialog.
	        							if (shoppingList.size()>1) {
	        								onUpgradeButtonPressed(sku);
	        								} else
	        								popupBuyLargerDBDialog(sku);
	        						}
	        					} else 
	        						popupNotEnoughSpaceOnDevice();
	        				}
	       				} else {
	        				popupItemNotAvailable();
	        				trackView("buy_pressed sku=null");
	        			}
	        		} else {
	        			// With nothing selected, the button sells the pro upgrade, and only when
	        			// the pro box is checked.
	        			if (!isPackagePro()) {
	        				CheckBox cb= (CheckBox) findViewById(R.id.get_pro_checkbox);
	        				if(cb.isChecked()) {
	        					boolean unlock=true;
			        			if (test==1) 
			        				unlockApp(2);
			        			else {
				        			// A non-zero detectunlock result means the app is already
				        			// unlocked, so no purchase is started.
				        			unlock=(detectunlock()==0) ? false:true;
			        			if (!mIsPro)
					        			if (!unlock)
					        				onUpgradeButtonPressed("platinum");
					        			else {
					        				userAlreadyPro();
					        			}
			        			else
			        				userAlreadyPro();
		        				trackView("buy_pressed platinum");
			        			}
	        				}
	        			}
					}
				} else {
					popupDownloadRightAmount();
				}

			}


		});
}
		/// select language to be installed
		preselectPurchase();
		try {
			if(waitdialog.isShowing()) waitdialog.dismiss();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
