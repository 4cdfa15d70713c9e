/*
 * Holds one geo-located wiki article and passes it between components as a Parcelable, so lists of
 * these objects can travel in intent extras. It is built either from the string columns read back
 * from the database or from a parcel.
 */
package uk.co.jalrolix.wikiapp.geo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable geo-located wiki article.
 */

public class GeoWiki implements Parcelable {
	
	private static final long serialVersionUID = 1L;
	// Basic Components we want to get from this object.

	int idarticle = 0;
	String name = null;
	Double lat = null;
	Double lng = null;
	int rank = 0;
	String article = null;
	String urlimage = null;

	public static final Parcelable.Creator<GeoWiki> CREATOR = new Parcelable.Creator<GeoWiki>() {
		public GeoWiki createFromParcel(Parcel source) {
			return new GeoWiki(source);
		}

		public GeoWiki[] newArray(int size) {
			return new GeoWiki[size];
		}
	};

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so a change to one method
	 * must be mirrored in the other.
	 */
	public GeoWiki(Parcel parcel) {
		idarticle = parcel.readInt();
		name = parcel.readString();
		// readValue restores a null coordinate, which writeValue accepts and writeDouble would
		// not.
		lat = (Double) parcel.readValue(Double.class.getClassLoader());
		lng = (Double) parcel.readValue(Double.class.getClassLoader());
		rank = parcel.readInt();
		article = parcel.readString();
		urlimage = parcel.readString();
	}

	public GeoWiki(String idart, String names, String lats, String lngs, String _rank, String _article, String _urlimage) {

		// If there's no id or ranking we are forced to set 0
		// to be inserted in the sqlite db

		try {
			idarticle = Integer.valueOf(idart);
		} catch (NumberFormatException e) {
			idarticle = 0;
		}

		name = names;

		article = _article;

		urlimage = _urlimage;

		try {
			// A coordinate that is null or not a number stays null instead of failing
			// construction.
			lat = Double.parseDouble(lats);
		} catch (NumberFormatException | NullPointerException e) {
			lat = null;
		}

		try {
			lng = Double.parseDouble(lngs);
		} catch (NumberFormatException | NullPointerException e) {
			lng = null;

		}

		try {
			rank = Integer.valueOf(_rank);
		} catch (NumberFormatException e) {
			rank = 0;
		}
		

	}

	public int getIdArticle() {
		return idarticle;
	}

	public String getName() {
		String result = null;
		if (name != null)
			result = name;
		return result;
	}

	public Double getLat() {
		Double result = null;
		if (lat != null)
			result = lat;
		return result;
	}

	public Double getLng() {
		Double result = null;
		if (lng != null)
			result = lng;
		return result;
	}

	public int getRanking() {
		int result = 0;
		// A negative rank is reported as 0.
		if (rank >= 0)
			result = rank;
		return result;
	}

	public String getArticle() {
		String result = null;
		if (article != null)
			result = article;
		return result;
	}

	public String getUrlImage() {
		String result = null;
		if (urlimage != null)
			result = urlimage;
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(idarticle);
		dest.writeString(name);
		dest.writeValue(lat);
		dest.writeValue(lng);
		dest.writeInt(rank);
		dest.writeString(article);
		dest.writeString(urlimage);

	}

}
