/*
 * Serializable value holding one now-playing entry: track title, album, artist and album image,
 * plus name, image, show name, claim, a music flag and a song id. All fields are set by the
 * constructor and none are changed afterwards within this class, and only some of them have
 * getters. equals logs whether two entries matched.
 */
package com.calteto.nowplaying;

import android.util.Log;

import com.b.a.image.PlayerLog;

import java.io.Serializable;

public class NowPlayingInfo implements Serializable{
	
	/**
	 * The empty-string defaults are always overwritten by the constructor, so a null argument
	 * leaves the field null.
	 */
	private String title = "";
	private String album = "";
	private String artist = "";
	private String albumImage = "";
	private String name = "";
	private String image = "";
	private String showName = "";
	private String claim = "";
	private Boolean music = false;
	private Integer songId = 0;
		
	public NowPlayingInfo(String title, String album, String artist,
			String albumImage, String name, String image, String showName, 
			String claim, Boolean music, Integer songId) { 
		this.title = title;
		this.album = album;
		this.artist = artist;
		this.albumImage = albumImage;
		this.name = name;
		this.image = image;
		this.showName = showName;
		this.claim = claim;
		this.music = music;
		this.songId = songId;
	}
	
	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbumImage() {
		// Null is turned into an empty string only here; the other getters return null as stored.
		if (albumImage != null) {
			return albumImage;
		}
		else {
			return "";
		}
	}

	public String getName() {
		return name;
	}

	public String getClaim() {
		return claim;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean same = false;
		if (this == object) return true;
		if ((object instanceof NowPlayingInfo)) {
			NowPlayingInfo p = (NowPlayingInfo) object;
			same = false;
			// songId is not compared, so entries that differ only in song id are equal. A null
			// field equals only a null field.
			if ((title == null ? p.title == null : title.equals(p.title))
					&& (album == null ? p.album == null : album.equals(p.album)) 
					&& (artist == null ? p.artist == null : artist.equals(p.artist))
					&& (albumImage == null ? p.albumImage == null : albumImage.equals(p.albumImage)) 
					&& (name == null ? p.name == null : name.equals(p.name))
					&& (image == null ? p.image == null : image.equals(p.image))
					&& (showName == null ? p.showName == null : showName.equals(p.showName))
					&& (claim == null ? p.claim == null : claim.equals(p.claim)) 
					&& (music == null ? p.music == null : music.equals(p.music))) {
				same = true;
			}
			// Logs on every comparison with another NowPlayingInfo, but not for the identity
			// shortcut or for an argument of another type.
			if (same) {
				PlayerLog.log("same nowPlaying", Log.INFO);
			}
			else {
				PlayerLog.log("NOT same nowPlaying info", Log.INFO);
			}
		}
		return same;
	}

	public Boolean isMusic() {
		return music;
	}
	
}
