/*
 * Holds the parameters of one ad request: an optional ad name, genre and station format, a keyword
 * list, the wanted ad length and a latest-ad flag. Both constructors start with an empty keyword
 * list and a null genre and station format, and the no-argument one picks AdLength.TWENTY_SECOND.
 * toString and keywordsAsCommaDelimitedString both render the keywords as comma-separated text.
 */
package vallelin.sdk;

import java.util.ArrayList;
import java.util.Iterator;

import vallelin.sdk.model.AdLength;

public class AdRequest {
	private String adName;
	private ArrayList<String> keywords = new ArrayList<String>();
	private String genre;
	private String stationFormat;
	private AdLength length;
	private boolean latestAd;

	
	public AdRequest() {
		super();
		keywords = new ArrayList<String>();
		genre = null;
		stationFormat = null;
		length = AdLength.TWENTY_SECOND;
		setLatestAd(false);
	}

	/**
	 * Uses adLength as given, null included, and leaves latestAd at its field default of false.
	 */
	public AdRequest(AdLength adLength) {
		super();
		keywords = new ArrayList<String>();
		genre = null;
		stationFormat = null;
		length = adLength;
	}

	@Override
	/*
	 * Return a description of this ad request.
	 */
	public String toString() {
		String description = "\n\tAdRequest:\n\t"+length+"\n\t" +
							 "adName" + getAdName() + "\n\t" +
							 " \n\t" +
							 "genre: " + genre   + "\n\t" +
							 "stationFormat: " + stationFormat;
        
        if(keywords.size() > 0) {
        	description += "\n\tKeywords: ";
        	// Takes the first keyword off so it is written without a leading comma, then reinserts
        	// it at index 0 so the list ends as it was; keywords a, b, c give "Keywords: a, b, c".
        	String firstKeyword = keywords.remove(0);
        	description +=  firstKeyword;
        	Iterator<String> itr = keywords.iterator();
        	while(itr.hasNext()) {
        		description += ", " + itr.next();
        	}
        	keywords.add(0,firstKeyword);
        }
		return description;
	}
	
	/**
	 * Returns an empty string when there are no keywords; otherwise it builds the same labelled
	 * text that toString appends, with the same remove-and-reinsert of the first keyword.
	 */
	public String keywordsAsCommaDelimitedString() {
		String keys = "";
		if(keywords.size() > 0) {
        	keys += "\n\tKeywords: ";
        	String firstKeyword = keywords.remove(0);
        	keys +=  firstKeyword;
        	Iterator<String> itr = keywords.iterator();
        	while(itr.hasNext()) {
        		keys += ", " + itr.next();
        	}
        	keywords.add(0,firstKeyword);
        }
		return keys;
	}

	public String getAdName() {
		return adName;
	}

	public void setAdName(String adName) {
		this.adName = adName;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	/**
	 * Returns the stored list itself, so changes made through it show in this request.
	 */
	public ArrayList<String> getKeywords() {
		return keywords;
	}

	public void setKeywords(ArrayList<String> keywords) {
		this.keywords = keywords;
	}

	public void addKeyword(String keyword) {
		keywords.add(keyword);
	}

	public String getStationFormat() {
		return stationFormat;
	}

	public void setStationFormat(String stationFormat) {
		this.stationFormat = stationFormat;
	}

	public AdLength getLength() {
		return length;
	}

	public void setLength(AdLength length) {
		this.length = length;
	}

	public boolean isLatestAd() {
		return latestAd;
	}

	public void setLatestAd(boolean latestAd) {
		this.latestAd = latestAd;
	}
}
