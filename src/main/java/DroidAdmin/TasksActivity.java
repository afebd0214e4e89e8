/*
 * Lists the tasks of a JSON feed and downloads or opens each task's file. The lifecycle methods
 * first run Activity's own code, then build the list (create), start a feed load on the worker
 * pool (resume), or cancel that load and any running downloads (pause). load and download run on
 * pool threads and post their results with runOnUiThread, so the shared tasks list and each row's
 * state change on the main thread. Both posted callbacks drop their result once the matching
 * Future is cancelled, which is how a pause discards late results. A task goes from DOWNLOAD to
 * RUNNING, then to PLAY or FAILED, and a tap restarts it from DOWNLOAD or FAILED.
 */
package DroidAdmin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.elroren.droidadmin.R;
import com.elroren.droidadmin.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The managed activity behind the Java peer Tasks: lists the tasks of the admin's feed and runs
 * them. Robolectric, the host, binds it as the shadow of Tasks: each native of Tasks runs the
 * method of the same name here, which calls Activity's own method as its base.
 */
@Implements (Tasks.class)
public class TasksActivity extends ShadowActivity
{
	// These values index WORDS and ICONS, so all three must keep the same order; FAILED, for
	// example, shows "Retry" with the error icon.
	static final int DOWNLOAD = 0, RUNNING = 1, PLAY = 2, FAILED = 3;
	static final String[] WORDS = { "Download", "Running", "Play", "Retry" };
	static final int[] ICONS = { R.drawable.ic_file_download_white_24dp, R.drawable.ic_autorenew_white_24dp,
		R.drawable.ic_play_circle_filled_white_24dp, R.drawable.ic_error_white_24dp };

	/** A task of the feed; its url is as the feed gives it, its file where the download goes. */
	static class Task
	{
		/**
		 * error is null unless the last download failed, and getView then shows it under the
		 * description; url is null when the feed item has none, and file is then null too.
		 */
		String name, description, url, error;
		File file;
		/**
		 * progress is a percentage from 0 to 100 and is shown only while state is RUNNING.
		 */
		int state, progress;
		/**
		 * The download's Future: pause cancels it, and update checks it before applying a result.
		 */
		Future<?> job;
	}

	@RealObject Tasks activity;
	// The pool is cached, so a slow download never makes a later feed load wait for a thread.
	final ExecutorService worker = Executors.newCachedThreadPool ();
	final List<Task> tasks = new ArrayList<> ();
	String feed, version;
	// Kept so that pause can cancel the load and load's main-thread callback can tell that its
	// result is stale.
	Future<?> feedLoad;
	TextView headerText, headerDescription;
	BaseAdapter adapter;

	// Through the reflector, @Direct calls reach Activity's real methods rather than this shadow,
	// so base().onCreate and the others do not loop back into the n_ methods.
	@ForType (Activity.class)
	interface Base
	{
		@Direct void onCreate (Bundle bundle);
		@Direct void onPause ();
		@Direct void onResume ();
		@Direct void onConfigurationChanged (Configuration config);
		@Direct boolean onOptionsItemSelected (MenuItem item);
	}

	Base base ()
	{
		return reflector (Base.class, activity);
	}

	@Implementation
	protected void n_onCreate (Bundle bundle)
	{
		base ().onCreate (bundle);
		try {
			// GET_META_DATA is needed to fill metaData. A missing "feed" key leaves feed null, and
			// load then fails on new URL(null) with a MalformedURLException, which it reports as
			// unreachable.
			PackageInfo info = activity.getPackageManager ().getPackageInfo (activity.getPackageName (), PackageManager.GET_META_DATA);
			version = info.versionName;
			feed = info.applicationInfo.metaData.getString ("feed");
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException (e);
		}
		activity.setContentView (R.layout.tasks);
		Toolbar toolbar = activity.findViewById (R.id.maintoolbar);
		toolbar.setTitle (R.string.app_name);
		toolbar.inflateMenu (R.menu.maintoolbar_items);
		// Toolbar menu clicks go through activity.onOptionsItemSelected, which lands in
		// n_onOptionsItemSelected below.
		toolbar.setOnMenuItemClickListener (activity::onOptionsItemSelected);
		View header = activity.getLayoutInflater ().inflate (R.layout.listviewheadertemplate, null);
		headerText = header.findViewById (R.id.TxtListViewHeaderHeaderText);
		headerDescription = header.findViewById (R.id.TxtListViewHeaderDescriptionText);
		ListView list = activity.findViewById (R.id.Listview);
		// The header is not selectable and takes list position 0, so list positions are one ahead
		// of the indexes into tasks that this adapter uses.
		list.addHeaderView (header, null, false);
		list.setAdapter (adapter = new BaseAdapter () {
			public int getCount () { return tasks.size (); }
			public Object getItem (int position) { return tasks.get (position); }
			public long getItemId (int position) { return position; }

			public View getView (int position, View row, ViewGroup parent)
			{
				// A recycled row is rebound in full, click listener included, so it never keeps an
				// earlier task's text or handler.
				if (row == null)
					row = activity.getLayoutInflater ().inflate (R.layout.tasklistitem, parent, false);
				Task task = tasks.get (position);
				((TextView) row.findViewById (R.id.TxtName)).setText (task.name);
				((TextView) row.findViewById (R.id.TxtDescription)).setText (task.error == null ? task.description : task.description + "\n" + task.error);
				((ProgressBar) row.findViewById (R.id.UiProgressBar)).setProgress (task.state == PLAY ? 100 : task.state == RUNNING ? task.progress : 0);
				Button button = row.findViewById (R.id.UiTaskButton);
				button.setText (WORDS [task.state]);
				button.setCompoundDrawablesWithIntrinsicBounds (ICONS [task.state], 0, 0, 0);
				button.setOnClickListener (v -> click (task));
				return row;
			}
		});
	}

