package de.sytatro.kommuneapp.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One list of the service directory: a title and groups of cells, as loaded from baseUrl.
 */
public class Wrapper {
	private String title;
	private String baseUrl;
	private List<Group> groups = new ArrayList<Group>();

	public String getTitle() {
		return title;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public List<Group> getGroups() {
		return groups;
	}

	/**
	 * Reads {"title", "groups": [{"header", "cells": [{"text", "label", "image", "subview",
	 * "action"}]}]}. Content that is no such JSON (an HTML page) gives a wrapper without groups.
	 */
	public static Wrapper createWrapperFromJsonString(String json, String url) {
		Wrapper wrapper = new Wrapper();
		wrapper.baseUrl = url;
		try {
			JSONObject jsonWrapper = new JSONObject(json);
			wrapper.title = jsonWrapper.optString("title", null);
			JSONArray jsonGroups = jsonWrapper.optJSONArray("groups");
			for (int i = 0; jsonGroups != null && i < jsonGroups.length(); i++) {
				JSONObject jsonGroup = jsonGroups.getJSONObject(i);
				Group group = new Group(wrapper, jsonGroup.optString("header", null));
				JSONArray jsonCells = jsonGroup.optJSONArray("cells");
				for (int j = 0; jsonCells != null && j < jsonCells.length(); j++) {
					JSONObject c = jsonCells.getJSONObject(j);
					group.getCells().add(new Cell(group, c.optString("text", null), c.optString("label", null),
							c.optString("image", null), c.optString("subview", null), c.optString("action", null)));
				}
				wrapper.groups.add(group);
			}
		} catch (JSONException e) {
			Log.i("KommuneApp", "No directory list at " + url);
			wrapper.groups.clear();
		}
		return wrapper;
	}
}
