/*
 * Lists the supported country codes, each with a flag and a local name, then saves the tapped code
 * under the "country" preference and closes. The codes come from the iso_values array, which backs
 * both the adapter's items and the lookup in getView.
 */
package uk.co.jalrolix.wikiapp.news;

import android.app.Activity;
import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import uk.co.jalrolix.wikiapp.R;

public class lang extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_popupcountry);

		// Each entry is a code string such as "IT"; the adapter turns it into a flag and a name
		// for display.
		String[] values = getResources().getStringArray(R.array.iso_values);
		// start the Activity with our Adapter to display
		// the country rows
		setListAdapter(new CountryArrayAdapter(this, values));

	}

	// method onListItemclick
	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);
		// get selected items
		Object o = this.getListAdapter().getItem(position);
		// getItem returns the raw code from the same array, so the stored value is a code such as
		// "GB", not the name shown in the row.
		final String keyword = o.toString();

		
		SharedPreferences prefsnull = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor putcountry = prefsnull.edit();
		putcountry.putString("country", keyword);
		
		// commit writes synchronously, so the new country is stored before finish closes this
		// screen.
		putcountry.commit();
		finish();

	}

	/**
	 * Draws each code as an icon plus a display name, and reuses row views through a ViewHolder.
	 */
	public class CountryArrayAdapter extends ArrayAdapter<String> {
		/**
		 * Caches a row's two child views, so recycled rows skip findViewById.
		 */
		public class ViewHolder {

			public ImageView image;

			public TextView text;

			
		}

		private final Activity context;
		/**
		 * The same array is passed to super, so names[position] and getItem(position) always
		 * match.
		 */
		private final String[] names;

		public CountryArrayAdapter(Activity context, String[] names) {
			super(context, R.layout.news_countryselect, names);
			this.context = context;
			this.names = names;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// reduce the number of lookup by storing the holder in the tag of
			// the view.
			ViewHolder holder;

			// A null convertView means there is no row to recycle, so one is inflated and its
			// holder is stored as the tag; otherwise the holder from that earlier inflation is
			// read back.
			if (convertView == null) {

				// Inflated without a parent; the ListView attaches the row itself once getView
				// returns it.
				convertView = context.getLayoutInflater().inflate(
						R.layout.news_countryselect, null);

				holder = new ViewHolder();

				holder.text = (TextView) convertView.findViewById(R.id.text1);

				holder.image = (ImageView) convertView.findViewById(R.id.icon);

				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			String s = names[position];

			// The text starts as the code itself and stays that way for any code that none of the
			// checks below match.
			holder.text.setText(s);
			// select icons and country names
			
			
			if (s.equals("IT")) {
				// Each check sets the icon and text for one code, and a string can equal only one
				// of them, so their order does not matter; "IT", for example, shows the it
				// drawable and "Italia".
				holder.image.setImageResource(R.drawable.it);
				holder.text.setText("Italia");
			}

			if (s.equals("AR")) {
				holder.image.setImageResource(R.drawable.ar);
				holder.text.setText("Argentina");
			}

			if (s.equals("US")) {
				holder.image.setImageResource(R.drawable.us);
				holder.text.setText("United States");
			}

			if (s.equals("GB")) {
				holder.image.setImageResource(R.drawable.gb);
				holder.text.setText("United Kindom");
			}

			
			if (s.equals("TR")) {
				holder.image.setImageResource(R.drawable.tr);
				// Names are written in the country's own language and script where the code
				// provides them, as with "TR" here.
				holder.text.setText("Türkiye");
				
			}

			if (s.equals("FR")) {
				holder.image.setImageResource(R.drawable.fr);
				holder.text.setText("France");
			}

			if (s.equals("ES")) {
				holder.image.setImageResource(R.drawable.es);
				holder.text.setText("España");
			}

			if (s.equals("JP")) {
				holder.image.setImageResource(R.drawable.jp);
				holder.text.setText("Nippon");
			}

			if (s.equals("DE")) {
				holder.image.setImageResource(R.drawable.de);
				holder.text.setText("Deutschland");
			}

			if (s.equals("CA")) {
				holder.image.setImageResource(R.drawable.ca);
				holder.text.setText("Canada");
			}

			if (s.equals("IN")) {
				holder.image.setImageResource(R.drawable.in);
				holder.text.setText("India (Bharôt)");
			}

			if (s.equals("CH")) {
				holder.image.setImageResource(R.drawable.ch);
				holder.text.setText("Schweiz");
			}

			if (s.equals("AU")) {
				holder.image.setImageResource(R.drawable.au);
				holder.text.setText("Australia");
			}

			if (s.equals("IE")) {
				holder.image.setImageResource(R.drawable.ie);
				holder.text.setText("Éire");
			}

			if (s.equals("RU")) {
				holder.image.setImageResource(R.drawable.ru);
				holder.text.setText("Россия");
			}

			if (s.equals("NL")) {
				holder.image.setImageResource(R.drawable.nl);
				holder.text.setText("Nederland");
			}

			if (s.equals("KR")) {
				holder.image.setImageResource(R.drawable.kr);
				// The Korean, Thai and Chinese entries add a Latin-script form after the native
				// name.
				holder.text.setText("한국 / 韓國 - Hanguk");
			}

			if (s.equals("MY")) {
				holder.image.setImageResource(R.drawable.my);
				holder.text.setText("Malaysia");
			}

			if (s.equals("HK")) {
				holder.image.setImageResource(R.drawable.hk);
				holder.text.setText("Hong Kong");
			}

			if (s.equals("TH")) {
				holder.image.setImageResource(R.drawable.th);
				holder.text.setText("เมืองไทย - Thailand");
			}

			if (s.equals("ID")) {
				holder.image.setImageResource(R.drawable.id);
				holder.text.setText("Indonesia");
			}

			if (s.equals("DK")) {
				holder.image.setImageResource(R.drawable.dk);
				holder.text.setText("Danmark");
			}

			if (s.equals("NO")) {
				holder.image.setImageResource(R.drawable.no);
				holder.text.setText("Norge");
			}

			if (s.equals("SE")) {
				holder.image.setImageResource(R.drawable.se);
				holder.text.setText("Sverige");
				
			}

			if (s.equals("AT")) {
				holder.image.setImageResource(R.drawable.at);
				holder.text.setText("Österreich");
			}

			if (s.equals("CN")) {
				holder.image.setImageResource(R.drawable.cn);
				holder.text.setText("中国 - Zhōngguó");
			}

			if (s.equals("BE")) {
				holder.image.setImageResource(R.drawable.be);
				holder.text.setText("Belgium");
			}

			if (s.equals("BR")) {
				holder.image.setImageResource(R.drawable.br);
				holder.text.setText("Brasil");
			}

			if (s.equals("CL")) {
				holder.image.setImageResource(R.drawable.cl);
				holder.text.setText("Chile");
			}

			if (s.equals("CZ")) {
				holder.image.setImageResource(R.drawable.cz);
				holder.text.setText("Česká republika");
			}

			if (s.equals("MX")) {
				holder.image.setImageResource(R.drawable.mx);
				holder.text.setText("México");
			}

			if (s.equals("PL")) {
				holder.image.setImageResource(R.drawable.pl);
				holder.text.setText("Polska");
			}

			if (s.equals("UA")) {
				holder.image.setImageResource(R.drawable.ua);
				holder.text.setText("Україна");
			}

			// Returns the new or recycled row with its text, and its icon for matched codes, set
			// for this position.
			return convertView;
		}

	}



}
