package uk.co.jalrolix.wikiapp.offline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import uk.co.jalrolix.wikiapp.util.IabHelper;

/**
 * Purchase screen state. The mIsNNN flags mark owned SKUs per tier and its numbered repeats, shNNN
 * marks SKUs re-read by recoverOrderIds, and priceNNN holds store price strings.
 */
public class PurchaseActivity_simple2 extends Activity {

	public Integer availableCredits = 0;
	
	private WikiInternalDbHandler internalDb;
	
	IabHelper mHelper;

	private class wikiItem {
		private Integer size;
		private String language;
		private String numart;
		private Integer version;
		private String dbname;
		
		public wikiItem(Integer size, String language, String numart, Integer version,String dbname) {
			super();
			this.size = size;
			this.language = language;
			this.numart = numart;
			this.version = version;
			this.dbname=dbname;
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
		
		public void setSize(Integer size) {
			this.size=size;
		}
		
		public void setDbName(String dbname) {
			this.dbname=dbname;
		}
	}

	private ArrayList<wikiItem> shoppingList;

	public ProgressDialog waitdialog;
	
	boolean mIs200=false;
	boolean mIs201=false;
	boolean mIs202=false;
	boolean mIs500=false;
	boolean mIs501=false;
	boolean mIs502=false;
	boolean mIs1000=false;
	boolean mIs1001=false;
	boolean mIs1002=false;
	boolean mIs2000=false;
	boolean mIs2001=false;
	boolean mIs4000=false;
	boolean mIs4001=false;
	boolean mIs8000=false;
	boolean mIs16000=false;
	
	boolean mIsUpM2Ex=false;
	boolean mIsUpB2Ex=false;
	boolean mIsUpA2Ex=false;
	boolean mIsUpM2Ei=false;
	boolean mIsUpB2Ei=false;
	boolean mIsUpA2Ei=false;
	boolean mIsUpEx2Ei=false;
	
	boolean sh200=false;
	boolean sh201=false;
	boolean sh202=false;
	boolean sh500=false;
	boolean sh501=false;
	boolean sh502=false;
	boolean sh1000=false;
	boolean sh1001=false;
	boolean sh1002=false;
	boolean sh2000=false;
	boolean sh2001=false;
	boolean sh4000=false;
	boolean sh4001=false;
	boolean sh8000=false;
	boolean sh16000=false;
	
	String price200 = null;
	String price201 = null;
	String price202 = null;
	String price500 = null;
	String price501 = null;
	String price502 = null;
	String price1000 = null;
	String price1001 = null;
	String price2000 = null;
	String price2001 = null;
	String price4000 = null;
	String price4001 = null;
	String price8000 = null;
	String price8001 = null;
	String price16000 = null;
	String price16001 = null;

