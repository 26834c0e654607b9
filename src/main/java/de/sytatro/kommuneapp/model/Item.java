/*
 * Mutable record of one list entry, filled field by field through setters and read by the list and
 * detail code. getFullUrl combines link with baseurl into an absolute address.
 */
package de.sytatro.kommuneapp.model;

import de.sytatro.kommuneapp.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class Item {
	private String id;
	private Date date;
	private String image;
	private String title;
	private String summary;
	private String link;
	private String contentType;
	private String baseurl;
	private int position;
	private Address address;
	private EventInfo eventInfo;
	/**
	 * Starts false, so an item only reports a differing date once a caller sets this flag.
	 */
	private boolean dateDifferentFromEvent = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getBaseurl() {
		return baseurl;
	}

	public void setBaseurl(String baseurl) {
		this.baseurl = baseurl;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public EventInfo getEventInfo() {
		return eventInfo;
	}

	public void setEventInfo(EventInfo eventInfo) {
		this.eventInfo = eventInfo;
	}

	/**
	 * Checks presence only: any EventInfo object counts, whatever it holds.
	 */
	public boolean hasEventInfo() {
		return eventInfo != null;
	}

	public boolean isDateDifferentFromEvent() {
		return dateDifferentFromEvent;
	}

	public void setDateDifferentFromEvent(boolean dateDifferentFromEvent) {
		this.dateDifferentFromEvent = dateDifferentFromEvent;
	}

	/**
	 * The link resolved against baseurl; an absolute link stays as it is. Null without a link.
	 */
	public String getFullUrl() {
		if (Util.isEmpty(link)) {
			return null;
		}
		try {
			// Resolution follows java.net.URL's relative rules: a base ending in a directory plus
			// the relative link p.html gives p.html inside that directory, and a link with its own
			// scheme replaces the base entirely; with an empty baseurl the link comes back
			// unchanged.
			return Util.isEmpty(baseurl) ? link : new URL(new URL(baseurl), link).toString();
		} catch (MalformedURLException e) {
			// A malformed baseurl, or a link with an unknown protocol, makes URL throw; the raw
			// link is then returned and the caller does not fail.
			return link;
		}
	}
}
