package uk.co.jalrolix.wikiapp.offline;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.widget.Toast;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import uk.co.jalrolix.wikiapp.R;

/**
 * Purchase state for wiki downloads. mIs flags mark bought slots, sh flags mark slots already
 * taken by wikis in the internal db, and the price strings hold the price shown for each slot.
 */
public class PurchaseActivity_simple2 extends Activity {

	private ArrayList<wikiItem> shoppingList;

	/** Database wrapper */
	private WikiInternalDbHandler internalDb;

	/**
	 * Each size has numbered slots: 200, 201 and 202 are three slots of size 200. setPriceFromSize
	 * offers the first slot of a size whose flag is still false.
	 */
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

	/**
	 * Set by countMbInInternalDb. Each usable wiki of a size takes the next free slot of that
	 * size. Wikis beyond the last slot take none.
	 */
	boolean sh200 = false;
	boolean sh201 = false;
	boolean sh202 = false;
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
	 * Each price is parsed by priceStringToValueCurrency into a value and a currency.
	 * calculatePurchasedMoney parses every one of them.
	 */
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
	String price16000 = null;

	/** Inner class used just to host sizes and language and narticles */
	private class wikiItem {
		private Integer size;
		private String language;
		private Integer version;
		private String numart;
		private String dbname;

		public wikiItem(Integer s, String l, String n, Integer v, String name) {
			this.size = s;
			this.language = l;
			this.numart = n;
			this.version = v;
			this.dbname = name;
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

		public void setDbName(String dbName) {
			this.dbname = dbName;
		}
	};

	private Context mCtx = this;