		/**
		 * Ottiene sku da crediti
		 */
		protected String getSkuFromCredits(ArrayList<wikiItem> shoppingList, boolean credits) {

			// Tier sizes in Mb. The name "Einstein" is capitalised here, while its SKU is
			// lowercase "einstein"; unknown names add nothing.
			Integer mbTot = 0;
			int i;
			for (i = 0; i < shoppingList.size(); i++) {
				if (shoppingList.get(i).getDbName().equals("mini")) {
					mbTot += 250;
				} else if (shoppingList.get(i).getDbName()
						.equals("basic")) {
					mbTot += 500;
				} else if (shoppingList.get(i).getDbName()
						.equals("advanced")) {
					mbTot += 1000;
				} else if (shoppingList.get(i).getDbName()
						.equals("expert")) {
					mbTot += 2000;
				} else if (shoppingList.get(i).getDbName()
						.equals("Einstein")) {
					mbTot += 4000;
				}
			}

			//xlwiki 8Gb
			//xxlwiki 16Gb
			Integer[] sizes = new Integer[] { 250, 500, 1000, 2000, 4000, 8000,16000 };

			// Rounds the total up to the next tier, e.g. 250 + 500 = 750 becomes 1000 and 2250
			// becomes 4000; totals of 250 or less, or above 16000, stay as they are.
			for (i = 0; i < sizes.length - 1; i++) {
				if (mbTot <= sizes[i + 1] && mbTot > sizes[i]) {
					mbTot = sizes[i + 1];
					break;
				}
			}
			
			// Credits are subtracted after rounding, so 1000 - 250 = 750 matches no tier below and
			// yields null.
			if (credits && availableCredits.compareTo(0) > 0) {
				mbTot -= availableCredits;
			}

			// Only exact tier totals map to a SKU; any other positive total returns null.
			if (mbTot == 250) {
				// A SKU is skipped only when owned and not flagged as recovered, so the first free
				// slot of base, "1", "2" wins; with all three taken the result is null.
				return mIs200 && !sh200 ? mIs201 && !sh201 ? mIs202 && !sh202 ? null : "mini2" : "mini1"
						: "mini";
			} else if (mbTot == 500) {
				return mIs500 && !sh500 ? mIs501 && !sh501 ? mIs502 && !sh502 ? null : "basic2" : "basic1"
						: "basic";
			} else if (mbTot == 1000) {
				return mIs1000 && !sh1000 ? mIs1001 && !sh1001 ? 
						mIs1002 && !sh1002 ? null :"advanced2"
						:"advanced1"
						: "advanced";
			} else if (mbTot == 2000) {
				return mIs2000 && !sh2000 ? mIs2001 && !sh2001 ? null :"expert1" : "expert";
			} else if (mbTot == 4000) {
				return mIs4000 && !sh4000 ? mIs4001 && !sh4001 ? null :"einstein1" : "einstein";
			}
			else if (mbTot == 8000) {
				// xl and xxl have a single SKU and ignore the recovered flags.
				return mIs8000 ?  null :"xl";
			}
			else if (mbTot == 16000) {
				return mIs16000 ?  null :"xxl";
			}
			else if (mbTot <= 0) {
				// Returns the string "null", not null, meaning credits cover the order;
				// getPriceFromSku turns it into "0.0 eu".
				return "null";
			}

			return null;
		}

		private String getPriceFromSku(String s) {
			// A null or unknown SKU gives an empty string; a known SKU whose price was never
			// loaded gives null.
			String ret = "";
			if (s != null) {
				if (s.equals("mini")) {
					ret = price200;
				} else if (s.equals("mini1")) {
					ret = price201;
				} else if (s.equals("mini2")) {
					ret = price202;
				} else if (s.equals("basic")) {
					ret = price500;
				} else if (s.equals("basic1")) {
					ret = price501;
				} else if (s.equals("basic2")) {
					ret = price502;
				} else if (s.equals("advanced")) {
					ret = price1000;
				} else if (s.equals("advanced1")) {
					ret = price1001;
				} else if (s.equals("expert")) {
					ret = price2000;
				} else if (s.equals("expert1")) {
					ret = price2001;
				} else if (s.equals("einstein")) {
					ret = price4000;
				} else if (s.equals("einstein1")) {
					ret = price4001;
				} else if (s.equals("xl")) {
					ret = price8000;
				} else if (s.equals("xl1")) {
					ret = price8001;
				} else if (s.equals("xxl")) {
					ret = price16000;
				} else if (s.equals("xxl1")) {
					ret = price16001;
				} else if (s.equals("null")) {
					ret = "0.0 eu";
				}
			}

			return ret;
		}

		protected String getNoDiscountFromCredits(ArrayList<wikiItem> shoppingList) {

			// Prices are summed in hundredths, e.g. "1.99" adds 199.0. Currency comes from the
			// last matched item; an empty list gives " 0.0".
			Float mbTot = 0.0f; //in centesimi!!!      
			String currency="";
			getSkuFromCredits(shoppingList);
			
			try{
				for (int i = 0; i < shoppingList.size(); i++) {
					if (shoppingList.get(i).getDbName().equals("mini")) {
						//returns [priceString, currency]
						String []s=priceStringToValueCurrency(price200);
						currency=s[1];
						mbTot += Float.valueOf(s[0])*100.0f;
					} else if (shoppingList.get(i).getDbName().equals("basic")) {
						String []s=priceStringToValueCurrency(price500);
						currency=s[1];
						mbTot += Float.valueOf(s[0])*100.0f;
					} else if (shoppingList.get(i).getDbName().equals("advanced")) {
						String []s=priceStringToValueCurrency(price1000);
						currency=s[1];
						mbTot += Float.valueOf(s[0])*100.0f;
					} else if (shoppingList.get(i).getDbName().equals("expert")) {
						String []s=priceStringToValueCurrency(price2000);
						currency=s[1];
						mbTot += Float.valueOf(s[0])*100.0f;
					} else if (shoppingList.get(i).getDbName().equals("Einstein")) {
						String []s=priceStringToValueCurrency(price4000);
						currency=s[1];
						mbTot += Float.valueOf(s[0])*100.0f;
					}
				}
			}catch(NumberFormatException e){
				e.printStackTrace();
				return null;
			}catch(ArrayIndexOutOfBoundsException e){
				e.printStackTrace();
				return null;
			}catch(NullPointerException e){
				e.printStackTrace();
				return null;
			}
			return currency+" "+String.valueOf(mbTot.floatValue()/100.0f);
		}

