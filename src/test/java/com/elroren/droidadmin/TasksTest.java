/*
 * Runs Tasks under Robolectric against an HttpServer on a free local port and checks the list,
 * downloads, failures, pause, rotation, the menu, back and peer references. launch writes the feed
 * URL into the package meta-data before the activity reads it in onCreate. waitFor polls while
 * advancing the paused main looper, so the callbacks that worker threads post actually run. Rows
 * are built fresh from the list's adapter, so each check sees the current task state.
 */
package com.elroren.droidadmin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import mono.android.IGCUserPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith (RobolectricTestRunner.class)
public class TasksTest
{
	// Two tasks: a relative url resolved against the feed, and an absolute path that the slow
	// handler serves.
	static final String FEED = "[{\"name\":\"Agent\",\"description\":\"Install the agent\",\"url\":\"files/agent.txt\"},"
		+ "{\"name\":\"Slow\",\"description\":\"A large file\",\"url\":\"/slow.bin\"}]";

	HttpServer server;
	ActivityController<Tasks> controller;
	Tasks tasks;

	@After
	public void stop ()
	{
		if (server != null)
			server.stop (0);
	}

	/** Serves the body at the path with the status; /slow.bin sends 64 KiB a chunk for about ten seconds. */
	void serve (String path, int status, String body) throws Exception
	{
		if (server == null) {
			// Port 0 picks a free port, which tests read back through getAddress.
			server = HttpServer.create (new InetSocketAddress ("127.0.0.1", 0), 0);
			server.setExecutor (Executors.newCachedThreadPool ());
			server.createContext ("/slow.bin", exchange -> {
				// Declares 200 × 64 KiB = 13107200 bytes, so the client can compute progress; 200
				// chunks at 50 ms each take about ten seconds.
				exchange.sendResponseHeaders (200, 200 << 16);
				// Writing fails once the client stops reading after a pause, and that failure is
				// swallowed.
				try (OutputStream out = exchange.getResponseBody ()) {
					for (int i = 0; i < 200; i++) {
						out.write (new byte [1 << 16]);
						out.flush ();
						Thread.sleep (50);
					}
				} catch (Exception stopped) {
				}
			});
			server.start ();
		}
		// HttpServer refuses a second context on the same path, so a test must removeContext
		// before serving that path again.
		server.createContext (path, exchange -> {
			byte[] bytes = body.getBytes (StandardCharsets.UTF_8);
			exchange.sendResponseHeaders (status, bytes.length);
			exchange.getResponseBody ().write (bytes);
			exchange.close ();
		});
	}

	/** Points the feed setting at the address and opens Tasks from the launcher, as the app starts. */
	void launch (String feed)
	{
		Context context = RuntimeEnvironment.getApplication ();
		// Edits the package info that the shadow package manager hands to n_onCreate's
		// getPackageInfo.
		shadowOf (context.getPackageManager ()).getInternalMutablePackageInfo (context.getPackageName ())
			.applicationInfo.metaData.putString ("feed", feed);
		Intent launch = context.getPackageManager ().getLaunchIntentForPackage (context.getPackageName ());
		controller = Robolectric.buildActivity (Tasks.class, launch).setup ();
		tasks = controller.get ();
		// Returns only once load's result is shown in the header.
		waitFor (() -> !header ().startsWith ("Loading"));
	}

	void launchFeed () throws Exception
	{
		serve ("/tasks.json", 200, FEED);
		serve ("/files/agent.txt", 200, "agent");
		launch ("http://127.0.0.1:" + server.getAddress ().getPort () + "/tasks.json");
	}

	static void waitFor (BooleanSupplier condition)
	{
		// Polls for up to 10 s; each pass idles the main looper for 10 ms so posted callbacks run,
		// then sleeps so worker threads can make progress.
		for (long end = System.currentTimeMillis () + 10000; !condition.getAsBoolean (); ) {
			assertTrue ("timed out", System.currentTimeMillis () < end);
			shadowOf (Looper.getMainLooper ()).idleFor (java.time.Duration.ofMillis (10));
			try { Thread.sleep (10); } catch (InterruptedException e) { throw new AssertionError (e); }
		}
	}