	/** This method return the total purchase */
	private String calculatePurchasedMoney() {

		// Stays empty if any price fails to parse as a float.
		String ret = "";
		
		try {
			// All prices are parsed before any flag is checked, so one unparsable price empties
			// the total, even for slots that were not bought.
			Float p200;
			p200 = Float.valueOf(priceStringToValueCurrency(price200)[0])
					.floatValue();
			Float p201;
			p201 = Float.valueOf(priceStringToValueCurrency(price201)[0])
					.floatValue();

			Float p202;
			p202 = Float.valueOf(priceStringToValueCurrency(price202)[0])
					.floatValue();

			Float p500;
			p500 = Float.valueOf(priceStringToValueCurrency(price500)[0])
					.floatValue();

			Float p501;
			p501 = Float.valueOf(priceStringToValueCurrency(price501)[0])
					.floatValue();

			Float p502;
			p502 = Float.valueOf(priceStringToValueCurrency(price502)[0])
					.floatValue();

			Float p1000;
			p1000 = Float.valueOf(priceStringToValueCurrency(price1000)[0])
					.floatValue();

			Float p1001;
			p1001 = Float.valueOf(priceStringToValueCurrency(price1001)[0])
					.floatValue();

			Float p2000;
			p2000 = Float.valueOf(priceStringToValueCurrency(price2000)[0])
					.floatValue();

			Float p2001;
			p2001 = Float.valueOf(priceStringToValueCurrency(price2001)[0])
					.floatValue();

			Float p4000;
			p4000 = Float.valueOf(priceStringToValueCurrency(price4000)[0])
					.floatValue();

			Float p4001;
			p4001 = Float.valueOf(priceStringToValueCurrency(price4001)[0])
					.floatValue();

			Float p8000;
			p8000 = Float.valueOf(priceStringToValueCurrency(price8000)[0])
					.floatValue();

			// The currency comes from price16000 only, so the total assumes every price uses that
			// currency.
			String tmp[];
			tmp = priceStringToValueCurrency(price16000);
			Float p16000;
			p16000 = Float.valueOf(tmp[0])
					.floatValue();

			// Summed as float and rounded only when formatted. For example, bought slots at 1.99
			// and 4.99 with currency "$" give " $6.98".
			Float purchase = (float) 0.0;

			if (mIs200) {
				purchase += p200;
			}
			if (mIs201) {
				purchase += p201;
			}
			if (mIs202) {
				purchase += p202;
			}
			if (mIs500) {
				purchase += p500;
			}
			if (mIs501) {
				purchase += p501;
			}
			if (mIs502) {
				purchase += p502;
			}
			if (mIs1000) {
				purchase += p1000;
			}
			if (mIs1001) {
				purchase += p1001;
			}
			if (mIs2000) {
				purchase += p2000;
			}
			if (mIs2001) {
				purchase += p2001;
			}
			if (mIs4000) {
				purchase += p4000;
			}
			if (mIs4001) {
				purchase += p4001;
			}
			if (mIs8000) {
				purchase += p8000;
			}
			if (mIs16000) {
				purchase += p16000;
			}

			String currency = tmp[1];
			// Locale.US keeps a dot as the decimal separator whatever the device locale.
			ret = String.format(Locale.US, " %s%.2f", currency, purchase);

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/** Shows a long toast with the given text and finishes the activity */
	protected void finishWithAToast(String byeString) {
		
		// The toast is shown before finish(), and it stays visible after the activity closes.
		Toast tmp = Toast.makeText(mCtx, byeString, Toast.LENGTH_LONG);
		tmp.show();
		finish();

	};

	/** Helper method which set price from 'size' */
	private String setPriceFromSize(Integer size) {

		// Returned when the size is not one of those listed below, or when every slot of that size
		// is already bought.
		String price = getResources().getString(R.string.offline_not_available);

		// size is unboxed for these comparisons, so a null size throws NullPointerException.
		if (size == 200) {
			// Slots are tried in order. With mIs200 true and mIs201 false, price201 is offered.
			if (!mIs200)
				price = price200;
			else if (!mIs201)
				price = price201;
			else if (!mIs202)
				price = price202;
		} else if (size == 500) {
			if (!mIs500)
				price = price500;
			else if (!mIs501)
				price = price501;
			else if (!mIs502)
				price = price502;
		} else if (size == 1000) {
			if (!mIs1000)
				price = price1000;
			else if (!mIs1001)
				price = price1001;
		} else if (size == 2000) {
			// Sizes 2000 and up offer only their first slot here.
			if (!mIs2000)
				price = price2000;
		} else if (size == 4000) {
			if (!mIs4000)
				price = price4000;
		} else if (size == 8000) {
			if (!mIs8000)
				price = price8000;
		} else if (size == 16000) {
			if (!mIs16000)
				price = price16000;
		}

		return price;
	}
	
	/**
	 * Sums the MB of the usable wikis in the internal db and marks which
	 * size slots are already taken
	 */
	private Integer countMbInInternalDb() {

		// Open shared database
		if(internalDb == null) {
			// Created lazily and shared by every helper in this class. open() is called here only
			// below Honeycomb.
			internalDb = new WikiInternalDbHandler(getApplicationContext());
			
			// Note that the open may actually need to read the database
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				internalDb.open();
			}
		}
		Integer mb = 0;
		Cursor c = internalDb.fetchAllWikiInInternalDB();
		// Taken before the cursor is read and closed, for the empty-db case at the end.
		int wikis = c.getCount();
		if (c.moveToFirst()) {
			do {
				int size = c.getInt(c
						.getColumnIndexOrThrow("size"));

				String status = c.getString(c
						.getColumnIndexOrThrow("status"));
				// Only wikis in these three states count. Any other state sets size to 0, so the
				// wiki takes no slot below.
				if (status.equals(WikiInternalDbHandler.DB_OK)
						|| status.equals(WikiInternalDbHandler.DB_DOWNLOADING)
						|| status.equals(WikiInternalDbHandler.OPEN_DB)) {
					// A 200 wiki adds 250 MB. Two 200 wikis and one 500 wiki give 250 + 250 + 500
					// = 1000.
					if (size == 200)
						mb += 250;
					else
						mb += size;
				} else
					size = 0;

				
				// Slots fill in order: base flag, then the 1 flag, then the 2 flag. Once all are
				// set, further wikis of this size change nothing.
				if (size == 250) {
					if (sh200)
						if (sh201)
							if (!sh202)
								sh202 = true;
							else
								;
						else
							sh201 = true;
					else
						sh200 = true;
				} else if (size == 500) {
					if (sh500)
						if (sh501)
							if (!sh502)
								sh502 = true;
							else
								;
						else
							sh501 = true;
					else
						sh500 = true;
				} else if (size == 1000) {
					if (sh1000)
						if (sh1001)
							if (!sh1002)
								sh1002 = true;
							else
								;
						else
							sh1001 = true;
					else
						sh1000 = true;
				} else if (size == 2000) {
					// 2000 and 4000 track two slots each. 8000 and 16000 take no slot in this
					// loop.
					if (sh2000)
						if (sh2001)
							;
						else
							sh2001 = true;
					else
						sh2000 = true;
				} else if (size == 4000) {
					if (sh4000)
						if (sh4001)
							;
						else
							sh4001 = true;
					else
						sh4000 = true;
				}

			} while (c.moveToNext());
		}
		c.close();

		// With no wikis in the internal db, the taken flags copy the purchase flags, so bought
		// slots still count as taken.
		if (wikis == 0) {
			if (mIs200)
				sh200 = true;
			if (mIs201)
				sh201 = true;
			if (mIs202)
				sh202 = true;

			if (mIs500)
				sh500 = true;
			if (mIs501)
				sh501 = true;
			if (mIs502)
				sh502 = true;

			if (mIs1000)
				sh1000 = true;
			if (mIs1001)
				sh1001 = true;
			if (mIs1002)
				sh1002 = true;

			if (mIs2000)
				sh2000 = true;
			if (mIs2001)
				sh2001 = true;

			if (mIs4000)
				sh4000 = true;
			if (mIs4001)
				sh4001 = true;

			if (mIs8000)
				sh8000 = true;
			if (mIs8001)
				sh8001 = true;

			if (mIs16000)
				sh16000 = true;
		}
		
		return mb;
	}

	/** This method read the internal db and fill the Array placed as argument */
	private void ReadLanguageFromDb(ArrayList<String> strarr) {
		// Open shared database
		if(internalDb == null) {
			internalDb = new WikiInternalDbHandler(getApplicationContext());
			
			// Note that the open may actually need to read the database
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				internalDb.open();
			}
		}
		// Rows with a null lang are skipped. strarr is only appended to, never cleared.
		Cursor c = internalDb.fetchPurchaseDbLangGrouped();

		if (c.moveToFirst()) {
			do {

				String lang = c.getString(c
						.getColumnIndexOrThrow("lang"));

				if (lang != null)
					strarr.add(code2language(lang));
			} while (c.moveToNext());
		}
		c.close();
	}

