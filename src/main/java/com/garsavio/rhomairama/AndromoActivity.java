/*
 * Subclasses answer the abstract questions, and the base reads their answers at fixed points. The
 * layout hook and the toolbar flags are read during onCreate, so the answers must already hold
 * there. The colour hook is read from onPostCreate, after the subclass's own onCreate.
 * ParentChecker asks PackageManager whether any named parent activity is declared, and that
 * decides the up arrow. Menus end through the three-argument onCreateOptionsMenu, and the home
 * item closes the screen.
 */
package com.garsavio.rhomairama;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. Its onCreate sets the screen's content view through the
 * setContentView() hook, so a screen finds its views right after super.onCreate, and sets up the
 * toolbar (the action bar above the content). Once the screen's own onCreate has run (and has
 * inflated its music controls), onPostCreate hands the toolbar's colours to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity can go up to a parent screen: one of the class names its
	 * getParentClassNamesArray gives is an activity this app declares.
	 */
	public static class ParentChecker {
		/**
		 * navigationStyle names the way the app moves between screens; this app has one,
		 * "material", whose way up is the toolbar's home button, so it does not change the answer.
		 */
		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			PackageManager packageManager = activity.getPackageManager();
			// Names are tried in order and the first declared one settles it; an empty array gives
			// false.
			for (String className : activity.getParentClassNamesArray()) {
				try {
					// getActivityInfo throws NameNotFoundException for a class this package does
					// not declare, so that name is passed over and the next one is tried.
					packageManager.getActivityInfo(new ComponentName(activity, className), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
			return false;
		}
	}

	/** Sets the screen's layout with setContentView(int). */
	protected abstract void setContentView();

	/** Whether the toolbar shows; a screen without it has its action bar hidden. */
	protected abstract boolean isToolbarEnabled();

	/** Whether the toolbar offers the way up to a parent screen. */
	protected abstract boolean isParentReachable();

	/** The class names of the screens this one is reached from. */
	public abstract String[] getParentClassNamesArray();

	/**
	 * Called once the screen is created, with the toolbar's background and foreground colours;
	 * -1 means no colour, the foreground then comes from the toolbar theme (R.attr.toolbar_theme).
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		// getSupportActionBar gives null when the theme supplies no action bar, and then neither
		// setting applies.
		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			if (isToolbarEnabled())
				toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
			else
				toolbar.hide();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar's background is the theme's colorPrimary; its text colour is left to the
		// toolbar theme.
		if (isToolbarEnabled())
			onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Ends onCreateOptionsMenu(Menu) once the screen has inflated its items with inflater; the
	 * result says whether the menu is displayed, which hideMenu can refuse.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
		// When hideMenu is true the superclass is never asked and false is returned, so the menu
		// is not shown.
		return !hideMenu && super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button shows only when a parent is reachable; going up returns to it.
		if (item.getItemId() == android.R.id.home) {
			// finish ends only this activity; whatever started it shows again.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