	@Implementation
	protected void n_onResume ()
	{
		// Each resume re-reads the feed and replaces the whole list, because pause cancelled the
		// previous load.
		base ().onResume ();
		headerText.setText ("Loading…");
		headerDescription.setText (feed);
		feedLoad = worker.submit (this::load);
	}

	@Implementation
	protected void n_onPause ()
	{
		base ().onPause ();
		// cancel(true) interrupts the load thread if it is still running, and load's posted
		// callback sees isCancelled and drops its result.
		feedLoad.cancel (true);
		for (Task task : tasks)
			if (task.state == RUNNING) {
				// The interrupted download thread deletes its part file, and update ignores its
				// later posts because job is cancelled, so the row keeps the DOWNLOAD set here.
				task.job.cancel (true);
				task.state = DOWNLOAD;
			}
		adapter.notifyDataSetChanged ();
	}

	@Implementation
	protected void n_onConfigurationChanged (Configuration config)
	{
		// Only forwards to Activity; the list, the fields and any running downloads stay as they
		// are.
		base ().onConfigurationChanged (config);
	}

	/**
	 * SDK 35's own Activity.onBackPressed leaves closing to the system, which the host plays: its
	 * Activity.onBackPressed, the one that ShadowActivity holds, finishes the activity.
	 */
	@Implementation
	protected void n_onBackPressed ()
	{
		super.onBackPressed ();
	}

	@Implementation
	protected boolean n_onOptionsItemSelected (MenuItem item)
	{
		if (item.getItemId () == R.id.menu_info) {
			new AlertDialog.Builder (activity, R.style.AlertDialogTheme)
				.setTitle (R.string.app_name)
				.setMessage ("Version " + version + "\nFeed: " + feed)
				.setPositiveButton (android.R.string.ok, null)
				.show ();
			return true;
		}
		// Only PLAY rows whose file is actually deleted go back to DOWNLOAD, and running downloads
		// are left alone.
		if (item.getItemId () == R.id.menu_delete) {
			for (Task task : tasks)
				if (task.state == PLAY && task.file.delete ())
					task.state = DOWNLOAD;
			adapter.notifyDataSetChanged ();
			return true;
		}
		return base ().onOptionsItemSelected (item);
	}

	/** Runs off the main thread: reads the feed and shows its tasks, or why there are none. */
	void load ()
	{
		// The tasks are collected here and swapped in on the main thread, so the adapter never
		// sees a half-filled list.
		List<Task> loaded = new ArrayList<> ();
		String header, description;
		// open throws for an HTTP status of 400 or higher, so an error page is never parsed as a
		// feed.
		try (InputStream in = open (new URL (feed)).getInputStream ()) {
			// The feed must be a top-level array; an object such as {"name":"not a list"} throws
			// JSONException and gives "is not a task list".
			JSONArray items = new JSONArray (new String (in.readAllBytes (), StandardCharsets.UTF_8));
			for (int i = 0; i < items.length (); i++) {
				JSONObject item = items.getJSONObject (i);
				Task task = new Task ();
				// A missing name or description becomes an empty string, while a missing url
				// becomes null.
				task.name = item.optString ("name");
				task.description = item.optString ("description");
				task.url = item.optString ("url", null);
				// Only the url's last path segment names the local file, e.g. "files/agent.txt"
				// becomes agent.txt in the files dir, so two urls that end the same share one
				// file.
				task.file = task.url == null ? null : new File (activity.getFilesDir (), new File (task.url).getName ());
				// A file left by an earlier download marks the task PLAY straight away.
				task.state = task.file != null && task.file.isFile () ? PLAY : DOWNLOAD;
				loaded.add (task);
			}
			header = loaded.size () + " tasks";
			description = "from " + feed;
		} catch (IOException e) {
			header = "No tasks";
			description = feed + " is unreachable: " + reason (e);
		} catch (JSONException e) {
			header = "No tasks";
			description = feed + " is not a task list";
		}
		String shownHeader = header, shownDescription = description;
		activity.runOnUiThread (() -> {
			// A pause that came after the fetch has cancelled feedLoad, and the result is then
			// discarded.
			if (feedLoad.isCancelled ())
				return;
			tasks.clear ();
			tasks.addAll (loaded);
			headerText.setText (shownHeader);
			headerDescription.setText (shownDescription);
			adapter.notifyDataSetChanged ();
		});
	}

