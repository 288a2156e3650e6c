/*
 * Keeps the app's shared state in one process-wide instance: the current menu and country,
 * per-country logins, the first-run flag, the last version, the push registration ID, the
 * notification setting and metadata for saved offline PDFs. Values that must outlive the process
 * go to the default SharedPreferences, written with synchronous commits. Structured values (the
 * last country and the offline PDF map) are stored there as JSON strings through the shared
 * Jackson ObjectMapper. createInstance must run before getInstance, which returns null until then.
 * Received notifications and the current menu live only in memory.
 */
package com.mibebex.ovbtools.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.mibebex.ovbtools.OVBToolsApplication;
import com.mibebex.ovbtools.dto.Country;
import com.mibebex.ovbtools.dto.MenuItem;
import com.mibebex.ovbtools.dto.NotificationMessage;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DataManager {
	
private static final String STORE_LAST_VER = "last_ver";
private static final String STORE_RUN = "run";
private static final String STORE_GCM_REG_ID = "gcm_reg_id";
private static final String SETTING_USERNAME = "username";
private static final String SETTING_PASSWORD = "password";
private static final String SETTING_NOTIF_ACCEPTANCE = "notifacceptance";
private static final String STORE_LAST_COUNTRY = "lastcountry";
private static final String STORE_OFFLINE_PDF_INFO = "offline_pdf_info";
/**
 * Stays 0 until a caller sets it; this class only stores and returns it.
 */
private int maxImageSizeForBackend = 0;
	
/**
 * Computed once in the constructor and cleared by the first isFirstRun call.
 */
private boolean wasFirstRun;
private Context context;
private static DataManager instance;
/**
 * Keyed by the absolute path of the downloaded file. It is filled lazily from preferences whenever
 * it is found empty.
 */
private Map<String, OfflinePdfInfo> offlinePdfInfo = new HashMap<String, OfflinePdfInfo>();

private ObjectMapper objectMapper;

/**
 * Only the keys matter; the Boolean value is always true.
 */
private HashMap<NotificationMessage, Boolean> alreadyReceivedNotifications = new HashMap<NotificationMessage, Boolean>();

public void setMaxImageSizeForBackend(int maxImageSize) {
	this.maxImageSizeForBackend = maxImageSize;
}
public int getMaxImageSizeForBackend() {
	return this.maxImageSizeForBackend;
}

private MenuItem[] currentMenu;
private Country currentCountry;

public static DataManager getInstance() {
	return instance;
}

/**
 * Later calls are ignored, so the context passed first is the one kept.
 */
public static void createInstance(Context c) {
	if (instance != null) return;
	instance = new DataManager(c);
}

private DataManager(Context c) {
	context = c;
	objectMapper = new ObjectMapper();
	// The flag is read before it is written below, so only a process that finds no stored "run"
	// value sees a first run.
	wasFirstRun = !PreferenceManager.getDefaultSharedPreferences(c).getBoolean(STORE_RUN, false);
	SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(c).edit();
 	edit.putBoolean(STORE_RUN, true);
 	edit.commit();
}

public void setCurrentMenu(MenuItem[] menu) {
	this.currentMenu = menu;
}

public MenuItem[] getCurrentMenu() {
	return currentMenu;
}

/**
 * Returns the title of the first SCANNER item, or null when no menu is set or no item matches.
 */
public String getBarcodeScannerMenuTitle() {
	if (currentMenu == null) return null;
	
	for (int i = 0; i < currentMenu.length; i++) {
		if (currentMenu[i].getItemType() == MenuItem.ItemType.SCANNER) {
			return currentMenu[i].title;
		}
	}
	
	return null;
}

/**
 * Switches the app locale to the country's code and persists the country, so getCurrentCountry can
 * restore it after a restart.
 */
public void setCurrentCountry(Country country) {
	currentCountry = country;
	Locale locale = new Locale(country.country_code); 
	final Locale sysloc = Locale.getDefault();
	Configuration conf = context.getResources().getConfiguration();
	// The configuration is only rewritten when either the default locale or the resource
	// configuration has a different language, which avoids needless updates.
	if (sysloc == null || sysloc.getLanguage() == null ||
			!sysloc.getLanguage().equals(country.country_code) ||
			conf.locale == null ||
			!conf.locale.getLanguage().equals(country.country_code)) {
		Locale.setDefault(locale); 
		conf.locale = locale; 
		context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
	}
	setLastCountry(country);
}

public Country getCurrentCountry() {
	// Falls back to the persisted country, which can itself be null.
	if (currentCountry == null) return getLastCountry();
	return currentCountry;
}

private SharedPreferences pref() {
	return PreferenceManager.getDefaultSharedPreferences(context);
}

public Pair<String, String> getLoginInfoForCountry(String country) {
	SharedPreferences pref = pref();
	// Keys are the plain prefix plus the country string, so each country keeps a separate login.
	final String usernameKey = SETTING_USERNAME + country;
	final String passwordKey = SETTING_PASSWORD + country;
	// Both keys must exist; a half-stored pair counts as no login.
	if (!pref.contains(usernameKey) || !pref.contains(passwordKey)) return null;
	return new Pair<String, String>(
		pref.getString(usernameKey, ""),
		pref.getString(passwordKey, "")
	);
}

public void storeLoginInfoForCountry(String country, String username, String password) {
	SharedPreferences pref = pref();
	final String usernameKey = SETTING_USERNAME + country;
	final String passwordKey = SETTING_PASSWORD + country;
	SharedPreferences.Editor edit = pref.edit();
	edit.putString(usernameKey, username);
	edit.putString(passwordKey, password);
	edit.commit();
}

public void clearLoginInfoForCountry(String country) {
	SharedPreferences pref = pref();
	final String usernameKey = SETTING_USERNAME + country;
	final String passwordKey = SETTING_PASSWORD + country;
	SharedPreferences.Editor edit = pref.edit();
	edit.remove(usernameKey);
	edit.remove(passwordKey);
	edit.commit();
}

public Country getLastCountry() {
	SharedPreferences pref = pref();
	try {
		// Any parse failure, including when nothing has been stored yet, is caught and yields
		// null.
		return objectMapper.readValue(pref.getString(STORE_LAST_COUNTRY, ""), Country.class);
	} catch (Exception e) {
		e.printStackTrace();
	}
	return null;
}
private void setLastCountry(Country c) {
	SharedPreferences.Editor edit = pref().edit();
	try {
		edit.putString(STORE_LAST_COUNTRY, objectMapper.writeValueAsString(c));
	} catch (JsonProcessingException e) {
		e.printStackTrace();
	}
	// If serialization failed, nothing was put, so the commit leaves the previous value in place.
	edit.commit();
}

/**
 * Reports the first run after installation only once.
 * @return true after installation, false afterwards
 */
public boolean isFirstRun() {
	if (wasFirstRun) {
		wasFirstRun = false;
		return true;
	} else return false;
}

public int getLastVersion() {
	// Integer.MIN_VALUE marks "never stored", so any real version compares as newer.
	return pref().getInt(STORE_LAST_VER, Integer.MIN_VALUE);
}

public void setVersion(int version) {
	pref().edit().putInt(STORE_LAST_VER, version).commit();
}

public String getGCMRegId() {
	return pref().getString(STORE_GCM_REG_ID, "");
}

public void setGCMRegId(String regId) {
	pref().edit().putString(STORE_GCM_REG_ID, regId).commit();
}

public void setNotificationAcceptance(OVBToolsApplication.NotificationAcceptance acceptance) {
	// Stored by enum constant name, which getNotificationAcceptance turns back with valueOf.
	pref().edit().putString(SETTING_NOTIF_ACCEPTANCE, acceptance.name()).commit();
}

public OVBToolsApplication.NotificationAcceptance getNotificationAcceptance() {
	String stored = pref().getString(SETTING_NOTIF_ACCEPTANCE, "");
	// A missing setting defaults to ALWAYS; a stored name that matches no constant makes valueOf
	// throw IllegalArgumentException.
	if (stored.length() == 0) return OVBToolsApplication.NotificationAcceptance.ALWAYS;
	return OVBToolsApplication.NotificationAcceptance.valueOf(stored);
}

/**
 * This checks if the same notification has already been received or not.
 * Notifications received will be stored for as long as the application stays
 * running.
 * @param msg the message to check
 * @return true if it is a duplicate notification, false otherwise
 */
public boolean hasAlreadyReceived(NotificationMessage msg) {
	// Duplicate detection depends on how NotificationMessage defines equals and hashCode.
	return alreadyReceivedNotifications.containsKey(msg);
}

public void notificationReceived(NotificationMessage msg) {
	alreadyReceivedNotifications.put(msg, true);
}

/**
 * Builds a fixed two-item menu: an offline PDF entry and a login entry of type COUNTRY, with
 * titles resolved from language resource keys.
 */
public static MenuItem[] getOfflineMenu() {
	MenuItem[] menuItems = new MenuItem[2];
	MenuItem offlineMenuItem = new MenuItem();
	offlineMenuItem.id = 0;
	offlineMenuItem.type = MenuItem.ItemType.PDF.toString();
	offlineMenuItem.icon = "book";
	offlineMenuItem.title = LanguageResourceManager.getInstance().resolve("menu_offline_files");
	MenuItem loginMenuItem = new MenuItem();
	loginMenuItem.title = LanguageResourceManager.getInstance().resolve("menu_login");
	loginMenuItem.type = MenuItem.ItemType.COUNTRY.toString();
	loginMenuItem.icon = "book";
	menuItems[0] = offlineMenuItem;
	menuItems[1] = loginMenuItem;
	return menuItems;
}

private void loadOfflinePdfData() {
	final String data = pref().getString(STORE_OFFLINE_PDF_INFO, "");
	// With nothing stored the map stays empty, so the next lookup tries to load again.
	if (data == null || "".equals(data)) return;
	try {
		// An explicit map type is needed so the JSON values come back as OfflinePdfInfo objects.
		MapType type = getObjectMapper().getTypeFactory().constructMapType(HashMap.class, String.class, OfflinePdfInfo.class);
		offlinePdfInfo = getObjectMapper().readValue(data, type);
	} catch (Exception e) {
		e.printStackTrace();
	}
}

private void saveOfflinePdfData() {
	try {
		// The whole map is rewritten each time, not just the changed entry.
		final String data = getObjectMapper().writeValueAsString(offlinePdfInfo);
		pref().edit().putString(STORE_OFFLINE_PDF_INFO, data).commit();
	} catch (JsonProcessingException e) {
		e.printStackTrace();
	}
}

public void setOfflinePdfInfo(OfflinePdfInfo info) {
	// Loading first keeps stored entries; otherwise saving would overwrite preferences with only
	// the new entry.
	if (offlinePdfInfo.isEmpty()) loadOfflinePdfData();
	Log.d(getClass().getName(), String.format("saving info for %s", info.getFileID()));
	// A second entry for the same path replaces the first.
	offlinePdfInfo.put(info.getFilePath(), info);
	saveOfflinePdfData();
}

public OfflinePdfInfo getOfflinePdfInfo(String path) {
	Log.d(getClass().getName(), String.format("getting info for %s", path));
	if (offlinePdfInfo.isEmpty()) loadOfflinePdfData();
	if (!offlinePdfInfo.containsKey(path)) {
		Log.d(getClass().getName(), "not found info");
		return null;
	}
	return offlinePdfInfo.get(path);
}

public ObjectMapper getObjectMapper() {
	return objectMapper;
}

/**
 * Describes one saved offline file. Jackson serializes it through its getters and setters and
 * needs the no-argument constructor to read it back.
 */
public static class OfflinePdfInfo {
	private String filePath;
	private String fileID;
	private String fileName;
	private boolean shouldOpenFile;
	private Date validityDate;
	public OfflinePdfInfo() {
		// New entries have no expiry and default to opening after download.
		validityDate = null;
		shouldOpenFile = true;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public Date getValidityDate() {
		return validityDate;
	}
	public void setValidityDate(Date validityDate) {
		this.validityDate = validityDate;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileID() {
		return fileID;
	}
	public void setFileID(String fileID) {
		this.fileID = fileID;
	}
	
	public boolean isShouldOpenFile() {
		return shouldOpenFile;
	}
	public void setShouldOpenFile(boolean shouldOpenFile) {
		this.shouldOpenFile = shouldOpenFile;
	}
	
	public boolean delete() {
		// Deletes only the file on disk; the stored entry remains in DataManager.
		File file = new File(this.filePath);
		return file.delete();
	}
}

}
