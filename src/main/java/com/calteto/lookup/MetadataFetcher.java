/*
 * Downloads now-playing metadata over HTTP and turns its XML into a NowPlayingInfo. fetchContent
 * returns the raw response body as a string. parseNowPlaying parses such a string with
 * MetadataXml, reads fields from the first Table element and the first AnimadorInfo element, and
 * builds one NowPlayingInfo from them. Both methods are static and share no state.
 */
package com.calteto.lookup;

import android.util.Log;

import com.b.a.image.PlayerLog;
import com.calteto.nowplaying.NowPlayingInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Has only static methods, so an instance carries nothing, and the constructor does no work beyond
 * Object's.
 */
public class MetadataFetcher {
	
	public MetadataFetcher() {
		super();
	}
	
	/**
	 * Returns the body of a GET request as a string, or null when the request or reading the body
	 * throws; the exception is only printed. The status code is not checked, so any response body
	 * is returned. A new client is made on every call and shut down before it returns.
	 */
	public static String fetchContent(String url) {
		String content = null;
		HttpClient client = new DefaultHttpClient();
    	try {
			HttpGet get = new HttpGet(url);
			HttpResponse responseGet = client.execute(get);
			HttpEntity resEntityGet = responseGet.getEntity();
			content = EntityUtils.toString(resEntityGet);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		// content is still null here when any of the three exceptions was caught, since the
		// assignment is the last step in the try.
		return content;
	}
	
	/**
	 * Returns null when the text does not parse, when it has no Table element, or when building
	 * the result throws; otherwise returns one NowPlayingInfo whose fields are chosen by the
	 * branches below.
	 */
	public static NowPlayingInfo parseNowPlaying(String metadata) {
		NowPlayingInfo parsed = null;
		Document doc = MetadataXml.parseXml(metadata);
	    if (doc == null) {
	    	// The whole raw text goes into the error log, and parsed stays null.
	    	PlayerLog.log("metadata not valid !!! - " + metadata, Log.ERROR);
	    }
	    else {
	    	// item(0) gives the first matching element, or null when the tag is absent, so a
	    	// missing Table makes the result null and a missing AnimadorInfo selects the branches
	    	// that pass empty strings for name and image.
	    	Element trackElement = (Element) doc.getElementsByTagName("Table").item(0);
	    	Element animadorElement = (Element) doc.getElementsByTagName("AnimadorInfo").item(0);
	    	try {	
	    		// DB_SONG_ID picks the field set: when it is absent or "0", title and artist come
	    		// from the DB_DALET_ fields, album is empty and songId is 0; otherwise
	    		// DB_SONG_NAME, DB_ALBUM_NAME and DB_LEAD_ARTIST_NAME are used and the id is
	    		// parsed, so "42" gives songId 42. Separately, an AnimadorInfo element supplies
	    		// NAME and IMAGE, and without one both are empty strings. Any exception here, such
	    		// as NumberFormatException for an id like "abc", is caught and leaves parsed null.
	    		parsed = 
	    			(trackElement != null) ? (
		    			(MetadataXml.getField(trackElement, "DB_SONG_ID") == null) ? 
		    				((animadorElement != null) ? 
		    					new NowPlayingInfo(MetadataXml.getField(trackElement, "DB_DALET_TITLE_NAME"), 
		    								"", 
		    								MetadataXml.getField(trackElement, "DB_DALET_ARTIST_NAME"), 
		    								MetadataXml.getField(trackElement, "DB_ALBUM_IMAGE"), 
		    								MetadataXml.getField(animadorElement, "NAME"), 
		    								MetadataXml.getField(animadorElement, "IMAGE"), 
		    								MetadataXml.getField(animadorElement, "SHOW_NAME"),
		    								MetadataXml.getField(trackElement, "CLAIM"),
		    								PlayerLog.parseBool(MetadataXml.getField(trackElement, "DB_IS_MUSIC")),
		    								Integer.valueOf(0))
		    					: new NowPlayingInfo(MetadataXml.getField(trackElement, "DB_DALET_TITLE_NAME"), 
				    					"", 
				    					MetadataXml.getField(trackElement, "DB_DALET_ARTIST_NAME"), 
				    					MetadataXml.getField(trackElement, "DB_ALBUM_IMAGE"), 
				    					"", 
				    					"", 
				    					MetadataXml.getField(animadorElement, "SHOW_NAME"),
				    					MetadataXml.getField(trackElement, "CLAIM"),
				    					PlayerLog.parseBool(MetadataXml.getField(trackElement, "DB_IS_MUSIC")),
				    					Integer.valueOf(0))
		    					) : ((MetadataXml.getField(trackElement, "DB_SONG_ID").equals("0")) ? 
		    								((animadorElement != null) ? 
				    					new NowPlayingInfo(MetadataXml.getField(trackElement, "DB_DALET_TITLE_NAME"), 
				    								"",
				    								MetadataXml.getField(trackElement, "DB_DALET_ARTIST_NAME"), 
				    								MetadataXml.getField(trackElement, "DB_ALBUM_IMAGE"), 
				    								MetadataXml.getField(animadorElement, "NAME"), 
				    								MetadataXml.getField(animadorElement, "IMAGE"), 
				    								MetadataXml.getField(animadorElement, "SHOW_NAME"),
				    								MetadataXml.getField(trackElement, "CLAIM"),
				    								PlayerLog.parseBool(MetadataXml.getField(trackElement, "DB_IS_MUSIC")),
				    								Integer.valueOf(0))
				    							: new NowPlayingInfo(MetadataXml.getField(trackElement, "DB_DALET_TITLE_NAME"), 
				    									"", 
				    									MetadataXml.getField(trackElement, "DB_DALET_ARTIST_NAME"), 
				    									MetadataXml.getField(trackElement, "DB_ALBUM_IMAGE"), 
				    									"", 
				    									"", 
				    									MetadataXml.getField(animadorElement, "SHOW_NAME"),
				    									MetadataXml.getField(trackElement, "CLAIM"),
				    									PlayerLog.parseBool(MetadataXml.getField(trackElement, "DB_IS_MUSIC")),
				    									Integer.valueOf(0))) 
		    								: ((animadorElement != null) ? 
													new NowPlayingInfo(MetadataXml.getField(trackElement, "DB_SONG_NAME"), 
													        MetadataXml.getField(trackElement, "DB_ALBUM_NAME"), 
															MetadataXml.getField(trackElement, "DB_LEAD_ARTIST_NAME"), 
															MetadataXml.getField(trackElement, "DB_ALBUM_IMAGE"), 
															MetadataXml.getField(animadorElement, "NAME"), 
															MetadataXml.getField(animadorElement, "IMAGE"), 
															MetadataXml.getField(animadorElement, "SHOW_NAME"),
															MetadataXml.getField(trackElement, "CLAIM"),
															PlayerLog.parseBool(MetadataXml.getField(trackElement, "DB_IS_MUSIC")),
															Integer.valueOf(MetadataXml.getField(trackElement, "DB_SONG_ID")))
														: new NowPlayingInfo (MetadataXml.getField(trackElement, "DB_SONG_NAME"), 
														        MetadataXml.getField(trackElement, "DB_ALBUM_NAME"), 
																MetadataXml.getField(trackElement, "DB_LEAD_ARTIST_NAME"), 
																MetadataXml.getField(trackElement, "DB_ALBUM_IMAGE"), 
																"", 
																"", 
																MetadataXml.getField(animadorElement, "SHOW_NAME"),
																MetadataXml.getField(trackElement, "CLAIM"),
																PlayerLog.parseBool(MetadataXml.getField(trackElement, "DB_IS_MUSIC")),
																Integer.valueOf(MetadataXml.getField(trackElement, "DB_SONG_ID"))))))
		    			: null;
	    	} catch (Exception e) {
	    	}
	    }
	    // Null on every failure path, so callers cannot tell which one occurred.
	    return parsed;
	}
}
