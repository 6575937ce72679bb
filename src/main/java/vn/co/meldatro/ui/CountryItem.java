/*
 * Holds one country's name, code, flag value, time and availability; CountryList uses the FIELD_
 * strings as Intent extra keys when it returns a chosen country.
 */
package vn.co.meldatro.ui;

public class CountryItem {

	public final String FIELD_COUNTRY_CODE = "COUNTRY_CODE";
	public final String FIELD_COUNTRY_NAME = "COUNTRY_NAME";
	public final String FIELD_COUNTRY_FLAG = "COUNTRY_FLAG";
	public final String FIELD_COUNTRY_TIME = "COUNTRY_TIME";
	
	public String Name;
    public String Code;
    public int Flag;
    public String Time;
    public int available;
    
    CountryItem(String aName, String aCode, int aFlag, String aTime, int aAvailable)
    {
    	Name = aName;
    	Code = aCode;
    	Flag = aFlag;
    	Time = aTime;
    	available = aAvailable;
    }    
}
