/*
 * Keeps an in-memory list of geotags and mirrors the user's own tags as JSON files in a storage
 * folder. Loading runs on a background thread. It first adds three bundled asset tags as
 * non-personal, counted in systemTagCount, then adds every JSON file in the folder as personal.
 * Saving appends to the list at once and writes the file on another thread, while clearing drops
 * only personal tags and their files. Because the constructor only starts the load, callers may
 * see a partial list until it finishes.
 */
package org.dalronix.explorer;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class GeotagTools
{
	/**
	 * Supplies the assets, the application context and the UI thread that toasts are posted to.
	 */
	private MainActivity activity;
	/**
	 * Folder for personal tags; loading, clearing and saving all use this same path.
	 */
	private String directory;
	/**
	 * Touched by loader threads and the calling thread, so every access synchronizes on the list
	 * itself.
	 */
	private ArrayList<Geotag> geotags;
	/**
	 * Number of asset tags loaded; it is reset to zero and raised only under the list lock, next
	 * to the matching add.
	 */
	private int systemTagCount;

	GeotagTools(MainActivity activity)
	{
		this.activity = activity;
		directory = MyActivity.getDocumentFolder() + File.separator + "geotags";
		geotags = new ArrayList<Geotag>();
		// Returns before any tag is loaded, because the work runs on a new thread.
		loadGeotags();
	}

	/**
	 * Counts only asset tags, not personal ones, and may still grow while the loader runs.
	 */
	int getSystemTagCount()
	{
		return systemTagCount;
	}

	/**
	 * Load geotag from local asset file.
	 *
	 * @param path path to asset geotag.
	 */
	private void loadGeotag(String path)
	{
		String json = null;
		BufferedReader inputStream = null;
		try
		{
			inputStream = new BufferedReader(new InputStreamReader(activity.getAssets().open(path)));
			StringBuilder builder = new StringBuilder();
			String str;
			while ((str = inputStream.readLine()) != null)
			{
				// Lines are joined without separators; JSON is unaffected because newlines between
				// tokens are only whitespace.
				builder.append(str);
			}
			json = new String(builder);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// A failed read leaves json null, so nothing is added and the count is unchanged; a
		// missing or mistyped key throws JSONException and skips only this tag.
		if (json != null)
		{
			try
			{
				// Parse geotag
				JSONObject obj = new JSONObject(json);
				long timestamp = obj.getLong("timestamp");
				float latitude = (float)obj.getDouble("latitude");
				float longitude = (float) obj.getDouble("longitude");
				float azimuth = (float) obj.getDouble("azimuth");
				float pitch = (float) obj.getDouble("pitch");
				float roll = (float) obj.getDouble("roll");
				int icon = obj.getInt("icon");
				String message = obj.getString("message");
				Geotag geotag = new Geotag(timestamp, latitude, longitude, azimuth, pitch, roll);
				// Non-personal tags survive clearGeotags.
				geotag.setPersonal(false);
				geotag.setIcon(icon);
				geotag.setMessage(message);
				synchronized (geotags)
				{
					geotags.add(geotag);
					systemTagCount++;
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Load both system geotags (i.e. asset geotags) as well as those found locally.
	 */
	private void loadGeotags()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				// Clearing and resetting the count first means a second load starts from an empty
				// list. The list is shared with the UI thread, so each change holds its lock.
				synchronized (geotags)
				{
					geotags.clear();
					systemTagCount = 0;
				}
				// Assets are added first, so system tags come before personal ones in the list.
				loadGeotag("geotags/home.json");
				loadGeotag("geotags/chimney.json");
				loadGeotag("geotags/backyard.json");

				File dir = new File(directory);
				if (dir.exists())
				{
					int n;
					File[] files = dir.listFiles();
					// n counts directory entries rather than parsed tags, so the toast also counts
					// files that failed to parse.
					n = files.length;
					for (File file: files)
					{
						String json = null;
						FileInputStream inputStream = null;
						try
						{
							inputStream = new FileInputStream(file);
							byte[] bytes = new byte[inputStream.available()];
							//noinspection ResultOfMethodCallIgnored
							inputStream.read(bytes);
							json = new String(bytes, StandardCharsets.UTF_8);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							if (inputStream != null)
							{
								try
								{
									inputStream.close();
								} catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}

						if (json != null)
						{
							try
							{
								JSONObject obj = new JSONObject(json);
								long timestamp = obj.getLong("timestamp");
								float latitude = (float)obj.getDouble("latitude");
								float longitude = (float) obj.getDouble("longitude");
								float azimuth = (float) obj.getDouble("azimuth");
								float pitch = (float) obj.getDouble("pitch");
								float roll = (float) obj.getDouble("roll");
								int icon = obj.getInt("icon");
								String message = obj.getString("message");
								Geotag geotag = new Geotag(timestamp, latitude, longitude, azimuth, pitch, roll);
								// Marking these personal lets clearGeotags remove them.
								geotag.setPersonal(true);
								geotag.setIcon(icon);
								geotag.setMessage(message);
								synchronized (geotags)
								{
									geotags.add(geotag);
								}
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
					}
					if (n > 0)
					{
						// Toasts must be shown on the UI thread, but this code runs on the loader
						// thread.
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(activity.getApplicationContext(),
										n + " local geotags found", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Returns a copy taken under the list's lock, so the caller can iterate it while the loader
	 * still fills the list.
	 */
	ArrayList<Geotag> getGeotags()
	{
		synchronized (geotags)
		{
			return new ArrayList<Geotag>(geotags);
		}
	}

	/**
	 * Removes personal tags from memory and deletes every file in the folder on the caller's
	 * thread; asset tags stay, so systemTagCount remains correct.
	 */
	void clearGeotags()
	{
		synchronized (geotags)
		{
			Iterator<Geotag> iterator = geotags.iterator();
			while (iterator.hasNext())
			{
				if (iterator.next().isPersonal())
				{
					// Removing through the iterator avoids a ConcurrentModificationException while
					// looping.
					iterator.remove();
				}
			}
		}

		File dir = new File(directory);
		if (dir.exists())
		{
			File[] files = dir.listFiles();
			if (files.length > 0)
			{
				for (File file: files)
				{
					//noinspection ResultOfMethodCallIgnored
					file.delete();
				}
			}
		}
	}

	void saveGeotag(Geotag geotag)
	{
		// The tag joins the list before the storage check, so it stays visible in this session
		// even if it is never written.
		synchronized (geotags)
		{
			geotags.add(geotag);
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(activity.getApplicationContext(), "External storage not available", Toast.LENGTH_LONG).show();
			return;
		}

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				File dir = new File(directory);
				if (!dir.exists())
				{
					//noinspection ResultOfMethodCallIgnored
					dir.mkdirs();
				}
				// The file name comes from the current time formatted by dateStringFormat, so each
				// save normally gets its own file.
				String path = directory + File.separator + "smartir-geotag-" + MyActivity.dateStringFormat.format(new Date()) + ".json";
				File file = new File(path);
				String message = "Geotag saved";
				try
				{
					//noinspection ResultOfMethodCallIgnored
					file.createNewFile();
					FileWriter writer = new FileWriter(file);
					try
					{
						writer.append(geotag.toJson());
						writer.flush();
					}
					finally
					{
						// Closing in finally releases the file even if append or flush throws.
						writer.close();
					}

					// Tell the media scanner about the new file so that it is immediately available
					MediaScannerConnection.scanFile(activity,
							new String[] { path }, new String[] { "text/plain" },
							new MediaScannerConnection.OnScanCompletedListener()
							{
								public void onScanCompleted(String path, Uri uri)
								{
									Log.i("ExternalStorage", "Scanned " + path + ":");
									Log.i("ExternalStorage", "-> uri=" + uri);
								}
					});
				} catch (Exception e)
				{
					e.printStackTrace();
					// Any exception replaces the success text, and a toast is posted in either
					// case.
					message = "Failed in saving the geotag: " + e.getMessage();
				}
				final String toast = message;
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(activity.getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}
}