	/** This methos create a 'ArrayList<wikiItem> wikilist' from a 'lang' */
	private void getArrayListWikiForLang(String lang,
			ArrayList<wikiItem> wikilist) {

		// Open shared database
		if(internalDb == null) {
			internalDb = new WikiInternalDbHandler(getApplicationContext());
			
			// Note that the open may actually need to read the database
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				internalDb.open();
			}
		}
		Cursor c = internalDb.fetchPurchaseDbByLang(lang);

		if (c.moveToFirst()) {
			do {
				Boolean exsistinSL = false;
				// The size and version columns are read with getInt, so a null column value comes
				// back as 0.
				Integer size = c.getInt(c
						.getColumnIndexOrThrow("size"));
				Integer version = c.getInt(c
						.getColumnIndexOrThrow("version"));
				String namedb = c.getString(c
						.getColumnIndexOrThrow("name"));

				String numart = getNumberArticlesFromLangAndName(lang, namedb);
				wikiItem s = new wikiItem(size, lang, numart, version, namedb);

				// Leaves out any wiki whose language and size are already in shoppingList.
				if (shoppingList != null && shoppingList.size() > 0) {
					for (wikiItem i : shoppingList) {
						// compareTo compares the Integer values, not the references of the boxed
						// objects.
						if (i.getLanguage().equals(s.getLanguage())
								&& i.getSize().compareTo(s.getSize()) == 0)
							exsistinSL = true;
					}
				}

				if (!exsistinSL)
					wikilist.add(s);

			} while (c.moveToNext());
		}

		c.close();
	}

	/** This method return the number of articles, given the language and the size */
	private String getNumberArticlesFromLangAndSize(String language, Integer size) {

		// Stays null when no row has this size and the fallback table has no entry for it.
		String narticles = null;

		// get the number of articles from db (if exists)
		boolean someException = false;
		try {
			// Open shared database
			if(internalDb == null) {
				internalDb = new WikiInternalDbHandler(getApplicationContext());
				
				// Note that the open may actually need to read the database
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					internalDb.open();
				}
			}
			Cursor c = internalDb.fetchPurchaseDbByLang(language);
			Integer numarticles = 0;

			if (c.moveToFirst()) {
				do {
					Integer s = c.getInt(c.getColumnIndexOrThrow("size"));
					// equals compares values, and the first row with a matching size wins.
					if (s.equals(size)) {
						numarticles = c.getInt(c
								.getColumnIndexOrThrow("narticles"));
						// Grouped by the default locale, for example "90,000" in English. The
						// fallback strings below use apostrophes instead.
						narticles = NumberFormat.getIntegerInstance().format(
								numarticles);
						break;
					}
				} while (c.moveToNext());
			}
			c.close();
		} catch (IllegalArgumentException e) {
			// getColumnIndexOrThrow throws this when a column is missing.
			someException = true;
			e.printStackTrace();
		} catch (SQLException e) {
			someException = true;
			e.printStackTrace();
		}