		private void onUpgradeButtonPressed(String sku) {
			Log.d("PurchaseActivity", "Upgrade button clicked; launching purchase flow for upgrade.");
	        try {
		        // 10001 is the request code IabHelper gets back in onActivityResult; the last
		        // argument is the developer payload.
		        mHelper.launchPurchaseFlow(this, sku, 10001, mPurchaseFinishedListener, "edoTextNumber1");
	        } catch (Exception e) {
	            e.printStackTrace();
	            Toast.makeText(this, "The link with Google Play was lost. Please try again.", Toast.LENGTH_LONG).show();
	    		// Result code 7 tells the caller the billing link failed; onActivityResult passes
	    		// the same code on from request 210476.
	    		setResult(7, getIntent());
	    		finish();
	        }
		}

		private void userAlreadyPro() {
			Toast.makeText(this, "You already enabled wiki pro", Toast.LENGTH_LONG).show();
		}


	@Override
		public void onDestroy() {
			if (mHelper != null)
				mHelper.dispose();
			mHelper = null;
			if (waitdialog != null && waitdialog.isShowing()) {
				waitdialog.dismiss();
			}
			// Below API 11 the database is opened explicitly in canWeRecoverLocalDownloadedWikis,
			// so it is closed here.
			if(Build.VERSION.SDK_INT<11){
				internalDb.close();
			}

			super.onDestroy();
		}

	@SuppressWarnings("deprecation")
	@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			Log.d("PurchaseActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

			// Pass on the activity result to the helper for handling
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to in-app
				// billing...
				
				if (requestCode == 210476) {
					if (resultCode == RESULT_OK) {
						finish();
					} else if (resultCode == 7) {
						setResult(7, getIntent());
						finish();
					}
				}
				
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d("PurchaseActivity", "onActivityResult handled by IABUtil.");
			}
		}

		protected boolean deleteFileBeforeUpdateUpgrade(wikiItem w) {
			// File names follow "<size>_<lang>.wiki" with sizes from getSizeFromDbName, so mini
			// files carry 200.
			String wikiSqlFile = String.format(Locale.US, "%d_%s.wiki",
					getSizeFromDbName(w.getDbName()), w.getLanguage());
			
			File f = new File(Environment.getExternalStorageDirectory() +
					File.separator + "WikiApp", wikiSqlFile);
							
			return true;
		}


		/**
		 * Calcola i crediti da restituire arrotondati per eccesso.
		 * 
		 * Esempi:
		 * P(60Mb) - I(30Mb) -> 250Mb
		 * P(250Mb) - I(0Mb) -> 250Mb
		 * P(250Mb) - I(250Mb) -> 0mb
		 * P(250Mb) - I(240Mb) -> 250Mb
		 * P(1000Mb) - I(250Mb) -> 1000Mb
		 * P(250Mb) - I(500Mb) -> 0Mb
		 */
		protected Integer calculateRoundedUpCredits(Integer mGp,Integer mIn){
			//purchased - installed
			int diff=mGp-mIn;
			// A difference of zero or less gives 0 credits; 1000 - 250 = 750 gives 1000.
			Integer credits=0;
			
			if(diff>0){
				if(diff<=250)
					credits=250;
				else if(diff>250 && diff<=500)
					credits=500;
				else if(diff>500 && diff<=1000)
					credits=1000;
				else if(diff>1000 && diff<=2000)
					credits=2000;
				else if(diff>2000 && diff<=4000)
					credits=4000;
				else if (diff>4000 && diff<=8000)
					credits=8000;
				else if (diff>8000)
					credits=16000;
			}

			return credits;
		}
		
