/*
 * Holds the fixed set of 500px feature options as query-string keys mapped to display labels,
 * filled once by init from the constructor. The list getters return only the labels, and
 * getKeyByValue maps a chosen label back to its key.
 */
package com.weltavo.fiveadvancedconfig.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Features {	 

	private HashMap<String, String> features = new HashMap<String, String>();
	
	public Features(){
		init();
	}
	
	private void init(){
		features.put("none", "(None)");
		features.put("?feature=popular", "Popular");
		features.put("?feature=upcoming", "Upcoming");
		features.put("?feature=editors", "Editor's");
		features.put("?feature=fresh_today", "Fresh (Today)");
		features.put("?feature=fresh_yesterday", "Fresh (Yesterday)");
		features.put("?feature=fresh_week", "Fresh (Week)");
	}
	
	public List<String> getAlphabeticList(){
		List<String> list = new ArrayList<String>();
		for (Map.Entry<String, String> entry : features.entrySet()){
			list.add(entry.getValue());
		}
		// The case-insensitive sort puts "(None)" first because '(' sorts before letters, then
		// Editor's, the three Fresh entries, Popular and Upcoming.
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
		return list;
	}
	
	/**
	 * Returns the labels in HashMap iteration order, which is unspecified; getAlphabeticList gives
	 * a stable order.
	 */
	public List<String> getList(){
		List<String> list = new ArrayList<String>();
		for (Map.Entry<String, String> entry : features.entrySet()){
			list.add(entry.getValue());
		}
		return list;
	}
	
	/**
	 * Reverse lookup, e.g. "Popular" gives "?feature=popular", and an unknown label gives null.
	 * Labels are unique, so the result does not depend on iteration order.
	 */
	public String getKeyByValue(String value) {
		for (Map.Entry<String, String> entry : features.entrySet()) {
			if (entry.getValue().equals(value)) {
				return entry.getKey();
			}
		}
		return null;
	}
}
