/*
 * Builds a fixed table of 28 category numbers, 0 to 27, and offers it either as a map or as a
 * sorted list of names. Each instance fills its own map in the constructor, so the table is
 * complete before any getter runs.
 */
package com.weltavo.fiveadvancedconfig.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each 500px category number to the name shown to the user and sent in the "only" query.
 */
public class Categories {

	private HashMap<Integer, String> categories = new HashMap<Integer, String>();

	public Categories(){
		init();
	}

	private void init(){
		categories.put(0, "Uncategorized");
		categories.put(1, "Celebrities");
		categories.put(2, "Film");
		categories.put(3, "Journalism");
		categories.put(4, "Nude");
		categories.put(5, "Black and White");
		categories.put(6, "Still Life");
		categories.put(7, "People");
		categories.put(8, "Landscapes");
		categories.put(9, "City and Architecture");
		categories.put(10, "Abstract");
		categories.put(11, "Animals");
		categories.put(12, "Macro");
		categories.put(13, "Travel");
		categories.put(14, "Fashion");
		categories.put(15, "Commercial");
		categories.put(16, "Concert");
		categories.put(17, "Sport");
		categories.put(18, "Nature");
		categories.put(19, "Performing Arts");
		categories.put(20, "Family");
		categories.put(21, "Street");
		categories.put(22, "Underwater");
		categories.put(23, "Food");
		categories.put(24, "Fine Art");
		categories.put(25, "Wedding");
		categories.put(26, "Transportation");
		categories.put(27, "Urban Exploration");
	}

	public Map<Integer, String> getCategories(){
		// Returns the map itself, not a copy, so a caller that changes it changes this instance's
		// table.
		return categories;
	}

	/**
	 * Names sorted case-insensitively, as Features sorts its labels.
	 */
	public List<String> getAlphabeticList(){
		// Only the names are kept; the numbers are dropped. Every name is different, so the list
		// always has 28 entries, led by "Abstract", "Animals" and "Black and White".
		List<String> list = new ArrayList<String>(categories.values());
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
		return list;
	}
}