		/**
		 * Reads the SKUs saved in preferences for a background recovering
		 * operation and marks each of them as purchased and already handled.
		 */
		protected void recoverOrderIds() {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Ten fixed keys; absent keys are skipped and unrecognised SKU values are ignored.
			final String strs[] = new String[] { RecoverDbIntentService.SKU_TO_RECOVER_00,
					RecoverDbIntentService.SKU_TO_RECOVER_01, RecoverDbIntentService.SKU_TO_RECOVER_02,
					RecoverDbIntentService.SKU_TO_RECOVER_03, RecoverDbIntentService.SKU_TO_RECOVER_04,
					RecoverDbIntentService.SKU_TO_RECOVER_05, RecoverDbIntentService.SKU_TO_RECOVER_06,
					RecoverDbIntentService.SKU_TO_RECOVER_07, RecoverDbIntentService.SKU_TO_RECOVER_08,
					RecoverDbIntentService.SKU_TO_RECOVER_09

			};

			for (int i = 0; i < strs.length; i++) {
				if (sp.contains(strs[i])) {
					String str = sp.getString(strs[i], "");
					if (str.equals("mini")) {
						// Both flags are set: mIs counts the SKU as owned, sh lets
						// getSkuFromCredits offer it again.
						mIs200 = true;
						sh200 = true;
					} else if (str.equals("mini1")) {
						mIs201 = true;
						sh201 = true;
					} else if (str.equals("mini2")) {
						mIs202 = true;
						sh202 = true;
					} else if (str.equals("basic")) {
						mIs500 = true;
						sh500 = true;
					} else if (str.equals("basic1")) {
						mIs501 = true;
						sh501 = true;
					} else if (str.equals("basic2")) {
						mIs502 = true;
						sh502 = true;
					} else if (str.equals("advanced")) {
						mIs1000 = true;
						sh1000 = true;
					} else if (str.equals("advanced1")) {
						mIs1001 = true;
						sh1001 = true;
					} else if (str.equals("advanced2")) {
						mIs1002 = true;
						sh1002 = true;
					} else if (str.equals("expert")) {
						mIs2000 = true;
						sh2000 = true;
					} else if (str.equals("expert1")) {
						mIs2001 = true;
						sh2001 = true;
					} else if (str.equals("einstein")) {
						mIs4000 = true;
						sh4000 = true;
					} else if (str.equals("einstein1")) {
						mIs4001 = true;
						sh4001 = true;
					} else if (str.equals("xl")) {
						mIs8000 = true;
						sh8000=true;
					} else if (str.equals("xxl")) {
						mIs16000 = true;
						sh16000=true;
					}
				}
			}// for `strs`
		}
		
		/**
		 * Returns the size in Mb (integer) of a {@code dbname}.
		 */
		private Integer getSizeFromDbName(String dbname){
			// Unknown names give 0. Mini is 200 here, matching file names, though it counts as 250
			// in purchase totals.
			Integer size=0;
			if(dbname.equals("mini"))
				size=200;
			else if(dbname.equals("basic"))
				size=500;
			else if(dbname.equals("advanced"))
				size=1000;
			else if(dbname.equals("expert"))
				size=2000;
			else if(dbname.equals("Einstein"))
				size=4000;
			return size;
		}
		