	String header ()
	{
		return text (tasks.findViewById (R.id.TxtListViewHeaderHeaderText)) + " " + text (tasks.findViewById (R.id.TxtListViewHeaderDescriptionText));
	}

	/** The row of the task at the position, laid out as the list shows it. */
	View row (int position)
	{
		ListView list = tasks.findViewById (R.id.Listview);
		// Adds the header count because the list's adapter puts the header first, and passing null
		// builds a fresh row on every call.
		return list.getAdapter ().getView (position + list.getHeaderViewsCount (), null, list);
	}

	String button (int position)
	{
		return text (row (position).findViewById (R.id.UiTaskButton));
	}

	void click (int position)
	{
		row (position).findViewById (R.id.UiTaskButton).performClick ();
	}

	static String text (View view)
	{
		return ((TextView) view).getText ().toString ();
	}

	File file (String name)
	{
		return new File (tasks.getFilesDir (), name);
	}

	@Test
	public void launcherShowsToolbarHeaderAndOneRowPerTask () throws Exception
	{
		// An agent.txt that already exists makes the first task start at Play, while the second
		// still shows Download.
		Files.writeString (new File (RuntimeEnvironment.getApplication ().getFilesDir (), "agent.txt").toPath (), "agent");
		launchFeed ();
		Toolbar toolbar = tasks.findViewById (R.id.maintoolbar);
		assertEquals ("DroidAdmin", toolbar.getTitle ().toString ());
		assertEquals ("Info", toolbar.getMenu ().findItem (R.id.menu_info).getTitle ().toString ());
		assertEquals ("Delete", toolbar.getMenu ().findItem (R.id.menu_delete).getTitle ().toString ());
		assertEquals ("2 tasks from http://127.0.0.1:" + server.getAddress ().getPort () + "/tasks.json", header ());
		assertEquals ("Agent", text (row (0).findViewById (R.id.TxtName)));
		assertEquals ("Install the agent", text (row (0).findViewById (R.id.TxtDescription)));
		assertEquals ("Play", button (0));
		assertEquals ("Download", button (1));
	}

	@Test
	public void feedErrorsTellWhyThereAreNoTasks () throws Exception
	{
		serve ("/tasks.json", 200, "{\"name\":\"not a list\"}");
		int port = server.getAddress ().getPort ();
		launch ("http://127.0.0.1:" + port + "/tasks.json");
		assertEquals ("No tasks http://127.0.0.1:" + port + "/tasks.json is not a task list", header ());
		// With the server stopped, the next launch gets a refused connection, shown as
		// ConnectException.
		server.stop (0);
		server = null;
		launch ("http://127.0.0.1:" + port + "/tasks.json");
		assertTrue (header (), header ().contains ("unreachable: ConnectException"));
		// getCount includes the header, so subtracting 1 leaves the number of tasks.
		assertEquals (0, ((ListView) tasks.findViewById (R.id.Listview)).getAdapter ().getCount () - 1);
	}

	@Test
	public void downloadReachesPlayAndPlayOpensTheFile () throws Exception
	{
		launchFeed ();
		click (0);
		// click sets RUNNING on the main thread before any bytes arrive.
		assertEquals ("Running", button (0));
		waitFor (() -> button (0).equals ("Play"));
		assertEquals ("agent", Files.readString (file ("agent.txt").toPath ()));
		assertEquals (100, ((android.widget.ProgressBar) row (0).findViewById (R.id.UiProgressBar)).getProgress ());
		click (0);
		Intent view = shadowOf (tasks).getNextStartedActivity ();
		assertEquals (Intent.ACTION_VIEW, view.getAction ());
		assertEquals ("text/plain", view.getType ());
		assertEquals (file ("agent.txt").getPath (), view.getData ().getPath ());
	}

