/*
 * Holds one hotel's name, coordinates, URL, star count and address in a mutable object; everything
 * except the star count can be changed after construction.
 */
package uk.co.jalrolix.wikiapp.geo;

public class HotelObject {

    private String hName;
	/**
	 * The coordinates are boxed Float values, so they can be null and callers must check before
	 * unboxing.
	 */
	private Float hLat;
	private Float hLng;
	private String hUrl;
    private int hStars;
    private String hAddress;
	
	public HotelObject(String name, Float lat, Float lng, String url, int stars, String address)
	{
		this.hName  = name;
		this.hLat = lat;
		this.hLng = lng;
		this.hUrl = url;
        this.hStars = stars;
        this.hAddress= address;
		}

	public void setName(String name)
    {
        this.hName = name;
    }

    public void setAddress(String name)
    {
        this.hAddress = name;
    }
	
	public void setUrl(String url)
    {
        this.hUrl = url;
    }
	
	public void setLatitude(Float lat)
    {
        this.hLat = lat;
    }
	
	public void setLongitude(Float lng)
    {
        this.hLng = lng;
    }
	
	public String getName()
    {                   
        return this.hName;
    }

	public String getAddress()
    {
        return this.hAddress;
    }
    
	public String getUrl()
    {
        return this.hUrl;
    }
    
	public Float getLatitude()
	{        
		return this.hLat;
    }        
	
	public Float getLongitude()
	{        
		 return this.hLng;
    } 
	
	
}