		/**
		 * Tries to recover local wikis whose entries in the internal database
		 * were lost: when the wiki files found on external storage add up to
		 * the data purchased from Google Play, they are inserted again.
		 * 
		 * @param GooglePlayMb Sum of all data purchased from Google Play
		 * @return {@code true} if at least one wiki was inserted again.
		 */
		protected boolean canWeRecoverLocalDownloadedWikis(int GooglePlayMb){
			boolean ret=false;
			if (internalDb == null) {
				internalDb = new WikiInternalDbHandler(getApplicationContext());
				if(Build.VERSION.SDK_INT<11){
					internalDb.open();
				}
			}
			
			// The first row is read before the loop, so an empty cursor adds nothing and
			// installedmb stays 0.
			Cursor c=internalDb.fetchAllPurchaseWikidb();
			
			String language;
			String numart = "";
			Integer size;
			Integer version;
			String dbname;
			int installedmb=0;
			
			ArrayList<wikiItem> availableWikis=new ArrayList<wikiItem>();
			
			if(c.moveToFirst()){
				
				size=c.getInt(c.getColumnIndexOrThrow("size"));
				language=c.getString(c.getColumnIndexOrThrow(("lang")));
				version=c.getInt(c.getColumnIndexOrThrow("version"));
				dbname=c
						.getString(c
								.getColumnIndexOrThrow("name"));
				// The stored size column is overwritten by the size derived from the name, so file
				// lookup uses the name alone.
				size=getSizeFromDbName(dbname);

				String filename = String.format(Locale.US,
						"%d_%s.wiki", size, language);
				
				File f = new File(Environment.getExternalStorageDirectory() +
						File.separator + "WikiApp", filename);
				
				if (f.exists()) {
					availableWikis.add(new wikiItem(size, language, numart, version,dbname));
					
					// Mini counts as 250 so installed Mb can be compared with purchased Mb, where
					// mini is 250.
					if(size==200)
						installedmb+=250;
					else
						installedmb+=size;
				}
				
				while(c.moveToNext()){
					size=c.getInt(c.getColumnIndexOrThrow("size"));
					language=c.getString(c.getColumnIndexOrThrow(("lang")));
					version=c.getInt(c.getColumnIndexOrThrow("version"));
					dbname=c
									.getString(c
											.getColumnIndexOrThrow("name"));

					size=getSizeFromDbName(dbname);

					filename = String.format(Locale.US,
							"%d_%s.wiki", size, language);

					f = new File(Environment.getExternalStorageDirectory() +
							File.separator + "WikiApp", filename);
					
					if (f.exists()) {
						availableWikis.add(new wikiItem(size, language, numart, version,dbname));
						if(size==200)
							installedmb+=250;
						else
							installedmb+=size;
						
					}
				}
				
			}
			c.close();
			
			// Wikis are reinserted only when installed files match purchases exactly, e.g. 750
			// bought against mini + basic files (250 + 500); any mismatch inserts nothing and
			// returns false.
			if(GooglePlayMb==installedmb){
				
				for(wikiItem w:availableWikis){
					// An insert result of -1 counts as failure; ret turns true after the first
					// success and stays true. Mini is stored with size 200.
					long success=internalDb.insertWikiDb(w.getLanguage(), w.getSize(), -1, WikiInternalDbHandler.DB_OK, w.getVersion());
					if (ret==false && success==-1)
						ret=false;
					else
						ret=true;
				}
				
			}
			return ret;
		}

		/**
		 * The parameters shadow the fields of the same names, so only the values the caller passes
		 * are counted; every SKU counts its full tier size.
		 */
		private Integer calculatePurchasedMb(boolean mIs200,
				boolean mIs201, boolean mIs202, boolean mIs500,
				boolean mIs501, boolean mIs502, boolean mIs1000,
				boolean mIs1001, boolean mIs2000, boolean mIs2001,
				boolean mIs4000, boolean mIs4001, 
				boolean mIs8000, boolean mIs16000) {
			Integer ret = 0;

			if (mIs200)
				ret += 250;
			if (mIs201)
				ret += 250;
			if (mIs202)
				ret += 250;
			if (mIs500)
				ret += 500;
			if (mIs501)
				ret += 500;
			if (mIs502)
				ret += 500;
			if (mIs1000)
				ret += 1000;
			if (mIs1001)
				ret += 1000;
			if (mIs2000)
				ret += 2000;
			if (mIs2001)
				ret += 2000;
			if (mIs4000)
				ret += 4000;
			if (mIs4001)
				ret += 4000;
			if (mIs8000)
				ret += 8000;
			if (mIs16000)
				ret += 16000;

			return ret;
		}
		
		/**
		 * Each upgrade counts the size of its target tier: 2000 for expert, 4000 for Einstein.
		 */
		private Integer calculatePurchasedUpgrades(){
			Integer ret=0;
			
			if(mIsUpM2Ex)
				ret+=2000;
			if(mIsUpB2Ex)
				ret+=2000;
			if(mIsUpA2Ex)
				ret+=2000;
			if(mIsUpM2Ei)
				ret+=4000;
			if(mIsUpB2Ei)
				ret+=4000;
			if(mIsUpA2Ei)
				ret+=4000;
			if(mIsUpEx2Ei)
				ret+=4000;
			
			return ret;
		}
		
	}
