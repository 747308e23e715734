/*
 * Builds the About screen. It hides the action bar's home, reload and search buttons and its
 * separator, and centers an "About" title. It then fills in the app name, the installed version
 * name and HTML text read from a raw resource.
 */
package com.rensato.player;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class HelpAboutTab extends Activity {
	private TextView mVersionText;
	private TextView mAppNameText;
	private TextView mAboutText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tab_about);
		
		// Hide buttons
		ImageButton btnHome = (ImageButton)findViewById(R.id.ActionBar_Home);
		btnHome.setVisibility(View.GONE);
		ImageButton btnRefresh = (ImageButton)findViewById(R.id.ActionBar_Reload);
		btnRefresh.setVisibility(View.GONE);
		ImageButton btnSearch = (ImageButton)findViewById(R.id.ActionBar_Search);
		btnSearch.setVisibility(View.GONE);
		View btnSep = findViewById(R.id.ActionBar_Right_Separator);
		btnSep.setVisibility(View.GONE);
		TextView tv = (TextView)findViewById(R.id.ActionBar_Title);
		tv.setText(getString(R.string.about));
		tv.setGravity(Gravity.CENTER);
	
		mAboutText = (TextView)findViewById(R.id.HelpAboutTab_AboutText);
		mVersionText = (TextView)findViewById(R.id.HelpAboutTab_VersionText);
		mAppNameText = (TextView)findViewById(R.id.HelpAboutTab_AppName);
		
		// Errors from loadAbout are only printed. Fields set before the failing step keep their
		// text, so a failed raw read still leaves the version and app name shown.
		try {
			loadAbout();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private void loadAbout() throws Resources.NotFoundException, IOException, PackageManager.NameNotFoundException {
		
	    PackageManager pm = getPackageManager();
	    String pkgName = getPackageName();
	    
        PackageInfo pi = pm.getPackageInfo(pkgName, 0);

        // Shows the literal text "null" when no package info is returned.
        String text = getString(R.string.s_about_version) + " " + (pi != null? pi.versionName : "null");
        mVersionText.setText(text);
        mAppNameText.setText(getString(R.string.app_name));

        Resources res = getResources();
        
        // The whole raw about resource is read into one string and rendered as HTML, not shown as
        // plain text.
        text = IOUtils.toString(res.openRawResource(R.raw.about));
        Spanned span = Html.fromHtml(text);
        mAboutText.setText(span);
	}
}
