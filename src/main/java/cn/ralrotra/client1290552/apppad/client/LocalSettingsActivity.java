/*
 * Builds the local settings screen in code: a background-notification switch, a vibrate switch, a
 * check-interval list, and start and end hour lists. createPreferenceHierarchy reads the saved
 * interval and hours from a named preferences file to preset each widget, and onCreate installs
 * the resulting screen and colours its list. Each change listener updates its widget's summary.
 * Every listener except the background switch also commits the value to that named file. The
 * interval and background listeners also stop or start CheckNewService.
 */
package cn.ralrotra.client1290552.apppad.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class LocalSettingsActivity extends PreferenceActivity{
	/**
	 * Hour choices for the end of the check window, 13 to 24. They serve as both labels and stored
	 * values, so the stored string is the hour itself.
	 */
	final String [] endtime = {"13","14","15","16","17","18","19","20","21","22","23","24"};
	/**
	 * Labels for the check interval, paired by index with entrieValues; the interval listener
	 * relies on both arrays having the same length and order.
	 */
	final String[] entries = {"每5分钟","每30分钟","每小时"};
	final String[] entrieValues = {"300000","1800000","3600000"};
	/**
	 * Hour choices for the start of the check window, 0 to 12, used as labels and values in the
	 * same way as endtime.
	 */
	final String [] starttime = {"0","1","2","3","4","5","6","7","8","9","10","11","12"};
	
	/**
	 * Creates every preference, presets each from stored values, attaches its change listener and
	 * adds them all to root.
	 */
	private PreferenceScreen createPreferenceHierarchy(){
		//root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
    	//prefs
    	SharedPreferences prefs = getSharedPreferences("cn.ralrotra.client1290552.client_preferences", MODE_PRIVATE);
    	// These defaults are members of entrieValues, starttime and endtime, so each list opens
    	// with a valid selection when nothing is stored yet.
    	String valueV = prefs.getString("interval", "300000");
    	String valueS = prefs.getString("starttime", "7");
    	String valueE = prefs.getString("endtime", "20");
    	
    	//check box
		Boolean isBG = getString(R.string.BackgroundNotification).equals("1");
		final CheckBoxPreference bgNotification = new CheckBoxPreference(this);
		bgNotification.setTitle("启用后台通知");
		bgNotification.setKey("bgnotification");
		bgNotification.setDefaultValue(isBG);
		// The switch's initial state comes from the BackgroundNotification string resource ("1"
		// means on), and any value already saved through the preference manager overrides it.
		isBG = getPreferenceManager().getSharedPreferences().getBoolean("bgnotification", isBG);
		bgNotification.setSummary(isBG?"已开启":"已关闭");
		bgNotification.setChecked(isBG);
    	
		//振动
		final CheckBoxPreference VibrateCK = new CheckBoxPreference(this);
		VibrateCK.setTitle("通知时振动");
		VibrateCK.setKey("vibrate");
		VibrateCK.setDefaultValue(true);
		// Vibrate is read through the preference manager with true as default, while its listener
		// also writes it into the named file.
		boolean isVi = getPreferenceManager().getSharedPreferences().getBoolean("vibrate", true);
		VibrateCK.setSummary(isVi?"已开启":"已关闭");
		VibrateCK.setChecked(isVi);
		
		//Interval
    	final ListPreference checkContentPref = new ListPreference(this);    	
    	checkContentPref.setTitle("检查新内容");
    	checkContentPref.setKey("checknewcontent");
    	checkContentPref.setEntries(entries);
    	checkContentPref.setEntryValues(entrieValues);
    	// setValue must run before getEntry, which looks up the label for the current value; with
    	// "1800000" stored, the summary becomes 每30分钟.
    	checkContentPref.setValue(valueV);
    	checkContentPref.setSummary(checkContentPref.getEntry());
    	
    	checkContentPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    		
    		public boolean onPreferenceChange(Preference preference, Object value) {
    			
    			int index = 0;
    			// Linear search for the chosen value's position; choosing "3600000" stops at index
    			// 2, so the summary becomes 每小时.
    			while(index < entrieValues.length && !entrieValues[index].equals(value)){
    				index++;
    			}
    			
    			checkContentPref.setSummary(entries[index]);
    			SharedPreferences.Editor editor = getSharedPreferences("cn.ralrotra.client1290552.client_preferences", MODE_PRIVATE).edit();
                // Saved under "interval", the key read at the top of this method, not under the
                // widget key checknewcontent.
                editor.putString("interval",(String) value);
                editor.commit();
    			
               	// commit() writes synchronously, so the new interval is stored before
               	// CheckNewService is stopped and started again.
               	stopService(new Intent(LocalSettingsActivity.this, CheckNewService.class)); 
    			startService(new Intent(LocalSettingsActivity.this, CheckNewService.class));
    			// Returning true lets the preference accept the new value, so the framework also
    			// stores it under the widget's own key; the same holds for each listener here.
    			return true;
    		}
    	});
    	
    	final ListPreference starttimePref = new ListPreference(this);
    	starttimePref.setTitle("检测开始时间");
    	starttimePref.setKey("starttime");
    	starttimePref.setEntries(starttime);
    	starttimePref.setEntryValues(starttime);
    	starttimePref.setValue(valueS);
    	// Entries and values are the same strings, so the summary is the hour plus the 点 suffix,
    	// e.g. "7" shows 7点.
    	starttimePref.setSummary(valueS + "点");
    	
    	starttimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    		
    		public boolean onPreferenceChange(Preference preference, Object newValue) {
    			
    			starttimePref.setSummary((String)newValue + "点");
    			
    			SharedPreferences.Editor editor = getSharedPreferences("cn.ralrotra.client1290552.client_preferences", MODE_PRIVATE).edit();
                editor.putString("starttime",(String)newValue);
                editor.commit();
    			
    			return true;
    		}
    	});
    	
    	final ListPreference endtimePref = new ListPreference(this);
    	endtimePref.setTitle("检测结束时间");
    	endtimePref.setKey("endtime");
    	endtimePref.setEntries(endtime);
    	endtimePref.setEntryValues(endtime);
    	endtimePref.setValue(valueE);
    	endtimePref.setSummary(valueE + "点");
    	
    	endtimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    		
    		public boolean onPreferenceChange(Preference preference, Object newValue) {
    			
    			endtimePref.setSummary((String)newValue + "点");
    			
    			SharedPreferences.Editor editor = getSharedPreferences("cn.ralrotra.client1290552.client_preferences", MODE_PRIVATE).edit();
                editor.putString("endtime",(String)newValue);
                editor.commit();
    			
    			return true;
    		}
    	});
    	
		bgNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// This listener only starts or stops CheckNewService; the switch value itself is
				// stored by the framework under bgnotification because true is returned.
				if((Boolean)newValue){
					startService(new Intent(LocalSettingsActivity.this, CheckNewService.class));
					bgNotification.setSummary("已启用");
				}
				else {
					stopService(new Intent(LocalSettingsActivity.this, CheckNewService.class));
					bgNotification.setSummary("已关闭");
				}
					
				return true;
			}
		});
		
		VibrateCK.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				VibrateCK.setSummary(((Boolean)newValue)?"已开启":"已关闭");
				SharedPreferences.Editor editor = getSharedPreferences("cn.ralrotra.client1290552.client_preferences", MODE_PRIVATE).edit();
				// Unlike bgnotification, vibrate is also copied into the named file by hand.
				editor.putBoolean("vibrate", (Boolean)newValue);
				editor.commit();
				
				return true;
			}
		});
	
		// The order of these calls is the order the rows appear on screen.
		root.addPreference(bgNotification);
		root.addPreference(VibrateCK);
		root.addPreference(checkContentPref);
		root.addPreference(starttimePref);
		root.addPreference(endtimePref);
		return root;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setPreferenceScreen(createPreferenceHierarchy());
    	//set color
    	getListView().setBackgroundColor(Color.TRANSPARENT);  // 可选 透明色
        // A transparent cache colour hint keeps the list from painting a solid colour behind rows
        // while scrolling.
        getListView().setCacheColorHint(Color.TRANSPARENT);
        // The final background is the TabBGColor resource, which replaces the transparent one set
        // above.
        getListView().setBackgroundColor(getResources().getColor(R.color.TabBGColor));
	}
}
