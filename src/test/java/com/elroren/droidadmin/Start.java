/*
 * Opens Tasks under Robolectric with the feed that the manifest names, then prints the toolbar
 * title, the header and each row once loading ends. NATIVE graphics mode makes draw produce real
 * pixels for the PNG.
 */
package com.elroren.droidadmin;

import static com.elroren.droidadmin.TasksTest.text;
import static com.elroren.droidadmin.TasksTest.waitFor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.Toolbar;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start, not a test: opens Tasks from the launcher with the feed that the manifest
 * names, waits for its rows, prints what the screen shows and saves it as target/tasks.png.
 */
@RunWith (RobolectricTestRunner.class)
@GraphicsMode (GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start () throws Exception
	{
		Context context = RuntimeEnvironment.getApplication ();
		// Uses the manifest's launch intent, so the activity starts as the launcher would start
		// it.
		Intent launch = context.getPackageManager ().getLaunchIntentForPackage (context.getPackageName ());
		// setup runs create, start and resume, so the feed load is already submitted when get
		// returns.
		Tasks tasks = Robolectric.buildActivity (Tasks.class, launch).setup ().get ();
		View headerText = tasks.findViewById (R.id.TxtListViewHeaderHeaderText);
		// waitFor advances the main looper, so the result that load posts is applied.
		waitFor (() -> !text (headerText).startsWith ("Loading"));
		System.out.println (((Toolbar) tasks.findViewById (R.id.maintoolbar)).getTitle ());
		System.out.println (text (headerText) + "\n" + text (tasks.findViewById (R.id.TxtListViewHeaderDescriptionText)));
		ListView list = tasks.findViewById (R.id.Listview);
		// The ListView's adapter counts the header first, so rows run from getHeaderViewsCount up
		// to getCount.
		for (int i = list.getHeaderViewsCount (); i < list.getAdapter ().getCount (); i++) {
			View row = list.getAdapter ().getView (i, null, list);
			System.out.println ("  " + text (row.findViewById (R.id.TxtName)) + ": " + text (row.findViewById (R.id.TxtDescription))
				+ " [" + text (row.findViewById (R.id.UiTaskButton)) + "]");
		}
		View screen = tasks.getWindow ().getDecorView ();
		// The decor view already has its size from setup's layout pass, and ARGB_8888 keeps full
		// colour.
		Bitmap bitmap = Bitmap.createBitmap (screen.getWidth (), screen.getHeight (), Bitmap.Config.ARGB_8888);
		screen.draw (new Canvas (bitmap));
		// The path is relative to the working directory, so the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream ("target/tasks.png")) {
			bitmap.compress (Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println ("Saved target/tasks.png");
	}
}