	@Test
	public void failedDownloadShowsTheReasonAndATapRetries () throws Exception
	{
		// The first item has no description, so its text starts with the newline before the error;
		// the second has no url.
		serve ("/tasks.json", 200, "[{\"name\":\"Broken\",\"url\":\"agent.txt\"},{\"name\":\"None\",\"description\":\"d\"}]");
		serve ("/agent.txt", 500, "");
		launch ("http://127.0.0.1:" + server.getAddress ().getPort () + "/tasks.json");
		click (0);
		click (1);
		waitFor (() -> button (0).equals ("Retry") && button (1).equals ("Retry"));
		assertEquals ("\nIOException: HTTP 500 Internal Server Error", text (row (0).findViewById (R.id.TxtDescription)));
		assertEquals ("d\nIOException: no url", text (row (1).findViewById (R.id.TxtDescription)));
		// The HTTP 500 is thrown by open before any part file is named.
		assertFalse (file ("agent.txt.part").exists ());
		server.removeContext ("/agent.txt");
		serve ("/agent.txt", 200, "agent");
		click (0);
		waitFor (() -> button (0).equals ("Play"));
	}

	@Test
	public void pauseStopsADownloadAndLeavesNoPartialFile () throws Exception
	{
		launchFeed ();
		click (1);
		// Waits until the download is really writing before the pause.
		waitFor (() -> file ("slow.bin.part").exists ());
		// pause cancels the job and sets DOWNLOAD synchronously, while the deletion happens later
		// on the worker thread, hence the poll below.
		controller.pause ();
		assertEquals ("Download", button (1));
		waitFor (() -> !file ("slow.bin.part").exists ());
		assertFalse (file ("slow.bin").exists ());
	}

	@Test
	public void rotationKeepsTheActivityItsRowsAndARunningDownload () throws Exception
	{
		launchFeed ();
		click (1);
		Configuration landscape = new Configuration (tasks.getResources ().getConfiguration ());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange (landscape);
		// The same instance means the activity was not recreated.
		assertSame (tasks, controller.get ());
		assertEquals ("Agent", text (row (0).findViewById (R.id.TxtName)));
		// A rising progress shows that the download kept running after the change.
		waitFor (() -> ((android.widget.ProgressBar) row (1).findViewById (R.id.UiProgressBar)).getProgress () > 0);
		assertEquals ("Running", button (1));
	}

	@Test
	public void infoShowsNameVersionAndFeed () throws Exception
	{
		launchFeed ();
		Toolbar toolbar = tasks.findViewById (R.id.maintoolbar);
		assertTrue (toolbar.getMenu ().performIdentifierAction (R.id.menu_info, 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog ();
		assertTrue (dialog.isShowing ());
		assertEquals ("DroidAdmin", shadowOf (dialog).getTitle ().toString ());
		assertEquals ("Version 1.0\nFeed: http://127.0.0.1:" + server.getAddress ().getPort () + "/tasks.json", shadowOf (dialog).getMessage ().toString ());
	}

	@Test
	public void deleteRemovesDownloadedFilesAndRowsGoBackToDownload () throws Exception
	{
		launchFeed ();
		click (0);
		waitFor (() -> button (0).equals ("Play"));
		Toolbar toolbar = tasks.findViewById (R.id.maintoolbar);
		// performIdentifierAction goes through the toolbar's listener into
		// n_onOptionsItemSelected.
		assertTrue (toolbar.getMenu ().performIdentifierAction (R.id.menu_delete, 0));
		assertFalse (file ("agent.txt").exists ());
		assertEquals ("Download", button (0));
	}

	@Test
	public void backLeavesTheScreen () throws Exception
	{
		launchFeed ();
		// Reaches n_onBackPressed, whose ShadowActivity back handling finishes the activity.
		tasks.onBackPressed ();
		assertTrue (tasks.isFinishing ());
	}

	@Test
	public void peerKeepsReferencesUntilCleared ()
	{
		IGCUserPeer peer = new Tasks ();
		Object held = new Object ();
		WeakReference<Object> reference = new WeakReference<> (held);
		// While the peer holds it, the object survives a GC, as the assertNotNull below checks.
		peer.monodroidAddReference (held);
		held = null;
		System.gc ();
		assertNotNull (reference.get ());
		peer.monodroidClearReferences ();
		// System.gc is only a request, so it is tried up to ten times.
		for (int i = 0; i < 10 && reference.get () != null; i++)
			System.gc ();
		assertNull (reference.get ());
	}
}