	void click (Task task)
	{
		// The MIME type is guessed from the file name, e.g. agent.txt gives text/plain.
		if (task.state == PLAY)
			activity.startActivity (new Intent (Intent.ACTION_VIEW)
				.setDataAndType (Uri.fromFile (task.file), URLConnection.guessContentTypeFromName (task.file.getName ())));
		else if (task.state != RUNNING) {
			task.state = RUNNING;
			task.progress = 0;
			task.error = null;
			// update's callbacks run on this main thread only after click returns, so task.job is
			// set by the time they read it.
			task.job = worker.submit (() -> download (task));
			adapter.notifyDataSetChanged ();
		}
	}

	/** Runs off the main thread: fetches the task's file through a partial file that a stop or a failure removes. */
	void download (Task task)
	{
		File part = null;
		try {
			if (task.url == null)
				throw new IOException ("no url");
			URLConnection connection = open (new URL (new URL (feed), task.url));
			// getContentLengthLong returns -1 when the length is unknown, and progress then stays
			// at 0 until PLAY.
			long length = connection.getContentLengthLong (), done = 0;
			// Bytes go to a .part file and are renamed only when complete, so load's isFile check
			// never takes a partial download for a finished one.
			part = new File (task.file.getPath () + ".part");
			try (InputStream in = connection.getInputStream (); OutputStream out = new FileOutputStream (part)) {
				byte[] buffer = new byte [8192];
				for (int n, shown = 0; (n = in.read (buffer)) > 0; ) {
					// cancel(true) sets the interrupt flag, and this check clears it;
					// InterruptedIOException is an IOException, so the catch below removes the
					// part file.
					if (Thread.interrupted ())
						throw new InterruptedIOException ("stopped");
					out.write (buffer, 0, n);
					done += n;
					// The product is computed in long, so it cannot overflow. E.g. with length
					// 13107200 and done 131072 the result is 1; a post happens only when the whole
					// percent rises, so at most 100 are made.
					int progress = length > 0 ? (int) (done * 100 / length) : 0;
					if (progress > shown)
						update (task, RUNNING, shown = progress, null);
				}
			}
			if (!part.renameTo (task.file))
				throw new IOException ("cannot save " + task.file);
			update (task, PLAY, 100, null);
		} catch (IOException e) {
			// part is still null when the failure came before the part file was named (no url, bad
			// URL, HTTP error), and then there is nothing to delete.
			if (part != null)
				part.delete ();
			update (task, FAILED, 0, reason (e));
		}
	}

	/** Shows a download's state on the main thread, unless a pause has stopped it. */
	void update (Task task, int state, int progress, String error)
	{
		activity.runOnUiThread (() -> {
			// After a pause the row keeps the DOWNLOAD state that n_onPause set.
			if (task.job.isCancelled ())
				return;
			task.state = state;
			task.progress = progress;
			task.error = error;
			adapter.notifyDataSetChanged ();
		});
	}

	static URLConnection open (URL url) throws IOException
	{
		URLConnection connection = url.openConnection ();
		// getResponseCode sends the request. Non-HTTP connections skip the check, and a 404, for
		// example, throws "HTTP 404 Not Found".
		if (connection instanceof HttpURLConnection http && http.getResponseCode () >= 400)
			throw new IOException ("HTTP " + http.getResponseCode () + " " + http.getResponseMessage ());
		return connection;
	}

	static String reason (Exception e)
	{
		// E.g. a refused connection gives "ConnectException: " followed by its message; a null
		// message prints as "null".
		return e.getClass ().getSimpleName () + ": " + e.getMessage ();
	}
}
