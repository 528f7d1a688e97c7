/*
 * Mutable record describing one app by its parse ID, name, description, URL, logo path and package
 * name. The constructor sets all six fields together, and the setters change them one at a time.
 */
package com.weltavo.fiveadvancedconfig.objects;

public class MyApp {
	
	/**
	 * Key names for the fields, one for each except the parse ID; nothing in this class reads
	 * them.
	 */
	public static final String APP_NAME = "appName";
	public static final String APP_URL = "appUrl";
	public static final String DESCRIPTION = "description";
	public static final String APP_LOGO = "appLogo";
	public static final String PACKAGE = "package";

    private String parseID;
	private String name;
	private String description;
	private String appURL;
	private String logoPath;
	private String packageName;
	
	/**
	 * Stores each argument as given, without checks, so any field may be null.
	 */
	public MyApp(String parseID, String name, String description, String appURL, String logoPath, String packageName){
		this.parseID = parseID;
		this.name = name;
		this.description = description;
		this.appURL = appURL;
		this.logoPath = logoPath;
		this.packageName = packageName;
	}

    // GETTERS & SETTERS
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public String getAppURL() {
		return appURL;
	}


	public void setAppURL(String appURL) {
		this.appURL = appURL;
	}


	public String getLogoPath() {
		return logoPath;
	}


	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}


	public String getParseID() {
		return parseID;
	}


	public void setParseID(String parseID) {
		this.parseID = parseID;
	}
	
	
	public String getPackageName() {
		return packageName;
	}


	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	
}