		// fallback in case of db error
		if (someException) {
			// Used only when the db query or a column lookup threw. A language and size pair not
			// listed here leaves narticles null.
			if (language.equals("ar") && size == 200)
				narticles = "90'000";
			if (language.equals("ar") && size == 500)
				narticles = "180'000";
			if (language.equals("cs") && size == 200)
				narticles = "100'000";
			if (language.equals("cs") && size == 500)
				narticles = "350'000";
			if (language.equals("da") && size == 200)
				narticles = "200'000";
			if (language.equals("de") && size == 200)
				narticles = "20'000";
			if (language.equals("de") && size == 500)
				narticles = "70'000";
			if (language.equals("de") && size == 1000)
				narticles = "190'000";
			if (language.equals("de") && size == 2000)
				narticles = "560'000";
			if (language.equals("de") && size == 4000)
				narticles = "1'500'000";
			if (language.equals("en") && size == 200)
				narticles = "15'000";
			if (language.equals("en") && size == 500)
				narticles = "40'000";
			if (language.equals("en") && size == 1000)
				narticles = "110'000";
			if (language.equals("en") && size == 2000)
				narticles = "300'000";
			if (language.equals("en") && size == 4000)
				narticles = "880'000";
			if (language.equals("es") && size == 200)
				narticles = "25'000";
			if (language.equals("es") && size == 500)
				narticles = "90'000";
			if (language.equals("es") && size == 1000)
				narticles = "250'000";
			if (language.equals("es") && size == 2000)
				narticles = "890'000";
			if (language.equals("fi") && size == 200)
				narticles = "110'000";
			if (language.equals("fi") && size == 500)
				narticles = "340'000";
			if (language.equals("fr") && size == 200)
				narticles = "20'000";
			if (language.equals("fr") && size == 500)
				narticles = "80'000";
			if (language.equals("fr") && size == 1000)
				narticles = "210'000";
			if (language.equals("fr") && size == 2000)
				narticles = "690'000";
			if (language.equals("he") && size == 200)
				narticles = "80'000";
			if (language.equals("he") && size == 500)
				narticles = "170'000";
			if (language.equals("hu") && size == 200)
				narticles = "70'000";
			if (language.equals("hu") && size == 500)
				narticles = "210'000";
			if (language.equals("it") && size == 200)
				narticles = "25'000";
			if (language.equals("it") && size == 500)
				narticles = "90'000";
			if (language.equals("it") && size == 1000)
				narticles = "270'000";
			if (language.equals("it") && size == 2000)
				narticles = "910'000";
			if (language.equals("ja") && size == 200)
				narticles = "20'000";
			if (language.equals("ja") && size == 500)
				narticles = "60'000";
			if (language.equals("ja") && size == 1000)
				narticles = "170'000";
			if (language.equals("ja") && size == 2000)
				narticles = "620'000";
			if (language.equals("ko") && size == 200)
				narticles = "100'000";
			if (language.equals("ko") && size == 500)
				narticles = "210'000";
			if (language.equals("nl") && size == 200)
				narticles = "100'000";
			if (language.equals("nl") && size == 500)
				narticles = "300'000";
			if (language.equals("nl") && size == 1000)
				narticles = "700'000";
			if (language.equals("nl") && size == 2000)
				narticles = "1'300'000";
			if (language.equals("no") && size == 200)
				narticles = "140'000";
			if (language.equals("no") && size == 500)
				narticles = "410'000";
			if (language.equals("pl") && size == 200)
				narticles = "50'000";
			if (language.equals("pl") && size == 500)
				narticles = "160'000";
			if (language.equals("pl") && size == 1000)
				narticles = "410'000";
			if (language.equals("pl") && size == 2000)
				narticles = "860'000";
			if (language.equals("pt") && size == 200)
				narticles = "40'000";
			if (language.equals("pt") && size == 500)
				narticles = "170'000";
			if (language.equals("pt") && size == 1000)
				narticles = "620'000";
			if (language.equals("ro") && size == 200)
				narticles = "150'000";
			if (language.equals("ro") && size == 500)
				narticles = "350'000";
			if (language.equals("ru") && size == 200)
				narticles = "25'000";
			if (language.equals("ru") && size == 500)
				narticles = "90'000";
			if (language.equals("ru") && size == 1000)
				narticles = "240'000";
			if (language.equals("ru") && size == 2000)
				narticles = "750'000";
			if (language.equals("sr") && size == 200)
				narticles = "80'000";
			if (language.equals("sr") && size == 500)
				narticles = "180'000";
			if (language.equals("sv") && size == 200)
				narticles = "120'000";
			if (language.equals("sv") && size == 500)
				narticles = "400'000";
			if (language.equals("sv") && size == 1000)
				narticles = "750'000";
			if (language.equals("th") && size == 200)
				narticles = "130'000";
			if (language.equals("tr") && size == 200)
				narticles = "90'000";
			if (language.equals("tr") && size == 500)
				narticles = "190'000";
			if (language.equals("zh") && size == 200)
				narticles = "40'000";
			if (language.equals("zh") && size == 500)
				narticles = "170'000";
			if (language.equals("zh") && size == 1000)
				narticles = "550'000";
		}
		return narticles;
	}
}
