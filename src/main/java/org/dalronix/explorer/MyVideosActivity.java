/*
 * Shows the .mp4 recordings of the picture folder in a three-column grid and plays one at a time
 * in a dialog on a ThermalVideoView, which lays thermal frames from a matching .vir file over the
 * video. Listing the folder, reading .vir data and writing exports run on the scheduler pool, and
 * each result goes back through runOnUiThread before it touches views or the adapter. currentPath
 * and currentIndex name the open video. Opening a video builds the dialog and view once, resets
 * the per-video fields and restores the .wrk edit state; the prepared listener then reads the
 * metadata, loads the .vir data and re-adds the stored thermometers and thermorulers. Leaving a
 * video by close, cancel, back or next writes its state to the .wrk file, and after Edit Info also
 * writes its credits into the mp4 metadata. Share, delete, export and save actions first check the
 * storage permission and, if it is missing, request it with a code that onRequestPermissionsResult
 * maps back to the same action.
 */
package org.dalronix.explorer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.dalronix.explorer.math.LineF;
import org.dalronix.explorer.ui.MyCheckBox;
import org.dalronix.explorer.ui.VideoThumbnail;
import org.jcodec.containers.mp4.boxes.MetaValue;
import org.jcodec.movtool.MetadataEditor;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVideosActivity extends MyActivity
{
	/**
	 * Request codes for the storage permission. onRequestPermissionsResult dispatches on them, so
	 * they must stay distinct from each other and from MY_PERMISSION_SCREENSHOT.
	 */
	private static final int MY_PERMISSION_EXPORT_CSV = 41 ;
	private static final int MY_PERMISSION_EXPORT_IMAGE = 42 ;
	private static final int MY_PERMISSION_EXPORT_GRAPH_IMAGE = 43 ;
	private static final int MY_PERMISSION_DELETE_VIDEO = 44 ;
	private static final int MY_PERMISSION_SAVE_METADATA = 45 ;
	private static final int MY_PERMISSION_SHARE_VIDEO = 46 ;
	private static final int MY_PERMISSION_SHARE_VIDEO_AND_DATA = 47 ;
	private static final int MY_PERMISSION_SHARE_SELECTED_VIDEOS_AND_DATA = 48 ;
	private static final int MY_PERMISSION_DELETE_ALL_VIDEOS = 49 ;
	private static final int MY_PERMISSION_SAVE_EDIT_STATE = 50 ;
	
	/**
	 * Request code for VideoStoreActivity. onActivityResult reloads the grid only when that
	 * activity returns RESULT_OK with a true refresh extra.
	 */
	private static final int VIDEO_STORE_REQUEST_CODE = 99 ;

	/**
	 * Adapter of the grid. It gets videoPaths and is attached to recyclerView only when the
	 * filtered list is not empty; otherwise the grid's adapter is set to null.
	 */
	private MyVideosRecyclerViewAdapter myVideosRecyclerViewAdapter ;
	private RecyclerView recyclerView ;

	/**
	 * Player inside the video dialog. It is null until the first video opens, and is then reused
	 * for every later video because initVideoView returns early once it is set.
	 */
	ThermalVideoView videoView ;

	/**
	 * Sort direction. False walks the sorted array from its end, so with sort type 0 the most
	 * recently modified video comes first.
	 */
	private boolean ascend = false ;
	/**
	 * sortType 0 sorts by modification time, 1 by the part of the file name after its last '-', 2
	 * by creation time. filterType 0 keeps all videos, 1 names containing thermal, 2 names
	 * starting with isv, 3 the rest. Both start at 0 and are set only in openSortDialog.
	 */
	private int sortType , filterType ;

	/**
	 * Paths shown in the grid, in display order. currentIndex indexes it, and back and next walk
	 * it.
	 */
	private ArrayList <String> videoPaths ;
	/**
	 * Built once by initVideoDialog and reused for every video. Many handlers test isShowing on it
	 * to decide whether to act.
	 */
	private AlertDialog videoDialog ;
	/**
	 * Non-null while playback is being polled. startProgressBarTimer refuses to start a second
	 * timer while one is set, and cancelProgressBarTimer sets it back to null.
	 */
	private Timer progressBarTimer ;
	/**
	 * Player handed over by the prepared listener. Once it is set, the slider seeks through it
	 * with SEEK_CLOSEST; before that, through videoView.
	 */
	private MediaPlayer mediaPlayer ;
	private int currentIndex ;
	/**
	 * Playback position as a fraction of the duration, from 0 to 1. It is restored from the .wrk
	 * file and used to seek after loading and to pick the thermal frame once the .vir data is in.
	 */
	private float currentPercent ;
	private PopupMenu videoPopupMenu , analyzePopupMenu , morePopupMenu ;
	/**
	 * Set in onCreateOptionsMenu. setSelectable changes the select icon through it, so that method
	 * needs the menu to exist first.
	 */
	private Menu optionsMenu ;
	/**
	 * Absolute path of the open or long-pressed .mp4. The .vir and .wrk paths are built from it by
	 * replacing the text after its last dot.
	 */
	String currentPath ;
	/**
	 * Paths marked for sharing or deletion. Callers check contains before adding, so each path is
	 * held at most once.
	 */
	ArrayList <String> selectedVideos ;
	/**
	 * Set by Edit Info and cleared by resetVideoParameters. saveEditState writes the mp4 metadata
	 * only while it is true.
	 */
	private boolean videoInfoEdited ;
	/**
	 * Filled from the .wrk file by restoreEditState, then consumed and cleared by loadVir once the
	 * thermal data and the view size are known.
	 */
	private ArrayList <PointF> storedThermometerPositions ;
	private ArrayList <LineF> storedThermorulerPositions ;
	/**
	 * Style lists parallel to the stored positions. Each is applied only when its size equals the
	 * size of its positions list, because a style key missing from the .wrk file leaves that list
	 * shorter.
	 */
	private ArrayList <Integer> 
					storedThermometerColors , storedThermorulerColors ,
					storedThermometerWidths , storedThermorulerWidths ,
					storedThermometerSymbols , storedThermorulerSymbols ;
	/**
	 * Pool with one thread per available processor, used for listing, .vir loading and exports. It
	 * is shut down in onDestroy.
	 */
	ScheduledExecutorService scheduler ;

	/**
	 * Whether grid cells show selection boxes; toggled from the options menu and forced on when a
	 * video is selected.
	 */
	boolean selectable ;

	/**
	 * View that started a delete. Null means the current video, as sent from the long-press menu;
	 * any other value means the selected videos.
	 */
	private View deleter ;
	
	/**
	 * Builds the grid and its tap listeners and starts the first folder listing. createView only
	 * schedules the listing, whose result is posted back to the UI thread later.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState ) ;

		int availableProcessors = Runtime.getRuntime().availableProcessors() ;
		scheduler = Executors.newScheduledThreadPool( availableProcessors ) ;

		setContentView( R.layout.activity_my_videos ) ;

		// Create video list.
		videoPaths = new ArrayList <>() ;

		recyclerView = findViewById( R.id.videos_recycler_view ) ;
		// Three cells per row.
		recyclerView.setLayoutManager
			( new GridLayoutManager ( getApplicationContext() , 3 ) ) ;

		myVideosRecyclerViewAdapter = new MyVideosRecyclerViewAdapter( this ) ;
		myVideosRecyclerViewAdapter.setSingleTapListener
			( new ItemSingleTapListener()
			{
				// A tap opens the video unless the player dialog is already up. currentPath is set
				// before openVideo reads it; currentIndex is set afterwards and openVideo does not
				// read it.
				@Override
				public void onItemSingleTapped( View view , int position )
				{
					// Do not open a new video if video dialog is on.
					if( videoDialog != null && videoDialog.isShowing() )
						return ;

					currentPath = myVideosRecyclerViewAdapter.getItem
							( position ) ;
					openVideo() ;
					currentIndex = position ;
				}
			} ) ;
		myVideosRecyclerViewAdapter.setLongPressListener
			( new ItemLongPressListener()
			{
				// A long press only records the item, so that the details, share and delete
				// actions of the popup menu apply to it.
				@Override
				public void onItemLongPressed( View view , int position )
				{
					if( videoDialog != null && videoDialog.isShowing() )
						return ;

					currentPath = myVideosRecyclerViewAdapter.getItem
							( position ) ;
					currentIndex = position ;
					createVideoPopupMenu( view ) ;
					videoPopupMenu.show() ;
				}
			} ) ;

		createView() ;

		selectedVideos = new ArrayList <>() ;

		storedThermometerPositions = new ArrayList <>() ;
		storedThermorulerPositions = new ArrayList <>() ;

		storedThermometerColors = new ArrayList <>() ;
		storedThermorulerColors = new ArrayList <>() ;
		storedThermometerWidths = new ArrayList <>() ;
		storedThermorulerWidths = new ArrayList <>() ;
		storedThermometerSymbols = new ArrayList <>() ;
		storedThermorulerSymbols = new ArrayList <>() ;
	}

	/**
	 * An intent carrying refresh=true reloads the grid when this activity receives it again.
	 */
	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent ) ;

		if( intent.getBooleanExtra( "refresh" , false ) )
			createView() ;
	}

	/**
	 * Lists the picture folder on the scheduler, keeps only the matching videos in sort order, and
	 * swaps the result into videoPaths on the UI thread. A missing folder only shows a toast and
	 * leaves the grid as it was.
	 */
	private void createView()
	{
		File folder = new File( getPictureFolder() ) ;
		if( ! folder.exists() )
		{
			Toast.makeText
				( getApplicationContext() ,
					getString( R.string.no_video_to_display ) ,
					Toast.LENGTH_SHORT ).show() ;
			return ;
		}

		Runnable runVideo = new Runnable()
		{
			@Override
			public void run()
			{
				// The folder is listed on a scheduler thread, into a list of its own. videoPaths,
				// which the adapter reads, and the adapter are only touched on the UI thread below.
				final ArrayList <String> paths = new ArrayList <>() ;

				File [] fileArray = folder.listFiles() ;
				// For sort type 1, names such as smartir-b.mp4 and isv-a.mp4 are compared as b.mp4
				// against a.mp4, so the prefix before the last '-' plays no part and the isv file
				// sorts first.
				Arrays.sort
					( fileArray , new Comparator <File>()
				{
					@Override
					public int compare( File file1 , File file2 )
					{
						// Any sortType other than 0, 1 or 2 treats all files as equal and keeps
						// the listing order.
						switch( sortType )
						{
							case 0 : // DATE_MODIFIED
								return Long.compare
										( file1.lastModified() ,
										  file2.lastModified() ) ;

							case 1 : // FILE NAME
								String name1 = file1.getName() ;
								name1 = name1.substring
										( name1.lastIndexOf( '-' ) + 1 ) ;
								String name2 = file2.getName() ;
								name2 = name2.substring
										( name2.lastIndexOf( '-' ) + 1 ) ;
								return name1.compareTo( name2 ) ;

							// Creation time is read through NIO file attributes. If either read
							// fails, the pair is compared by modification time instead.
							case 2 : // DATE_CREATED
								BasicFileAttributes attr1 = null ;
								BasicFileAttributes attr2 = null ;
								try
								{
									attr1 = Files.readAttributes
										( file1.toPath() ,
										  BasicFileAttributes.class ) ;
									attr2 = Files.readAttributes
										( file2.toPath() ,
										  BasicFileAttributes.class ) ;
								}
								catch( IOException e )
								{
									e.printStackTrace() ;
								}

								if( attr1 != null && attr2 != null )
									return Long.compare
											( attr1.creationTime().toMillis() ,
											  attr2.creationTime().toMillis() ) ;

								// Fall back to last modified time.
								return Long.compare
										( file1.lastModified() ,
										  file2.lastModified() ) ;
						}

						return 0 ;
					}
				} ) ;

				// Ascending order keeps the sorted array order, and the same filter applies in
				// both directions.
				if( ascend )
				{
					// Start with the earliest.
					for( int i = 0 ; i < fileArray.length ; i ++ )
					{
						String name = fileArray [ i ].getName() ;

						// Only .mp4 files whose name starts with smartir or isv pass, so .vir,
						// .wrk and other files in the same folder are skipped.
						if( ( ! name.endsWith( ".mp4" ) ) ||
							(   (   ! name.startsWith( "smartir" ) ) &&
								( ! name.startsWith( "isv" ) ) ) )
							continue ;
						
						// For example isv-thermal.mp4 passes filters 0, 1 and 2 but not 3, which
						// wants neither thermal in the name nor the isv prefix.
						switch( filterType )
						{
							case 0 :
								paths.add
										( fileArray [ i ].getAbsolutePath() ) ;
								break ;
							
							case 1 :
								if( name.contains( "thermal" ) )
									paths.add
										( fileArray [ i ].getAbsolutePath() ) ;
								break ;
								
							case 2 :
								if( name.startsWith( "isv" ) )
									paths.add
										( fileArray [ i ].getAbsolutePath() ) ;
								break ;
									
							case 3 :
								if( (   ! name.contains( "thermal" ) ) &&
									(   ! name.startsWith( "isv" ) ) )
									paths.add
										( fileArray [ i ].getAbsolutePath() ) ;
						}
					}
				}
				else // Start with the latest.
				{
					// Descending order walks the same sorted array backwards instead of sorting
					// twice.
					for( int i = fileArray.length - 1 ; i >= 0 ; i -- )
					{
						String name = fileArray [ i ].getName() ;
						
						if( ( ! name.endsWith( ".mp4" ) ) ||
							(   (   ! name.startsWith( "smartir" ) ) &&
								( ! name.startsWith( "isv" ) ) ) )
							continue ;
						
						switch( filterType )
						{
							case 0 :
								paths.add
										( fileArray [ i ].getAbsolutePath() ) ;
								break ;

							case 1 :
								if( name.contains( "thermal" ) )
									paths.add
											( fileArray [ i ].getAbsolutePath() ) ;
								break ;

							case 2 :
								if( name.startsWith( "isv" ) )
									paths.add
											( fileArray [ i ].getAbsolutePath() ) ;
								break ;

							case 3 :
								if( (   ! name.contains( "thermal" ) ) &&
									(   ! name.startsWith( "isv" ) ) )
									paths.add
											( fileArray [ i ].getAbsolutePath() ) ;
						}
					}
				}

				// The list is published on the UI thread, where the adapter and recyclerView may
				// be touched.
				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						// videoPaths is refilled in place, so the field keeps the same list
						// object.
						videoPaths.clear() ;
						videoPaths.addAll( paths ) ;

						// With nothing to show, the grid is emptied, as Delete All does.
						if( videoPaths.isEmpty() )
						{
							Toast.makeText
								( getApplicationContext() ,
									getString( R.string.no_video_to_display ) ,
									Toast.LENGTH_SHORT ).show() ;
							recyclerView.setAdapter( null ) ;

							return ;
						}

						// With a non-empty list the adapter gets the paths and is attached again,
						// which makes the grid rebind its cells.
						myVideosRecyclerViewAdapter.setVideoPaths
							( videoPaths ) ;
						recyclerView.setAdapter
							( myVideosRecyclerViewAdapter ) ;
						recyclerView.invalidate() ;
					}
				} ) ;
			}
		};
		scheduler.execute( runVideo ) ;
	}

	/**
	 * Pauses playback when the activity leaves the foreground, keeping the video loaded.
	 */
	@Override
	public void onPause()
	{
		if( videoView != null )
			videoView.pause() ;

		super.onPause() ;
	}

	/**
	 * Stops playback and the polling timer together, since the timer would otherwise keep posting
	 * updates for a stopped player.
	 */
	@Override
	public void onStop()
	{
		if( videoView != null )
		{
			videoView.stopPlayback();
			cancelProgressBarTimer();
		}

		super.onStop() ;
	}
	
	/**
	 * shutdown lets queued tasks finish but refuses new ones, so scheduler.execute after this
	 * point throws RejectedExecutionException.
	 */
	@Override
	public void onDestroy()
	{
		scheduler.shutdown() ;

		super.onDestroy() ;
	}

	/**
	 * Fills the view's location, timestamp, credits and palette from the mp4's keyed metadata and
	 * sizes the view from the video's dimensions; it runs from the prepared listener. A failure,
	 * such as a missing dimension making parseInt throw, is shown as a long toast and skips every
	 * later field, and the view is resized only when both dimensions were read above zero.
	 */
	private void readMetadata()
	{
		float width = 0f , height = 0f ;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever() ;
		try
		{
			retriever.setDataSource( currentPath ) ;
			width = Integer.parseInt
						( retriever.extractMetadata
								( MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH ) ) ;
			height = Integer.parseInt( retriever.extractMetadata
								( MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT ) ) ;

			// Keyed metadata is read through MetadataEditor, separately from the platform
			// retriever, which supplies only the width and height here.
			Map < String , MetaValue > keyedMeta =
					MetadataEditor.createFrom
						( new File( currentPath ) ).getKeyedMeta() ;

			if( keyedMeta != null )
			{
				MetaValue metaValue = keyedMeta.get( "latitude" ) ;
				// Absent latitude, longitude and timestamp keep the NaN, NaN and -1 that
				// resetVideoParameters set.
				if( metaValue != null )
					videoView.latitude = (float) metaValue.getFloat() ;

				metaValue = keyedMeta.get( "longitude" ) ;
				if( metaValue != null )
					videoView.longitude = (float) metaValue.getFloat() ;

				metaValue = keyedMeta.get( "timestamp" ) ;
				if( metaValue != null )
					videoView.videoTimestamp = Long.parseLong( metaValue.getString() ) ;

				metaValue = keyedMeta.get( "thermographer" ) ;
				// Absent thermographer, title and description become null. An absent palette falls
				// back to Iron.
				videoView.thermographer = metaValue != null ? metaValue.getString() : null ;

				metaValue = keyedMeta.get( "title" ) ;
				videoView.videoTitle = ( metaValue != null ) ? metaValue.getString() : null ;

				metaValue = keyedMeta.get( "description" ) ;
				videoView.videoDescription = ( metaValue != null ) ? metaValue.getString() : null ;

				metaValue = keyedMeta.get( "palette" ) ;
				videoView.palette = metaValue != null ? metaValue.getString() : "Iron" ;
			}
		}
		catch( final Exception e )
		{
			e.printStackTrace();

			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText( getApplicationContext() , e.getMessage() , Toast.LENGTH_LONG ).show() ;
				}
			} );
		}
		finally
		{
			try
			{
				// Release runs even after a failure, and a failing release is ignored.
				retriever.release() ;
			}
			catch( Exception e )
			{
				e.fillInStackTrace() ;
			}
		}

		// For example, with screenWidth 1080 the view is 972 wide, and a 320x240 video gets a
		// height of 240 times 972/320, which is 729.
		if( width > 0 && height > 0 )
		{
			// Fit the view to 90% of the screen width, keeping the aspect ratio.
			int scaledWidth = (int) ( screenWidth * 0.9f ) ;

			videoView.getLayoutParams().width = scaledWidth ;
			videoView.getLayoutParams().height = (int) ( height * ( scaledWidth / width ) ) ;
			videoView.invalidate() ;
		}
	}

	/**
	 * Polls playback every 250 ms on a Timer thread and posts each update to the UI thread. For
	 * example, 3000 ms into a 12000 ms video gives 0.25, which selects the thermal frame at a
	 * quarter of the data and sets the bar to 25.
	 */
	private void startProgressBarTimer()
	{
		if( progressBarTimer != null )
			return ;

		final ProgressBar progressBar =
				videoDialog.findViewById( R.id.video_progress_bar ) ;

		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// The progress is read on the timer thread. At 100 the timer is cancelled, though
				// this tick still posts its update.
				if( progressBar.getProgress() >= 100 )
					cancelProgressBarTimer();

				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						int currentPosition = videoView.getCurrentPosition() ;

						// Info pane is shown during the first five seconds.
						if( currentPosition < 5000 )
							showInfoPane( false ) ;
						else
							hideInfoPane() ;

						float percent = (float) currentPosition /
										videoView.getDuration() ;
						videoView.setCurrentFrame( percent ) ;

						progressBar.setProgress( Math.round( percent * 100f ) ) ;

						progressBar.invalidate() ;

						videoView.invalidate() ;
					}
				} ) ;
			}
		};

		progressBarTimer = new Timer() ;
		progressBarTimer.schedule( timerTask , 0 , 250 ) ;
	}

	/**
	 * Cancels and forgets the timer. A second call does nothing, so every stop path may call it.
	 */
	private void cancelProgressBarTimer()
	{
		if( progressBarTimer != null )
		{
			progressBarTimer.cancel() ;
			progressBarTimer = null ;
		}
	}

	/**
	 * On completion polling stops and the bar is pinned at 100, which is the value the play
	 * handlers test to restart from 0.
	 */
	private void completeProgressBarTimer()
	{
		cancelProgressBarTimer() ;

		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				ProgressBar progressBar =
						videoDialog.findViewById( R.id.video_progress_bar ) ;
				progressBar.setProgress(100);
			}
		} );
	}

	/**
	 * Clears the per-video fields before a new path loads, so metadata missing from the next file
	 * does not carry over. loadVir later replaces a -1 timestamp with the .vir file's modification
	 * time.
	 */
	private void resetVideoParameters()
	{
		videoView.videoTimestamp = -1 ;
		videoView.latitude = Float.NaN ;
		videoView.longitude = Float.NaN ;
		videoView.thermographer = null ;
		videoView.videoTitle = null ;
		videoView.videoDescription = null ;
		currentPercent = 0f ;
		videoInfoEdited = false ;
	}

	/**
	 * The dialog must be shown before initVideoView and the button lookups, because an AlertDialog
	 * installs its content view only when first shown. restoreEditState runs from the dialog's
	 * show listener.
	 */
	private void openVideo()
	{
		initVideoDialog() ;
		videoDialog.show() ;

		initVideoView() ;
		resetVideoParameters() ;
		// Loading the URI leads to the prepared listener, which reads metadata and thermal data
		// and seeks to the restored position.
		videoView.setVideoURI( Uri.parse( currentPath ) ) ;
		resetPlayUI() ;
		updateVideoSelectButton( selectedVideos.contains( currentPath ) ) ;

		startLogGroup() ;
		logProperty( "Name" , "Video" ) ;
		logSeparator() ;
		logProperty( "Action" , "Open" ) ;
		logSeparator() ;
		logProperty( "File" , currentPath ) ;
		finishLogGroup() ;
	}

	/**
	 * Builds the dialog once. Dismissing it stops the polling timer, showing it restores the .wrk
	 * edit state, and cancelling it by back key or touch outside saves that state; the close
	 * button dismisses instead and saves on its own.
	 */
	private void initVideoDialog()
	{
		if( videoDialog != null )
			return ;

		AlertDialog.Builder builder = new AlertDialog.Builder
				( this , android.R.style.Theme_DeviceDefault_Dialog ) ;
		builder.setView( getLayoutInflater().inflate
				( R.layout.dialog_video_player , null ) ) ;

		videoDialog = builder.create() ;
		videoDialog.setOnDismissListener( new DialogInterface.OnDismissListener()
	   {
			@Override
			public void onDismiss( DialogInterface dialog )
			{
				cancelProgressBarTimer() ;
			}
		} ) ;
		videoDialog.setOnShowListener( new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow( DialogInterface dialogInterface )
			{
				restoreEditState() ;
			}
		} ) ;
		videoDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialogInterface )
			{
				saveEditState( true ) ;
			}
		} ) ;

		// The window is null if the dialog has no window yet, so it is checked before centering.
		if( videoDialog.getWindow() != null )
			videoDialog.getWindow().getAttributes().gravity = Gravity.CENTER ;
	}

	/**
	 * One-time wiring of the view, slider, playback listeners and the analyze and more buttons;
	 * later videos reuse it through setVideoURI.
	 */
	private void initVideoView()
	{
		if( videoView != null )
			return ;

		videoView = videoDialog.findViewById( R.id.video_view ) ;

		MediaController controller = new MediaController( this ) ;
		videoView.setMediaController( controller ) ;

		videoView.setKeepScreenOn( true ) ;

		final SeekBar progressBar =
				videoDialog.findViewById( R.id.video_progress_bar ) ;
		progressBar.setOnSeekBarChangeListener( sliderChangeListener ) ;

		// Runs each time a URI finishes loading, on first open and after back or next, so all
		// per-video loading lives here.
		videoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener()
		{
			// Called when the video is loaded.
			@Override
			public void onPrepared( final MediaPlayer mediaPlayer )
			{
				// Metadata is read before loadVir, so loadVir falls back to the file time only
				// when the metadata carried no timestamp.
				readMetadata() ;
				loadVir() ;

				MyVideosActivity.this.mediaPlayer = mediaPlayer ;

				// Seek to the restored position.
				MyVideosActivity.this.mediaPlayer.seekTo
						( Math.round
								( currentPercent * videoView.getDuration() ) ,
								MediaPlayer.SEEK_CLOSEST ) ;

				showInfoPane( true ) ;
				progressBar.setProgress
						( Math.round( currentPercent * 100.0f ) ) ;
				progressBar.invalidate() ;

				// After each seek, including slider drags, the info pane state and the thermal
				// frame are brought to the new position.
				mediaPlayer.setOnSeekCompleteListener
					( new MediaPlayer.OnSeekCompleteListener()
				{
					@Override
					public void onSeekComplete( MediaPlayer mediaPlayer )
					{
						int currentPosition = videoView.getCurrentPosition() ;

						if( currentPosition < 5000 )
							showInfoPane( false ) ;
						else
							hideInfoPane() ;

						float percent =
								(float) currentPosition /
									videoView.getDuration() ;
						videoView.setCurrentFrame( percent ) ;

						videoView.invalidate() ;
					}
				} );
			}
		} ) ;

		// At the end of the video the bar goes to 100 and the controls return to the paused state.
		videoView.setOnCompletionListener
			( new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion( MediaPlayer mp )
			{
				completeProgressBarTimer() ;
				resetPlayUI() ;
			}
		} ) ;

		videoView.setPopupMenuAnchor
			( videoDialog.findViewById( R.id.video_toggle_button ) ) ;

		// The analyze menu is rebuilt on each click, and the item of the current graph type is
		// checked before it shows.
		final View analyzeButton = videoDialog.findViewById
				( R.id.video_analyze_button ) ;
		analyzeButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				createAnalyzePopupMenu( analyzeButton ) ;

				// Check the menu item of the current graph type.
				switch( videoView.lineChart.getType() )
				{
					case LineChart.NONE :
						analyzePopupMenu.getMenu().findItem
								( R.id.menu_item_video_no_graph )
								.setChecked( true ) ;
						break ;

					case LineChart.TEMPERATURE_VS_TIME :
						analyzePopupMenu.getMenu().findItem
								( R.id.menu_item_video_temperature_vs_time )
								.setChecked( true ) ;
						break ;

					case LineChart.TEMPERATURE_VS_X :
						analyzePopupMenu.getMenu().findItem
								( R.id.menu_item_video_temperature_vs_x )
								.setChecked( true ) ;
						break ;

					case LineChart.TEMPERATURE_VS_Y :
						analyzePopupMenu.getMenu().findItem
								( R.id.menu_item_video_temperature_vs_y )
								.setChecked( true ) ;
						break ;

					case LineChart.TEMPERATURE_VS_R :
						analyzePopupMenu.getMenu().findItem
								( R.id.menu_item_video_temperature_vs_r )
								.setChecked( true ) ;
				}

				// The isotherm item mirrors the view's current setting.
				analyzePopupMenu.getMenu().findItem
						( R.id.menu_item_video_isotherms ).setChecked
						( videoView.getShowIsotherms() ) ;

				analyzePopupMenu.show() ;

				startLogGroup() ;
				logProperty( "Name" , "Video" ) ;
				logSeparator() ;
				logProperty( "Action" , "Open Analyze Menu" ) ;
				finishLogGroup() ;
			}
		} ) ;

		// The more menu is also rebuilt per click, with the label background item mirroring the
		// view.
		final View moreButton = videoDialog.findViewById
				( R.id.video_more_button ) ;
		moreButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				createMorePopupMenu( moreButton ) ;

				morePopupMenu.getMenu().findItem
					( R.id.menu_item_video_label_background ).setChecked
						( videoView.getLabelBackground() ) ;

				morePopupMenu.show() ;

				startLogGroup() ;
				logProperty( "Name" , "Video" ) ;
				logSeparator() ;
				logProperty( "Action" , "Open More Menu" ) ;
				finishLogGroup() ;
			}
		} ) ;
	}

	/**
	 * Puts the controls in the paused state: play icon and text, and the slider enabled for
	 * seeking.
	 */
	private void resetPlayUI()
	{
		MyCheckBox checkBox = videoDialog.findViewById( R.id.video_toggle_button ) ;
		checkBox.setChecked( false , false ) ;

		Button playButton = videoDialog.findViewById( R.id.video_play_button ) ;
		playButton.setCompoundDrawablesWithIntrinsicBounds
				( 0 , R.drawable.ic_play_circle , 0 , 0 ) ;
		playButton.setText( R.string.play ) ;

		enableSeekbar( true ) ;
	}

	/**
	 * Shows the pane only when the title or the description has non-blank text. With writeText it
	 * first rewrites the header line and the pane's HTML. The header names the thermographer, in
	 * plural when the name contains &, a comma or " and ", so "X, Y" gives the label plus s;
	 * without a thermographer it shows the file name.
	 */
	private void showInfoPane( boolean writeText ) // If false just show pane do not write title & description.
	{
		if( videoDialog == null || ! videoDialog.isShowing() ||
				! videoView.getShowInfoPane() )
			return ;

		final TextView infoPane = videoDialog.findViewById( R.id.info_pane ) ;
		boolean t = videoView.videoTitle != null &&
				! videoView.videoTitle.trim().equals( "" ) ;
		boolean d = videoView.videoDescription != null &&
				! videoView.videoDescription.trim().equals( "" ) ;

		if( writeText )
		{
			TextView videoTitle = videoDialog.findViewById( R.id.video_title ) ;
			if( videoView.thermographer != null )
			{
				String s = "" ;
				if( videoView.thermographer.contains( "&" ) ||
					videoView.thermographer.contains( "," ) ||
					videoView.thermographer.contains( " and " ) )
					s = s + "s" ;
				videoTitle.setText
						( getResources().getString( R.string.thermographer ) +
							s + ": " + videoView.thermographer ) ;
			}
			else if( currentPath != null )
				videoTitle.setText
						( currentPath.substring
							( currentPath.lastIndexOf( "/" ) + 1 ) ) ;
			else
				videoTitle.setText( null ) ;

			// Title and description are wrapped in h2 and p markup and rendered through
			// Html.fromHtml in compact mode.
			String htmlText = "<html>" ;
			if( t )
				htmlText += "<h2>" + videoView.videoTitle + "</h2><br>" ;
			if( d )
				htmlText += "<p>" + videoView.videoDescription + "</p>" ;
			htmlText += "</html>" ;

			infoPane.setText( Html.fromHtml( htmlText , Html.FROM_HTML_MODE_COMPACT ) ) ;
		}

		// Visibility depends on the stored text even when writeText is false, so an empty title
		// and description keep the pane hidden.
		infoPane.setVisibility( ( t || d ) ? View.VISIBLE : View.INVISIBLE ) ;
	}

	/**
	 * Shows or hides the pane regardless of its text, but only while the dialog is showing.
	 */
	@SuppressWarnings("UnusedDeclaration")
	void setInfoPaneVisibility( boolean visible )
	{
		if( videoDialog == null || ! videoDialog.isShowing() )
			return ;

		TextView infoPane = videoDialog.findViewById( R.id.info_pane ) ;

		infoPane.setVisibility( visible ? View.VISIBLE : View.INVISIBLE ) ;
	}

	/**
	 * Hides the pane while the dialog is showing; otherwise there is no view to change.
	 */
	private void hideInfoPane()
	{
		if( videoDialog == null || ! videoDialog.isShowing() )
			return ;

		final TextView infoPane = videoDialog.findViewById( R.id.info_pane ) ;
		infoPane.setVisibility( View.INVISIBLE ) ;
	}

	/**
	 * Reads the .vir file next to the video on the scheduler and hands it to the view. The file
	 * holds big-endian ints: width, height, then width times height values per frame. For example,
	 * 192002 ints with 160 by 120 frames give 192000 / 19200 = 10 frames.
	 */
	private void loadVir() // Open associated IR data.
	{
		// Remove .mp4.
		int index = currentPath.lastIndexOf( "." ) ;
		// /dir/smartir-a.mp4 becomes /dir/smartir-a.vir.
		String dataPath = currentPath.substring( 0 , index ) + ".vir" ;
		final File file = new File( dataPath ) ;
		if( file.exists() )
		{
			Runnable runVir = new Runnable()
			{
				@Override
				public void run()
				{
					android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_BACKGROUND ) ;

					// Read all data.
					int fileSize = (int) file.length() ;
					byte [] byteArr = new byte [ fileSize ] ;

					try
					{
						BufferedInputStream stream =
								new BufferedInputStream
									( new FileInputStream( file ) ) ;
						stream.read( byteArr , 0 , fileSize ) ;
						stream.close() ;
					}
					catch( Exception e )
					{
						e.printStackTrace() ;
					}

					// Convert bytes to integers.
					IntBuffer intBuf =
							ByteBuffer.wrap( byteArr ).asIntBuffer() ;
					int intArr_Size = intBuf.remaining() ;
					int [] intArr = new int [ intArr_Size ] ;
					intBuf.get( intArr ) ;

					// The first two integers are the frame width and height.
					int width = intArr [ 0 ] ;
					int height = intArr [ 1 ] ;
					// Integer division drops a partial last frame.
					int frameCount = ( intArr_Size - 2 ) / ( width * height ) ;

					videoView.setThermalData
						( frameCount , width , height , intArr , false ) ;

					// Without a metadata timestamp, the .vir file's modification time stands in.
					if( videoView.videoTimestamp == -1 )
						videoView.videoTimestamp = file.lastModified() ;

					// With isotherms on, setShowIsotherms(true) is called again now that the new
					// thermal data is set.
					if( videoView.getShowIsotherms() )
						videoView.setShowIsotherms( true ) ;

					// Stored probes are placed on the UI thread, where the view's measured width
					// and height are read.
					runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							videoView.setCurrentFrame( currentPercent ) ;

							if( ! storedThermometerPositions.isEmpty() )
							{
								for( PointF pt : storedThermometerPositions )
								{
									float x = pt.x ;
									float y = pt.y ;
									// Values of 1 or less in both axes are fractions of the view
									// size, so (0.5, 0.25) on an 800x600 view becomes (400, 150).
									// Larger values are used as pixels.
									if( x <= 1f && y <= 1f ) // Percent values.
									{
										x *= videoView.getWidth() ;
										y *= videoView.getHeight() ;
									}

									Thermometer thermometer = new Thermometer( (int) x , (int) y ) ;

									videoView.addThermometer( thermometer ) ;

									int k = storedThermometerPositions.size() ;
									// indexOf gives the position's slot in the parallel style
									// lists.
									int i = storedThermometerPositions.indexOf( pt ) ;
									if( storedThermometerColors.size() == k )
										videoView.lineChart.setLineColor
												( thermometer , storedThermometerColors.get( i ) ) ;
									if( storedThermometerWidths.size() == k )
										videoView.lineChart.setLineWidth
												( thermometer , storedThermometerWidths.get( i ) ) ;
									if( storedThermometerSymbols.size() == k )
										videoView.lineChart.setSymbol
												( thermometer , storedThermometerSymbols.get( i ) ) ;
								}

								videoView.updateAllThermometers( false ) ;

								// Clearing prevents a later load of the same data from adding the
								// probes a second time.
								storedThermometerPositions.clear() ;
								storedThermometerColors.clear() ;
								storedThermometerWidths.clear() ;
								storedThermometerSymbols.clear() ;
							}
							if( ! storedThermorulerPositions.isEmpty() )
							{
								for( LineF line : storedThermorulerPositions )
								{
									// Ruler ends are always stored as fractions and scaled to the
									// view size.
									float x1 = line.p1.x * videoView.getWidth() ;
									float y1 = line.p1.y * videoView.getHeight() ;
									float x2 = line.p2.x * videoView.getWidth() ;
									float y2 = line.p2.y * videoView.getHeight() ;

									Thermoruler thermoruler = new Thermoruler( (int) x1 , (int) y1 , (int) x2 , (int) y2 ) ;

									videoView.addThermoruler( thermoruler ) ;

									int k = storedThermorulerPositions.size() ;
									int i = storedThermorulerPositions.indexOf( line ) ;
									if( storedThermorulerColors.size() == k )
										videoView.lineChart.setLineColor
												( thermoruler , storedThermorulerColors.get( i ) ) ;
									if( storedThermorulerWidths.size() == k )
										videoView.lineChart.setLineWidth
												( thermoruler , storedThermorulerWidths.get( i ) ) ;
									if( storedThermorulerSymbols.size() == k )
										videoView.lineChart.setSymbol
												( thermoruler , storedThermorulerSymbols.get( i ) ) ;
								}

								videoView.updateAllThermorulers( false ) ;

								storedThermorulerPositions.clear() ;
								storedThermorulerColors.clear() ;
								storedThermorulerWidths.clear() ;
								storedThermorulerSymbols.clear() ;
							}

							videoView.invalidate() ;

							// For example "10 (160x120) frames loaded."
							Toast toast = Toast.makeText
								( getApplicationContext() ,
									frameCount + " (" + width + "x" + height + ")" +
											" frames loaded." ,
									Toast.LENGTH_SHORT ) ;
							toast.setGravity( Gravity.TOP , 0 , 0 ) ;
							toast.show() ;
						}
					} ) ;
				}
			};

			scheduler.execute( runVir ) ;
		}
		else
		{
			// Without data, thermal frames and all probes are removed so nothing from the previous
			// video remains.
			videoView.removeThermalData() ;
			videoView.removeAllThermometers() ;
			videoView.removeAllThermorulers() ;

			Toast toast = Toast.makeText
				( this , "No associated thermal data: " + file , Toast.LENGTH_SHORT ) ;
			toast.setGravity( Gravity.TOP , 0 , 0 ) ;
			toast.show() ;
		}
	}

	/**
	 * The slider is disabled during playback and enabled while paused.
	 */
	private void enableSeekbar( boolean enable )
	{
		ProgressBar progressBar =
				videoDialog.findViewById( R.id.video_progress_bar ) ;
		progressBar.setEnabled( enable ) ;

	}

	/**
	 * Builds the graph and isotherm menu. Each click toggles the item first, so isChecked already
	 * reports the new state when the isotherm case passes it on.
	 */
	private void createAnalyzePopupMenu( View v )
	{
		analyzePopupMenu = Util.createPopupMenuWithIcons( this , v ) ;
		analyzePopupMenu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick( MenuItem item )
			{
				item.setChecked( ! item.isChecked() ) ;

				switch( item.getItemId() )
				{
					case R.id.menu_item_video_no_graph :
						videoView.lineChart.setType( LineChart.NONE ) ;

						startLogGroup() ;
						logProperty( "Name" , "Video" ) ;
						logSeparator() ;
						logProperty( "Action" , "No Graph" ) ;
						finishLogGroup() ;
						break ;

					case R.id.menu_item_video_temperature_vs_x :
						videoView.lineChart.setType( LineChart.TEMPERATURE_VS_X ) ;

						startLogGroup() ;
						logProperty( "Name" , "Video" ) ;
						logSeparator() ;
						logProperty( "Action" , "Graph T(x)" ) ;
						finishLogGroup() ;
						break ;

					case R.id.menu_item_video_temperature_vs_y :
						videoView.lineChart.setType( LineChart.TEMPERATURE_VS_Y ) ;

						startLogGroup() ;
						logProperty( "Name" , "Video" ) ;
						logSeparator() ;
						logProperty( "Action" , "Graph T(y)" ) ;
						finishLogGroup() ;
						break ;

					case R.id.menu_item_video_temperature_vs_time :
						// The time window is given in seconds: a 12000 ms video gives 12.
						videoView.lineChart.setTimeWindow
								( (int) ( videoView.getDuration() * 0.001f ) ) ;
						videoView.lineChart.setType( LineChart.TEMPERATURE_VS_TIME ) ;

						startLogGroup() ;
						logProperty( "Name" , "Video" ) ;
						logSeparator() ;
						logProperty( "Action" , "Graph T(t)" ) ;
						finishLogGroup() ;
						break ;

					case R.id.menu_item_video_temperature_vs_r :
						videoView.lineChart.setType( LineChart.TEMPERATURE_VS_R ) ;

						startLogGroup() ;
						logProperty( "Name" , "Video" ) ;
						logSeparator() ;
						logProperty( "Action" , "Graph T(r)" ) ;
						finishLogGroup() ;
						break ;

					case R.id.menu_item_video_isotherms:
						videoView.setShowIsotherms( item.isChecked() ) ;

						startLogGroup() ;
						logProperty( "Name" , "Video" ) ;
						logSeparator() ;
						logProperty( "Isotherm" , videoView.getShowIsotherms() ) ;
						finishLogGroup() ;
						break ;
				}

				videoView.invalidate();

				return true;
			}
		} ) ;

		MenuInflater inflater = analyzePopupMenu.getMenuInflater() ;
		inflater.inflate( R.menu.video_analyze_popup_menu , analyzePopupMenu.getMenu() ) ;
	}

	/**
	 * Builds the menu for info editing, settings, label background and sharing. The toggle on
	 * click serves the checkable label background item.
	 */
	private void createMorePopupMenu( View v )
	{
		morePopupMenu = Util.createPopupMenuWithIcons( this , v ) ;
		morePopupMenu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick( MenuItem item )
			{
				item.setChecked( ! item.isChecked() ) ;

				switch( item.getItemId() )
				{
					case R.id.menu_item_video_edit_info :
						editVideoInfo() ;

						startLogGroup() ;
						logProperty( "Name" , "Video" ) ;
						logSeparator() ;
						logProperty( "Action" , "Edit Info" ) ;
						logSeparator() ;
						logProperty( "File" , currentPath ) ;
						finishLogGroup() ;
						break ;

					case R.id.menu_item_video_settings :
						openSettings() ;

						startLogGroup() ;
						logProperty( "Name" , "Video" ) ;
						logSeparator() ;
						logProperty( "Action" , "Open Settings" ) ;
						finishLogGroup() ;
						break ;

					case R.id.menu_item_video_label_background :
						videoView.setLabelBackground( item.isChecked() ) ;

						startLogGroup() ;
						logProperty( "Name" , "Video" ) ;
						logSeparator() ;
						logProperty( "Label Background" , videoView.getLabelBackground() ) ;
						finishLogGroup() ;
						break ;

					case R.id.menu_item_video_share :
						shareCurrentVideoAndData( true ) ;

						startLogGroup() ;
						logProperty( "Name" , "Video" ) ;
						logSeparator() ;
						logProperty( "Action" , "Share" ) ;
						logSeparator() ;
						logProperty( "File" , currentPath ) ;
						finishLogGroup() ;
						break ;
				}

				videoView.invalidate() ;

				return true ;
			}
		} ) ;

		MenuInflater inflater = morePopupMenu.getMenuInflater() ;
		inflater.inflate( R.menu.video_more_popup_menu , morePopupMenu.getMenu() ) ;
	}

	/**
	 * Saves at once with the permission; otherwise onRequestPermissionsResult calls saveScreenshot
	 * after a grant.
	 */
	public void onVideoScreenshotClicked( View v )
	{
		if( ActivityCompat.checkSelfPermission( this , Manifest.permission.WRITE_EXTERNAL_STORAGE )
				== PackageManager.PERMISSION_GRANTED )
			saveScreenshot() ;
		else
			ActivityCompat.requestPermissions( this , new String []
			{ Manifest.permission.WRITE_EXTERNAL_STORAGE } ,
					MY_PERMISSION_SCREENSHOT ) ;
	}

	/**
	 * The file name carries the formatted current time, and the image is the decoded frame at the
	 * player's position.
	 */
	private void saveScreenshot()
	{
		Date now = new Date() ;
		String fileName = "smartir-" + dateStringFormat.format( now ) + ".png" ;

		Util.saveVideoViewScreenshot
			( this , videoView , getCurrentImage() , fileName , "image/png" , 40 ) ;

		startLogGroup() ;
		logProperty( "Name" , "Video" ) ;
		logSeparator() ;
		logProperty( "Action" , "Screenshot" ) ;
		finishLogGroup() ;
	}

	/**
	 * Rescales the graph to its data and repaints.
	 */
	public void onVideoFitWindowClicked( View v )
	{
		videoView.lineChart.fitWindow() ;
		videoView.invalidate() ;

		startLogGroup() ;
		logProperty( "Name" , "Video" ) ;
		logSeparator() ;
		logProperty( "Action" , "Fit Graph in Window" ) ;
		finishLogGroup() ;
	}

	/**
	 * At the first video the index stays 0 and the path is unchanged, so the same video is
	 * reloaded without saving or restoring.
	 */
	public void onVideoBackClicked( View v )
	{
		if( -- currentIndex < 0 )
			currentIndex = 0 ;

		// Leaving a video saves its work and restores the next one's, as close and open do. The
		// prepared listener seeks to the restored currentPercent.
		if( ! videoPaths.get( currentIndex ).equals( currentPath ) )
		{
			saveEditState( true ) ;
			currentPath = videoPaths.get( currentIndex ) ;
			resetVideoParameters() ;
			restoreEditState() ;
			updateVideoSelectButton( selectedVideos.contains( currentPath ) ) ;
		}
		// The URI is loaded again even when the path did not change, and seekTo(1) starts near the
		// beginning until the prepared listener seeks to currentPercent.
		videoView.setVideoURI( Uri.parse( currentPath ) ) ;
		videoView.seekTo( 1 ) ;

		// Metadata & thermal data will be loaded in the prepared listener.
	}

	public void onVideoNextClicked( View v )
	{
		// At the last video the index stays at the end.
		if( ++ currentIndex >= videoPaths.size() )
			currentIndex = videoPaths.size() - 1 ;

		if( ! videoPaths.get( currentIndex ).equals( currentPath ) )
		{
			saveEditState( true ) ;
			currentPath = videoPaths.get( currentIndex ) ;
			resetVideoParameters() ;
			restoreEditState() ;
			updateVideoSelectButton( selectedVideos.contains( currentPath ) ) ;
		}
		videoView.setVideoURI( Uri.parse( currentPath ) ) ;
		videoView.seekTo( 1 ) ;

		// Metadata & thermal data will be loaded in the prepared listener.
	}

	/**
	 * A checked box means the video is playing, so a checked box pauses and an unchecked one
	 * plays. The box is flipped at the end to match the new state.
	 */
	public void onVideoToggleClicked( View view )
	{
		final MyCheckBox checkBox =
				videoDialog.findViewById( R.id.video_toggle_button ) ;

		final Button playButton =
				videoDialog.findViewById( R.id.video_play_button ) ;

		boolean play = checkBox.isChecked() ;
		if( play )
		{
			videoView.pause() ;

			cancelProgressBarTimer() ;

			playButton.setCompoundDrawablesWithIntrinsicBounds
					( 0 , R.drawable.ic_play_circle , 0 , 0 ) ;
			playButton.setText( R.string.play ) ;

			enableSeekbar( true ) ;

			startLogGroup() ;
			logProperty( "Name" , "Video" ) ;
			logSeparator() ;
			logProperty( "Action" , "Pause" ) ;
			finishLogGroup() ;
		}
		else
		{
			videoView.start() ;

			ProgressBar progressBar =
					videoDialog.findViewById( R.id.video_progress_bar ) ;
			// A finished video restarts with the bar at 0, before the timer's first tick reads it.
			if( progressBar.getProgress() >= 100 )
				progressBar.setProgress( 0 ) ;

			startProgressBarTimer() ;

			playButton.setCompoundDrawablesWithIntrinsicBounds
					( 0 , R.drawable.ic_pause_circle , 0 , 0 ) ;
			playButton.setText( R.string.pause ) ;

			// The time window is refreshed from the duration, in seconds, each time play starts
			// with the time graph showing.
			if( videoView.lineChart.getType() == LineChart.TEMPERATURE_VS_TIME )
				videoView.lineChart.setTimeWindow
						( (int) ( videoView.getDuration() * 0.001f ) ) ;

			enableSeekbar( false ) ;

			startLogGroup() ;
			logProperty( "Name" , "Video" ) ;
			logSeparator() ;
			logProperty( "Action" , "Play" ) ;
			finishLogGroup() ;
		}

		checkBox.setChecked( ! play , false ) ;
	}

	/**
	 * Handles the overlay box on the video, whose checked state already shows the requested state
	 * when this runs.
	 */
	public void onVideoToggled( View view )
	{
		if( view instanceof MyCheckBox )
		{
			view.setAlpha( 1 ) ; // Show up.

			MyCheckBox checkBox = (MyCheckBox) view ;

			if( checkBox.isChecked() )
			{
				videoView.start() ;

				ProgressBar progressBar =
						videoDialog.findViewById( R.id.video_progress_bar );
				if( progressBar.getProgress() == 100 )
					progressBar.setProgress( 0 ) ;

				startProgressBarTimer() ;

				// The play button and the slider follow the overlay, as they follow the button.
				Button playButton = videoDialog.findViewById( R.id.video_play_button ) ;
				playButton.setCompoundDrawablesWithIntrinsicBounds( 0 , R.drawable.ic_pause_circle , 0 , 0 ) ;
				playButton.setText( R.string.pause ) ;
				enableSeekbar( false ) ;

				startLogGroup();
				logProperty( "Name" , "Video" ) ;
				logSeparator();
				logProperty( "Action" , "Play" ) ;
				finishLogGroup();
			}
			else
			{
				videoView.pause() ;
				cancelProgressBarTimer() ;
				resetPlayUI() ;

				startLogGroup() ;
				logProperty( "Name" , "Video" ) ;
				logSeparator() ;
				logProperty( "Action" , "Pause" ) ;
				finishLogGroup() ;
			}

			// Vanish after a while.
			view.animate().alpha( 0 ).setDuration( 1000 ).start() ;
		}
	}

	/**
	 * Close dismisses rather than cancels, so the cancel listener does not save; the state is
	 * saved here instead, and the dismiss listener stops the timer.
	 */
	public void onVideoCloseClicked( View view )
	{
		if( videoDialog != null )
			videoDialog.dismiss() ;
		if( videoView != null )
			videoView.stopPlayback() ;

		saveEditState( true ) ;

		startLogGroup() ;
		logProperty( "Name" , "Video" ) ;
		logSeparator() ;
		logProperty( "Action" , "Close" ) ;
		finishLogGroup() ;
	}

	/**
	 * Toggles the open video in selectedVideos, keeping it unique. Selecting also turns the grid's
	 * selection mode on, and the video's cell and the dialog's button are redrawn to match.
	 */
	public void onVideoSelectClicked( View view )
	{
		if( view instanceof Button )
		{
			Button button = (Button) view ;
			button.setSelected( ! button.isSelected() ) ;

			if( button.isSelected() )
			{
				if( ! selectedVideos.contains( currentPath ) )
					selectedVideos.add( currentPath ) ;

				setSelectable( true ) ;
			}
			else
				selectedVideos.remove( currentPath ) ;

			setSelectionState( videoPaths.indexOf( currentPath ) ) ;
			updateVideoSelectButton( button.isSelected() ) ;
		}
	}

	/**
	 * Shows the checked or unchecked box icon on the dialog's select button.
	 */
	private void updateVideoSelectButton( boolean selected )
	{
		Button selectButton =
				videoDialog.findViewById( R.id.video_select_button ) ;
		selectButton.setSelected( selected ) ;
		selectButton.setCompoundDrawablesWithIntrinsicBounds
				( getDrawable( selected ? R.drawable.ic_check_box_on :
				R.drawable.ic_check_box_off ) , null , null , null ) ;
	}
	
	public void onVideoShareClicked( View view )
	{
		shareSelectedVideosAndData( true ) ;
	}

	/**
	 * Shares at once with the permission. After a grant, the no-argument form runs directly; false
	 * means a still-missing permission ends quietly instead of asking again.
	 */
	private void shareSelectedVideosAndData( boolean checkPermission )
	{
		if( ActivityCompat.checkSelfPermission
			( this , Manifest.permission.WRITE_EXTERNAL_STORAGE ) ==
			  PackageManager.PERMISSION_GRANTED )
			shareSelectedVideosAndData() ;
		else
		{
			if( checkPermission )
				ActivityCompat.requestPermissions
					( this , new String []
					{ Manifest.permission.WRITE_EXTERNAL_STORAGE } ,
					  MY_PERMISSION_SHARE_SELECTED_VIDEOS_AND_DATA ) ;
		}
	}

	/**
	 * Collects the mp4, .vir and .wrk files of each selected video that exist on disk, shares them
	 * together and logs their names.
	 */
	private void shareSelectedVideosAndData()
	{
		if( selectedVideos.isEmpty() )
			Toast.makeText
			(
				getApplicationContext() ,
				R.string.no_video_is_selected ,
				Toast.LENGTH_SHORT
			).show() ;
		else
		{
			ArrayList <File> files = new ArrayList <>() ;
			for( String p : selectedVideos )
			{
				files.addAll( getVideoAndDataFiles( p ) ) ;
			}

			Util.shareFiles( this , files ) ;

			int fileCount = files.size() ;
			String [] fileNames = new String [ fileCount ] ;
			for( int i = 0 ; i < fileCount ; i ++ )
				fileNames [ i ] = files.get( i ).getName() ;

			startLogGroup() ;
			logProperty( "Name" , "Videos" ) ;
			logSeparator() ;
			logProperty( "Action" , "Share Videos" ) ;
			logSeparator() ;
			logProperty( "Files" , fileNames ) ;
			finishLogGroup() ;
		}
	}

	/**
	 * Shares only the mp4 of the long-pressed video.
	 */
	private void shareCurrentVideo( boolean checkPermission )
	{
		if( ActivityCompat.checkSelfPermission
			( this , Manifest.permission.WRITE_EXTERNAL_STORAGE )
			 == PackageManager.PERMISSION_GRANTED )
			Util.shareFile( this , new File( currentPath ) ) ;
		else
		{
			if( checkPermission )
				ActivityCompat.requestPermissions
					( this , new String []
					{ Manifest.permission.WRITE_EXTERNAL_STORAGE } ,
					  MY_PERMISSION_SHARE_VIDEO ) ;
		}
	}

	/**
	 * Shares the open video with its .vir and .wrk files.
	 */
	private void shareCurrentVideoAndData( boolean checkPermission )
	{
		if( ActivityCompat.checkSelfPermission
			( this , Manifest.permission.WRITE_EXTERNAL_STORAGE )
			 == PackageManager.PERMISSION_GRANTED )
			Util.shareFiles( this , getVideoAndDataFiles( currentPath ) ) ;
		else
		{
			if( checkPermission )
				ActivityCompat.requestPermissions
					( this , new String []
					{ Manifest.permission.WRITE_EXTERNAL_STORAGE } ,
					  MY_PERMISSION_SHARE_VIDEO_AND_DATA ) ;
		}
	}
	
	/**
	 * Records the caller in deleter before the permission check, so the same branch runs after a
	 * later grant.
	 */
	public void onVideoDeleteClicked( View v )
	{
		deleter = v ;
		
		if( ActivityCompat.checkSelfPermission
			( this , Manifest.permission.WRITE_EXTERNAL_STORAGE ) ==
			  PackageManager.PERMISSION_GRANTED )
			deleteVideo() ;
		else
			ActivityCompat.requestPermissions
				( this , new String []
				{ Manifest.permission.WRITE_EXTERNAL_STORAGE } ,
				  MY_PERMISSION_DELETE_VIDEO ) ;
	}
	
	/**
	 * Deletes either the current video after confirmation, or every selected video after
	 * confirmation.
	 */
	private void deleteVideo() // Current or selected.
	{
		if( deleter == null ) // Called from video popup menu.
		{
			if( currentPath == null )
				return ;
			
			final File f = new File( currentPath ) ;
			if( ! f.exists() )
				return ;
			
			new AlertDialog.Builder( this , android.R.style.Theme_Material_Dialog_Alert )
					.setTitle( getString( R.string.delete ) )
					.setIcon( android.R.drawable.ic_dialog_alert )
					.setMessage( getString( R.string.delete_video_confirmation_question ) )
					.setPositiveButton( android.R.string.yes ,
								new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog , int which )
						{
							// The player dialog closes before its video file is removed.
							if( videoDialog != null )
								videoDialog.dismiss() ;
							
							f.delete() ;
							videoPaths.remove( currentPath ) ;
							selectedVideos.remove( currentPath ) ;
							
							// Remove associated data too. .vir or .wrk.

							String virPath = currentPath.substring
									( 0 , currentPath.lastIndexOf( ".mp4" ) ) + ".vir" ;
							File virFile = new File( virPath ) ;
							if( virFile.exists() )
								virFile.delete() ;

							String wrkPath = currentPath.substring
									( 0 , currentPath.lastIndexOf( ".mp4" ) ) + ".wrk" ;
							File wrkFile = new File( wrkPath ) ;
							if( wrkFile.exists() )
								wrkFile.delete() ;
							
							// The grid is relisted from disk on the scheduler.
							createView() ; // Video has been removed, recreate view.

							// Update Android system.

							MediaScannerConnection.scanFile( MyVideosActivity.this ,
									new String [] { currentPath , virPath , wrkPath } ,
									new String [] { "video/mp4" , "application/octet-stream" ,
											"application/json" } ,
									new MediaScannerConnection.OnScanCompletedListener()
							{
								@Override
								public void onScanCompleted( String path , Uri uri )
								{
									Log.i( "ExternalStorage" , "Scanned " + path + ":" ) ;
									Log.i( "ExternalStorage" , "-> uri=" + uri ) ;
								}
							} ) ;
							
							startLogGroup() ;
							logProperty( "Name" , "Video" ) ;
							logSeparator() ;
							logProperty( "Action" , "Delete Video" ) ;
							logSeparator() ;
							logProperty( "File" , currentPath ) ;
							finishLogGroup() ;
						}
					} )
					.setNegativeButton( android.R.string.no ,
							new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog , int which )
						{
							// Do nothing.
						}
					} ).show() ;
		}
		else // Delete the selected videos.
		{
			if( selectedVideos.isEmpty() )
				Toast.makeText
					( getApplicationContext() ,
						R.string.no_video_is_selected ,
						Toast.LENGTH_SHORT ).show() ;
			else
				new AlertDialog.Builder( this , android.R.style.Theme_Material_Dialog_Alert )
				.setTitle( getString( R.string.delete ) +
						" (" + selectedVideos.size() + ")" )
				.setIcon( android.R.drawable.ic_dialog_alert )
				.setMessage( getString
					( R.string.delete_selected_videos_confirmation_question ) )
				.setPositiveButton( android.R.string.yes ,
					new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog , int which )
						{
							// Names are collected only for the log.
							String [] fileNames = new String[ selectedVideos.size() ] ;

							int i = 0 ;
							for( String p : selectedVideos )
							{
								File f = new File( p ) ;

								fileNames [ i ] = f.getName() ;

								f.delete() ;
								// Paths leave videoPaths while the loop walks selectedVideos, a
								// separate list.
								videoPaths.remove( p ) ;

								String virPath = p.substring
										( 0 , p.lastIndexOf( ".mp4" ) ) + ".vir" ;
								File virFile = new File( virPath ) ;
								if( virFile.exists() )
									virFile.delete() ;

								String wrkPath = p.substring
										( 0 , p.lastIndexOf( ".mp4" ) ) + ".wrk" ;
								File wrkFile = new File( wrkPath ) ;
								if( wrkFile.exists() )
									wrkFile.delete() ;

								MediaScannerConnection.scanFile( MyVideosActivity.this ,
										new String [] { p , virPath , wrkPath } ,
										new String [] { "video/mp4" , "application/octet-stream" ,
												"application/json" } ,
										new MediaScannerConnection.OnScanCompletedListener()
								{
									public void onScanCompleted( String path , Uri uri )
									{
										Log.i( "ExternalStorage" , "Scanned " + path + ":" ) ;
										Log.i( "ExternalStorage" , "-> uri=" + uri ) ;
									}
								} ) ;
	
								++ i ;
							}
							
							startLogGroup() ;
							logProperty( "Name" , "Videos" ) ;
							logSeparator() ;
							logProperty( "Action" , "Delete Videos" ) ;
							logSeparator() ;
							logProperty( "Files" , fileNames ) ;
							finishLogGroup() ;
							
							// createView relists asynchronously, while the selection is cleared at
							// once.
							createView() ;
							
							selectedVideos.clear() ;
						}
					})
				.setNegativeButton( android.R.string.no ,
					new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog , int which )
						{
							// Do nothing.
						}
					})
					.show();
		}
	}
	
	/**
	 * Deletes at once with the permission; otherwise requests it, and a grant calls
	 * deleteAllVideos without arguments.
	 */
	private void deleteAllVideos( boolean requestPermission )
	{
		if( ActivityCompat.checkSelfPermission
			( this , Manifest.permission.WRITE_EXTERNAL_STORAGE ) ==
			 PackageManager.PERMISSION_GRANTED )
			deleteAllVideos() ;
		else
		{
			if( requestPermission )
				ActivityCompat.requestPermissions
					( this , new String []
					{ Manifest.permission.WRITE_EXTERNAL_STORAGE } ,
						MY_PERMISSION_DELETE_ALL_VIDEOS ) ;
		}
	}

	/**
	 * Deletes only the videos of the current filter, since it walks videoPaths and not the folder.
	 */
	private void deleteAllVideos()
	{
		if( videoPaths.isEmpty() )
			Toast.makeText
				( getApplicationContext() ,
					R.string.no_video ,
					Toast.LENGTH_SHORT ).show() ;
		else
		{
			new AlertDialog.Builder( this , android.R.style.Theme_Material_Dialog_Alert )
				.setTitle( getString( R.string.delete ) +
						" (" + videoPaths.size() + ")" )
				.setIcon( android.R.drawable.ic_dialog_alert )
				.setMessage( getString( R.string.delete_all_videos_confirmation_question ) )
				.setPositiveButton( android.R.string.yes ,
						new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog , int which )
					{
						for( String p : videoPaths )
						{
							File f = new File( p ) ;
							f.delete() ;

							String virPath = p.substring( 0 , p.lastIndexOf( ".mp4" ) ) + ".vir" ;
							File virFile = new File( virPath ) ;
							if( virFile.exists() )
								virFile.delete() ;

							String wrkPath = p.substring( 0 , p.lastIndexOf( ".mp4" ) ) + ".wrk" ;
							File wrkFile = new File( wrkPath ) ;
							if( wrkFile.exists() )
								wrkFile.delete() ;

							MediaScannerConnection.scanFile
									( MyVideosActivity.this ,
											new String [] { p , virPath , wrkPath } ,
											new String [] { "video/mp4" , "application/octet-stream" , "application/json" } ,
											new MediaScannerConnection.OnScanCompletedListener()
							{
								public void onScanCompleted( String path , Uri uri )
								{
									Log.i( "ExternalStorage" , "Scanned " + path + ":" ) ;
									Log.i( "ExternalStorage" , "-> uri=" + uri ) ;
								}
							} ) ;
						}

						// The grid is emptied directly instead of relisting the folder.
						recyclerView.setAdapter( null ) ;

						videoPaths.clear() ;
						selectedVideos.clear() ;

						startLogGroup() ;
						logProperty( "Name" , "Videos" ) ;
						logSeparator() ;
						logProperty( "Action" , "Delete All" ) ;
						finishLogGroup() ;
					}
				} )
				.setNegativeButton( android.R.string.no ,
					new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog , int which )
					{
						// Do nothing.
					}
				} )
				.show() ;
		}
	}

	/**
	 * The title is the plain my-videos string for the user Admin, and the user name followed by
	 * the videos string for anyone else.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.videos_activity_menu , menu ) ;
		Util.hackOptionMenu( menu ) ;

		optionsMenu = menu ;

		String name ;
		if( myUsername.equals( "Admin" ) )
			name = getResources().getString( R.string.my_videos ) ;
		else
			name = myUsername + " " + getResources().getString( R.string.videos ) ;
		setTitle( name ) ;

		return true ;
	}

	/**
	 * Only a RESULT_OK with a true refresh extra from VideoStoreActivity relists the grid.
	 */
	@Override
	protected void onActivityResult( int requestCode , int resultCode , Intent data )
	{
		super.onActivityResult( requestCode , resultCode , data ) ;

		switch( requestCode )
		{
			case VIDEO_STORE_REQUEST_CODE :
				if( resultCode == RESULT_OK )
				{
					boolean refresh = data.getBooleanExtra( "refresh" , false ) ;

					if( refresh )
						createView() ;
				}
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Handle item selection
		switch( item.getItemId() )
		{
			case R.id.menu_item_about :
				startActivity( new Intent( this , AboutActivity.class ) ) ;

				startLogGroup() ;
				logProperty( "Name" , "Videos" ) ;
				logSeparator() ;
				logProperty( "Action" , "Open About" ) ;
				finishLogGroup() ;

				return true ;

			case R.id.menu_item_back :
				finish() ;
				return true ;

			case R.id.menu_item_empty_videos :
				deleteAllVideos( true ) ;
				return true ;
				
			// Flips grid selection mode and redraws the cells and the menu icon.
			case R.id.menu_item_select :
				selectable = ! selectable ;
				setSelectable( selectable ) ;

				startLogGroup() ;
				logProperty( "Name" , "Videos" ) ;
				logSeparator() ;
				logProperty( "Selectable" , selectable ) ;
				finishLogGroup() ;

				return true ;

			case R.id.menu_item_my_gallery :
				startActivity( new Intent( this , MyGalleryActivity.class ) ) ;

				startLogGroup() ;
				logProperty( "Name" , "Videos" ) ;
				logSeparator() ;
				logProperty( "Action" , "Open Gallery" ) ;
				finishLogGroup() ;

				return true ;

			case R.id.menu_item_sort :
				openSortDialog() ;
				return true ;

			case R.id.menu_item_video_store :
				startActivityForResult
					( new Intent( this , VideoStoreActivity.class ) , VIDEO_STORE_REQUEST_CODE ) ;

				startLogGroup() ;
				logProperty( "Name" , "Videos" ) ;
				logSeparator() ;
				logProperty( "Action" , "Open Video Store" ) ;
				finishLogGroup() ;

				return true ;

			default :
				return super.onOptionsItemSelected( item ) ;
		}
	}
	
	/**
	 * Redraws the cell at index with its selection. A cell not currently laid out has no view and
	 * is skipped, and a selected video forces selection mode on.
	 */
	private void setSelectionState( int index )
	{
		boolean selection = 
			selectedVideos.contains( videoPaths.get( index ) ) ;

		View v = recyclerView.getLayoutManager().findViewByPosition( index ) ;
		if( v != null )
		{
			VideoThumbnail vt = v.findViewById( R.id.videos_cell ) ;
			vt.setSelected( selection );
			vt.invalidate() ;
		}

		// If this video is selected selectable must be true.
		if( selection )
			setSelectable( true ) ;
	}

	// On items selectable or not.
	private void setSelectable( boolean selectable )
	{
		// Walks every adapter position, but only laid-out cells return a view. It also shows or
		// hides the button panel and swaps the menu's box icon, tinted gray.
		this.selectable = selectable ;

		// After an empty listing or Delete All the adapter is null, which counts as no items.
		int itemCount = recyclerView.getAdapter() != null ? recyclerView.getAdapter().getItemCount() : 0 ;
		for( int i = 0 ; i < itemCount ; i ++ )
		{
			View v =
				recyclerView.getLayoutManager().findViewByPosition( i ) ;

			if( v != null )
			{
				VideoThumbnail vt = v.findViewById( R.id.videos_cell ) ;
				vt.setSelectable( selectable ) ;
				vt.invalidate() ;
			}
		}

		View videosButtonPanel =
				findViewById( R.id.videos_button_panel ) ;
		videosButtonPanel.setVisibility
				( selectable ? View.VISIBLE : View.GONE ) ;

		Drawable d = getResources().getDrawable
				( selectable ? R.drawable.ic_check_box_on :
					R.drawable.ic_check_box_off , getTheme() ) ;
		d.setTint( Color.GRAY ) ;

		optionsMenu.findItem( R.id.menu_item_select ).setIcon( d ) ;
	}

	/**
	 * The radio buttons are set after show, since the dialog's views exist only then. OK reads
	 * them into ascend, filterType and sortType and relists the grid.
	 */
	private void openSortDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder
				( this , android.R.style.Theme_Material_Dialog_Alert ) ;

		builder.setTitle( getString( R.string.arrange_videos ) ) .
			setIcon( R.drawable.ic_sort ).setView
				( getLayoutInflater().inflate( R.layout.dialog_sort_videos , null ) ) ;

		final AlertDialog alertDialog = builder.create() ;

		alertDialog.setButton
			( AlertDialog.BUTTON_POSITIVE ,
				getString( android.R.string.ok ) ,
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog , int which )
			{
				RadioButton ascendChoice =
						alertDialog.findViewById( R.id.button_ascend ) ;
				ascend = ascendChoice.isChecked() ;

				// Defaults are set first and each checked radio overrides them, so an unchecked
				// group falls back to all videos.
				filterType = 0 ; // All videos default choice.
				RadioButton radio =
						alertDialog.findViewById( R.id.button_thermal_videos ) ;
				if( radio.isChecked() )
					filterType = 1 ;
				radio =
						alertDialog.findViewById( R.id.button_streetview_videos ) ;
				if( radio.isChecked() )
					filterType = 2 ;
				radio =
						alertDialog.findViewById( R.id.button_screencast_videos ) ;
				if( radio.isChecked() )
					filterType = 3 ;

				// Date modified is the default when neither the file name nor the creation time
				// radio is checked.
				sortType = 0 ; // Date modified default choice.
				radio = alertDialog.findViewById( R.id.button_file_name ) ;
				if( radio.isChecked() )
					sortType = 1 ;
				radio = alertDialog.findViewById( R.id.button_date_created ) ;
				if( radio.isChecked() )
					sortType = 2 ;

				createView() ;
				recyclerView.invalidate() ;

				startLogGroup() ;

				logProperty( "Name" , "Videos" ) ;
				logSeparator() ;
				logProperty( "Action" , "Sort" ) ;
				logSeparator() ;
				logProperty( "Filter" , filterType ) ;
				logSeparator() ;
				logProperty( "Sort By" , sortType ) ;
				logSeparator() ;
				logProperty( "Ascend" , ascend ) ;

				finishLogGroup() ;
			}
		} ) ;
		alertDialog.setButton
			( AlertDialog.BUTTON_NEGATIVE ,
				getString( android.R.string.cancel ) ,
				  new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog , int which )
			{
				// Do nothing.
			}
		} ) ;

		alertDialog.show() ;

		// Initialize dialog.
		RadioButton b = alertDialog.findViewById( R.id.button_ascend ) ;
		b.setChecked( ascend ) ;

		switch( filterType )
		{
			case 0 :
				RadioButton filterButton =
					alertDialog.findViewById( R.id.button_all_videos ) ;
				filterButton.setChecked( true ) ;
				break ;

			case 1 :
				filterButton =
					alertDialog.findViewById( R.id.button_thermal_videos ) ;
				filterButton.setChecked( true ) ;
				break ;

			case 2 :
				filterButton =
						alertDialog.findViewById( R.id.button_streetview_videos ) ;
				filterButton.setChecked( true ) ;
				break ;

			case 3 :
				filterButton =
						alertDialog.findViewById( R.id.button_screencast_videos ) ;
				filterButton.setChecked( true ) ;
				break ;
		}

		switch( sortType )
		{
			case 0 :
				RadioButton sortButton =
						alertDialog.findViewById( R.id.button_date_modified ) ;
					sortButton.setChecked( true ) ;
				break ;

			case 1 :
				sortButton =
					alertDialog.findViewById( R.id.button_file_name ) ;
				sortButton.setChecked( true ) ;
				break ;

			case 2 :
				sortButton =
						alertDialog.findViewById( R.id.button_date_created ) ;
				sortButton.setChecked( true ) ;
				break ;
		}
	}

	/**
	 * Exports at once with the permission; otherwise requests it, and a grant runs the export.
	 */
	void exportCsv( boolean checkPermission )
	{
		if( ActivityCompat.checkSelfPermission
			( this , Manifest.permission.WRITE_EXTERNAL_STORAGE ) ==
			 PackageManager.PERMISSION_GRANTED )
			exportCsv() ;
		else
		{
			if( checkPermission )
			{
				ActivityCompat.requestPermissions
					( this , new String []
					{ Manifest.permission.WRITE_EXTERNAL_STORAGE } ,
					  MY_PERMISSION_EXPORT_CSV ) ;
			}
		}
	}

	/**
	 * On the scheduler, writes a time graph CSV when thermometers exist and the graph is
	 * temperature against time, and a space graph CSV when rulers exist and the graph type numbers
	 * above it. Both can run in one call.
	 */
	private void exportCsv()
	{
		String state = Environment.getExternalStorageState() ;
		if( ! Environment.MEDIA_MOUNTED.equals( state ) )
		{
			Toast.makeText
			(
				getApplicationContext() ,
				"External storage not available" ,
				Toast.LENGTH_LONG
			).show() ;

			return ;
		}

		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_BACKGROUND ) ;

				// Make sure the document folder exists.
				makeDocumentFolder() ;

				// Temperature vs time graph with CSV export.
				if( ! videoView.getThermometers().isEmpty() &&
					  videoView.lineChart.getType() == LineChart.TEMPERATURE_VS_TIME )
				{
					Date now = new Date() ;
					String fileName = "smartir-time-graph-" + 
									dateStringFormat.format( now ) + ".csv" ;

					final String path = getDocumentFolder() + File.separator + fileName ;
			
					File file = new File( path ) ;
					try
					{
						file.createNewFile() ;
						FileWriter writer = new FileWriter( file ) ;
		
						int frameCount = videoView.getFrameCount() ;

						// Loop among frames of all thermometers together.
						for( int i = 0 ; i < frameCount ; i ++ )
						{
							// Write time.
							writer.append( fractionDigit1Format.format
									( ( (float) i / frameCount ) * 0.001f * videoView.getDuration() ) ) ;

							for( Thermometer thermometer : videoView.getThermometers() )
							{
								writer.append
									( ", " + fractionDigit2Format.format
											( thermometer.getValue( i ) ) ) ;
							}
		
							writer.append( '\n' ) ;
						}

						writer.flush() ;
						writer.close() ;

						// Update Android system.

						MediaScannerConnection.scanFile( MyVideosActivity.this ,
									new String [] { path } ,
									new String [] { "text/csv" } ,
									new MediaScannerConnection.OnScanCompletedListener()
						{
							public void onScanCompleted( String path , Uri uri )
							{
								Log.i( "ExternalStorage" , "Scanned " + path + ":" ) ;
								Log.i( "ExternalStorage" , "-> uri=" + uri ) ;
							}
						} ) ;

						runOnUiThread( new Runnable()
						{
							@Override
							public void run()
							{
								startLogGroup() ;
								logProperty( "Name" , "Video" ) ;
								logSeparator() ;
								logProperty( "Action" , "Export Time Graph as CSV" ) ;
								logSeparator() ;
								logProperty( "File" , path ) ;
								finishLogGroup() ;
							}
						} ) ;
					}
					catch( final Exception e )
					{
						e.printStackTrace() ;

						// The failure is told instead of the success below.
						toastErrorOnUiThread( e ) ;
						return ;
					}

					runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText
								( getApplicationContext() ,
									"Data exported to " + fileName ,
									Toast.LENGTH_SHORT ).show() ;
						}
					} ) ;
				}

				// Space graph with CSV export.
				if( ! videoView.getThermorulers().isEmpty() &&
					  videoView.lineChart.getType() > LineChart.TEMPERATURE_VS_TIME )
				{
					Date now = new Date() ;
					String fileName = "smartir-space-graph-" + 
									dateStringFormat.format( now ) + ".csv" ;

					final String path = getDocumentFolder() + File.separator + fileName ;
			
					File file = new File( path ) ;
					try
					{
						file.createNewFile() ;

						FileWriter writer = new FileWriter( file ) ;
		
						// Loop among rulers.
						for( Thermoruler thermoruler : videoView.getThermorulers() )
						{
							// Rows of all rulers follow one another without a separator: x, y and
							// the value at the current frame. With a view 600 high, a point at y
							// 150 is written as 450.
							for( int i = 0 ; i < thermoruler.measurePoints() ; i ++ )
							{
								// The y coordinate is measured from the bottom of the view.
								writer.append( thermoruler.getX( i ) + ", " +
										( videoView.getHeight() - thermoruler.getY( i ) ) + ", " +
										thermoruler.getValue( i , videoView.currentFrame ) ) ;
	
								writer.append( '\n' ) ;
							}
						}

						writer.flush() ;
						writer.close() ;

						// Update Android system.

						MediaScannerConnection.scanFile( MyVideosActivity.this ,
									new String [] { path } ,
									new String [] { "text/csv" } ,
									new MediaScannerConnection.OnScanCompletedListener()
						{
							public void onScanCompleted( String path , Uri uri )
							{
								Log.i( "ExternalStorage" , "Scanned " + path + ":" ) ;
								Log.i( "ExternalStorage" , "-> uri=" + uri ) ;
							}
						} ) ;

						runOnUiThread( new Runnable()
						{
							@Override
							public void run()
							{
								startLogGroup() ;
								logProperty( "Name" , "Video" ) ;
								logSeparator() ;
								logProperty( "Action" , "Export Space Graph as CSV" ) ;
								logSeparator() ;
								logProperty( "File" , path ) ;
								finishLogGroup() ;
							}
						} ) ;
					}
					catch( final Exception e )
					{
						e.printStackTrace() ;

						// The failure is told instead of the success below.
						toastErrorOnUiThread( e ) ;
						return ;
					}

					runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText
								( getApplicationContext() ,
									"Data exported to " + fileName ,
									Toast.LENGTH_SHORT ).show() ;
						}
					} ) ;
				}
			}
		} ;

		scheduler.execute( runnable ) ;
	}

	void exportGraphImage( boolean checkPermission )
	{
		if( ActivityCompat.checkSelfPermission
			( this , Manifest.permission.WRITE_EXTERNAL_STORAGE ) ==
			 PackageManager.PERMISSION_GRANTED )
			exportGraphImage() ;
		else
		{
			if( checkPermission )
				ActivityCompat.requestPermissions
					( this , new String []
					{ Manifest.permission.WRITE_EXTERNAL_STORAGE } ,
					  MY_PERMISSION_EXPORT_GRAPH_IMAGE) ;
		}
	}

	/**
	 * Draws only the graph, over a black background, into a bitmap the size of the view, and saves
	 * it as a PNG. It runs on the calling thread.
	 */
	private void exportGraphImage()
	{
		Bitmap bitmap =
			Bitmap.createBitmap
					( videoView.getWidth() , videoView.getHeight() , Bitmap.Config.ARGB_8888 ) ;
		Canvas canvas = new Canvas( bitmap ) ;

		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG ) ;
	    paint.setStyle( Paint.Style.FILL ) ;
	    paint.setColor( Color.BLACK ) ;
		canvas.drawRect( 0 , 0 , canvas.getWidth() , canvas.getHeight() , paint ) ;

		videoView.lineChart.draw( canvas ) ;

		Date now = new Date() ;
		String fileName = "smartir-chart-" + dateStringFormat.format( now ) + ".png" ;

		Util.saveBitmap( this , videoView , bitmap , fileName , "image/png" , 40 ) ;

		startLogGroup() ;
		logProperty( "Name" , "Video" ) ;
		logSeparator() ;
		logProperty( "Action" , "Export Graph as Image" ) ;
		logSeparator() ;
		logProperty( "File" , fileName ) ;
		finishLogGroup() ;
	}

	void exportVideoImage( boolean checkPermission )
	{
		if( ActivityCompat.checkSelfPermission
					( this , Manifest.permission.WRITE_EXTERNAL_STORAGE ) ==
						PackageManager.PERMISSION_GRANTED )
			exportVideoImage() ;
		else
		{
			if( checkPermission )
				ActivityCompat.requestPermissions
					( this , new String []
					{ Manifest.permission.WRITE_EXTERNAL_STORAGE } ,
							MY_PERMISSION_EXPORT_IMAGE) ;
		}
	}
	
	/**
	 * Saves the decoded video frame at the current position, which holds no overlays, as a PNG in
	 * the picture folder on the scheduler. A null frame means nothing is saved.
	 */
	private void exportVideoImage()
	{
		final Bitmap bitmap = getCurrentImage() ;
		if( bitmap != null )
		{
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_BACKGROUND ) ;
		
					// Make sure the pictures folder exists.
					makePictureFolder() ;

					Date now = new Date() ;
					final String fileName = "smartir-" + dateStringFormat.format( now ) + ".png" ;

					final String path = getPictureFolder() + File.separator + fileName ;
						
					try
					{
						OutputStream fOut = new FileOutputStream( new File( path ) ) ;
							
						// PNG is lossless, so the quality argument has no effect. A failed write, as
						// on a full storage, makes compress return false.
						boolean written = bitmap.compress( Bitmap.CompressFormat.PNG , 100 , fOut ) ;
							
						fOut.close() ;
						if( ! written )
							throw new IOException( "Could not write " + fileName ) ;
	
						// Update Android system.

						MediaScannerConnection.scanFile
							( MyVideosActivity.this ,
								new String [] { path } ,
								new String [] { "image/png" } ,
										new MediaScannerConnection.OnScanCompletedListener()
								{
									public void onScanCompleted( String path , Uri uri )
									{
										Log.i( "ExternalStorage" , "Scanned " + path + ":" ) ;
										Log.i( "ExternalStorage" , "-> uri=" + uri ) ;
									}
								} ) ;
					}
					catch( final Exception e )
					{
						e.printStackTrace() ;

						// The failure is told instead of the success below.
						toastErrorOnUiThread( e ) ;
						return ;
					}

					runOnUiThread( new Runnable()
						{
							@Override
							public void run()
							{
								startLogGroup() ;
								logProperty( "Name" , "Video" ) ;
								logSeparator() ;
								logProperty( "Action" , "Save Image" ) ;
								logSeparator() ;
								logProperty( "File" , fileName ) ;
								finishLogGroup() ;

								Toast.makeText
									( getApplicationContext() ,
										getString( R.string.export_success_message ) + ": " + fileName ,
										Toast.LENGTH_SHORT ).show() ;

								// The view squashes to zero height in 50 ms and springs back, as a
								// visual sign of the save.
								videoView.animate().setDuration( 50 ).scaleY( 0 ).withEndAction( new Runnable()
								{
									@Override
									public void run()
									{
										videoView.animate().setDuration( 50 ).scaleY( 1 );
									}
								} );
							}
						} );
				}
			} ;

			scheduler.execute( runnable ) ;
		}
	}

	/**
	 * Returns the frame at the player's position, or null when the retriever fails.
	 */
	private Bitmap getCurrentImage()
	{
		Bitmap bitmap = null ;

		MediaMetadataRetriever retriever = new MediaMetadataRetriever() ;
		try
		{
			// getFrameAtTime takes microseconds, so 1500 ms becomes 1500000. CLOSEST returns
			// the nearest frame, the one on screen.
			retriever.setDataSource( currentPath ) ;

			// Frame at time in microsecs!
			bitmap = retriever.getFrameAtTime
				( videoView.getCurrentPosition()
											* 1000 , MediaMetadataRetriever.OPTION_CLOSEST ) ;
		}
		catch( Exception e )
		{
			e.printStackTrace() ;
		}
		finally
		{
			try
			{
				retriever.release() ;
			}
			catch( Exception e )
			{
				e.fillInStackTrace();
			}
		}

		return bitmap ;
	}

	/**
	 * Menu of the long-pressed grid item: details, share only the video, and delete.
	 */
	private void createVideoPopupMenu( View v )
	{
		videoPopupMenu = Util.createPopupMenuWithIcons( this , v ) ;
		videoPopupMenu.setOnMenuItemClickListener
			( new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick( MenuItem item )
			{
				switch( item.getItemId() )
				{
					case R.id.menu_item_image_details :
						showDetailsDialog() ;
						break ;

					case R.id.menu_item_share_only_video :
						shareCurrentVideo( true) ;

						startLogGroup() ;
						logProperty( "Name" , "Video" ) ;
						logSeparator() ;
						logProperty( "Action" , "Share" ) ;
						logSeparator() ;
						logProperty( "File" , currentPath ) ;
						finishLogGroup() ;
						break ;

					case R.id.menu_item_video_delete :
						// A null view tells deleteVideo to delete the current video rather than
						// the selection.
						onVideoDeleteClicked( null ) ;
						break ;
				}

				return true ;
			}
		} ) ;

		MenuInflater inflater = videoPopupMenu.getMenuInflater() ;
		inflater.inflate( R.menu.video_popup_menu , videoPopupMenu.getMenu() ) ;
	}

	/**
	 * Shows the name, modification date and parent folder of currentPath.
	 */
	private void showDetailsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder
			( this , android.R.style.Theme_Material_Dialog_Alert ) ;
		builder.setTitle( getString( R.string.details ) ).setIcon( R.drawable.ic_info ) .setView
			( getLayoutInflater().inflate( R.layout.dialog_video_details , null ) ) ;

		final AlertDialog alertDialog = builder.create() ;
		alertDialog.setButton
			( AlertDialog.BUTTON_POSITIVE , getString( android.R.string.ok ) ,
					new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog , int which )
			{
				alertDialog.dismiss() ;
	       }
	   } ) ;

		alertDialog.show() ;

		final TextView textView =
				alertDialog.findViewById( R.id.video_details_text_view ) ;
		File f = new File( currentPath ) ;

		String info = "<p><b>Name</b>: " + f.getName() ;
		info += "<p><b>Date</b>: " + dateFormat.format( new Date( f.lastModified() ) ) ;
		info += "<p><b>Path</b>: " + f.getParent() ;

		textView.setText( Html.fromHtml( info , Html.FROM_HTML_MODE_COMPACT ) ) ;
	}

	/**
	 * Edits isotherm step and color, info pane, heatmap scale and space graph traces; OK applies
	 * them all. The step slider counts tenths of a degree, so progress 5 gives 0.5 °C and a step
	 * of 1.5 starts the slider at 15.
	 */
	private void openSettings()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder
				( this , android.R.style.Theme_Material_Dialog_Alert ) ;
		builder.setTitle( getString( R.string.settings ) ).setIcon( R.drawable.ic_settings ) .setView
				( getLayoutInflater().inflate( R.layout.dialog_video_settings , null ) ) ;

		final AlertDialog alertDialog = builder.create() ;
		alertDialog.setButton
			( AlertDialog.BUTTON_POSITIVE , getString( android.R.string.ok ) ,
					new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog , int which )
			{
				SeekBar isothermSeekBar =
					alertDialog.findViewById( R.id.video_isotherm_step_seekbar ) ;
				float step = isothermSeekBar.getProgress() * 0.1f ;
				videoView.contourMap.setStep( step ) ;

				ColorChooser isothermColorChooser =
					alertDialog.findViewById( R.id.video_isotherm_color ) ;
				int lineColor = isothermColorChooser.getSelectedColor() ;
				videoView.contourMap.setLineColor( lineColor ) ;

				Switch infoPaneSwitch =
					alertDialog.findViewById( R.id.video_info_pane_switch ) ;
				videoView.setShowInfoPane( infoPaneSwitch.isChecked() ) ;

				Switch heatmapScaleSwitch =
					alertDialog.findViewById( R.id.video_heatmap_scale_switch ) ;
				videoView.setShowHeatmapScale( heatmapScaleSwitch.isChecked() ) ;

				Switch spaceGraphTracesSwitch =
					alertDialog.findViewById( R.id.video_spacegraph_trace_switch ) ;
				videoView.lineChart.setSpaceGraphTraces
						( spaceGraphTracesSwitch.isChecked() ) ;

				videoView.invalidate() ;
			}
		} ) ;
		alertDialog.setButton
			( AlertDialog.BUTTON_NEGATIVE , getString( android.R.string.cancel ) ,
					new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog , int id )
			{
	      	dialog.dismiss() ;
	     	}
		} ) ;

		alertDialog.show() ;

		// Initialization.
		final TextView isothermStepLabel =
				alertDialog.findViewById( R.id.video_isotherm_step_label ) ;

		SeekBar isothermSeekBar =
				alertDialog.findViewById( R.id.video_isotherm_step_seekbar ) ;
		// The cast truncates, so a step of 0.25 shows as 2.
		isothermSeekBar.setProgress( (int) ( videoView.contourMap.getStep() * 10f ) ) ;
		isothermStepLabel.setText
				( getString( R.string.isotherm_step ) +
					" (" + fractionDigit1Format.format( videoView.contourMap.getStep() ) + "°C)" ) ;
		isothermSeekBar.setOnSeekBarChangeListener
			( new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged( SeekBar seekBar , int progress , boolean fromUser )
			{
				if( fromUser )
					isothermStepLabel.setText
							( getString( R.string.isotherm_step ) +
								" (" + fractionDigit1Format.format( progress * 0.1 ) + "°C)" ) ;
			}

			@Override
			public void onStartTrackingTouch( SeekBar seekBar )
			{

			}

			@Override
			public void onStopTrackingTouch( SeekBar seekBar )
			{

			}
		} ) ;

		ColorChooser isothermColorChooser =
				alertDialog.findViewById( R.id.video_isotherm_color ) ;
		isothermColorChooser.setSelectedColor
				( videoView.contourMap.getLineColor() ) ;

		Switch infoPaneSwitch =
				alertDialog.findViewById( R.id.video_info_pane_switch ) ;
		infoPaneSwitch.setChecked( videoView.getShowInfoPane() ) ;

		Switch heatmapScaleSwitch =
				alertDialog.findViewById( R.id.video_heatmap_scale_switch ) ;
		// The listener is attached before the initial setChecked, so that call logs the setting
		// when it changes the switch.
		heatmapScaleSwitch.setOnCheckedChangeListener
			( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView , boolean isChecked )
			{
				startLogGroup();
				logProperty( "Name" , "Video" ) ;
				logSeparator() ;
				logProperty( "Heatmap Scale" , isChecked ) ;
				finishLogGroup();
			}
		} ) ;
		heatmapScaleSwitch.setChecked( videoView.getShowHeatmapScale() ) ;

		Switch spaceGraphTracesSwitch =
				alertDialog.findViewById( R.id.video_spacegraph_trace_switch ) ;
		spaceGraphTracesSwitch.setChecked( videoView.lineChart.getSpaceGraphTraces() ) ;
	}

	/**
	 * Edits thermographer, title and description. The thermographer field starts with owner when
	 * none is set, and OK marks the info as edited so the next save writes it into the mp4.
	 */
	private void editVideoInfo()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder
				( this , android.R.style.Theme_Material_Dialog_Alert ) ;
		builder.setTitle( getString( R.string.video_info ) ).setIcon( R.drawable.ic_info ) .setView
				( getLayoutInflater().inflate( R.layout.dialog_video_info , null ) ) ;

		final AlertDialog alertDialog = builder.create() ;
		alertDialog.setButton
			( AlertDialog.BUTTON_POSITIVE , getString( android.R.string.ok ) ,
					new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog , int which )
			{
				EditText editText =
					alertDialog.findViewById( R.id.thermographer_edit_text ) ;
				videoView.thermographer = editText.getText().toString() ;

				editText =
					alertDialog.findViewById( R.id.video_title_edit_text ) ;
				videoView.videoTitle = editText.getText().toString() ;

				editText =
					alertDialog.findViewById( R.id.video_description_edit_text ) ;
				videoView.videoDescription = editText.getText().toString() ;

				videoInfoEdited = true ;

				videoView.invalidate() ;
				showInfoPane( true ) ;
			}
		} ) ;
		alertDialog.setButton
			( AlertDialog.BUTTON_NEGATIVE , getString( android.R.string.cancel ) ,
				new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog , int id )
			{
				dialog.dismiss() ;
			}
		} ) ;

		alertDialog.show() ;

		// Initialize.
		EditText editText = alertDialog.findViewById( R.id.thermographer_edit_text ) ;
		editText.setText
			( videoView.thermographer != null ? videoView.thermographer : owner ) ;

		editText = alertDialog.findViewById( R.id.video_title_edit_text ) ;
		editText.setText( videoView.videoTitle ) ;

		editText = alertDialog.findViewById( R.id.video_description_edit_text ) ;
		editText.setText( videoView.videoDescription ) ;
	}

	/**
	 * Saves at once with the permission; otherwise requests it, and a grant calls the no-argument
	 * form.
	 */
	private void saveEditState( boolean checkPermission )
	{
		if( ActivityCompat.checkSelfPermission
				( this , Manifest.permission.WRITE_EXTERNAL_STORAGE ) ==
					PackageManager.PERMISSION_GRANTED )
			saveEditState() ;
		else
		{
			if( checkPermission )
				ActivityCompat.requestPermissions
					( this , new String []
					{ Manifest.permission.WRITE_EXTERNAL_STORAGE } ,
							MY_PERMISSION_SAVE_EDIT_STATE) ;
		}
	}

	/**
	 * /dir/smartir-a.mp4 keeps its state in /dir/smartir-a.wrk. The write runs on a new Thread,
	 * not on the scheduler pool, and ends with a toast for success or failure.
	 */
	private void saveEditState()
	{
		if( currentPath == null )
			return ;

		// Metadata is written first, and only after Edit Info; then the view state goes to the
		// .wrk file on its own thread. Path and state are taken now, before another video opens.
		if( videoInfoEdited )
			saveMetadata( true ) ; // Check write-permission.

		int index = currentPath.lastIndexOf( "." ) ;
		final String path = currentPath.substring( 0 , index ) + ".wrk" ;
		final String json = videoView.stateToJson() ;

		Thread thread = new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_BACKGROUND ) ;

				File file = new File( path ) ;

				try
				{
					file.createNewFile() ;
					FileWriter writer = new FileWriter( file ) ;
					writer.append( json ) ;

					writer.flush() ;
					writer.close() ;

					// Update Android system.

					MediaScannerConnection.scanFile( MyVideosActivity.this ,
							new String [] { path } ,
							new String [] { "application/json" } ,
							new MediaScannerConnection.OnScanCompletedListener()
					{
						public void onScanCompleted( String path , Uri uri )
						{
							Log.i( "ExternalStorage" , "Scanned " + path + ":" );
							Log.i( "ExternalStorage" , "-> uri=" + uri );
						}
					} );
				}
				catch( final Exception e )
				{
					e.printStackTrace() ;

					// The failure is told instead of the success below.
					toastErrorOnUiThread( e ) ;
					return ;
				}

				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText
								( getApplicationContext() ,
										"Work saved" ,
										Toast.LENGTH_SHORT ).show() ;
					}
				} ) ;
			}
		} ) ;

		thread.start() ;
	}

	/**
	 * Writes at once with the permission; otherwise requests it, and a grant writes the metadata.
	 */
	private void saveMetadata( boolean checkPermission )
	{
		if( ActivityCompat.checkSelfPermission
				( this , Manifest.permission.WRITE_EXTERNAL_STORAGE ) ==
				  PackageManager.PERMISSION_GRANTED )
		saveMetadata() ;
		else
		{
			if( checkPermission )
				ActivityCompat.requestPermissions
					( this , new String []
					{ Manifest.permission.WRITE_EXTERNAL_STORAGE } ,
							MY_PERMISSION_SAVE_METADATA) ;
		}
	}

	/**
	 * Writes only the fields with text, leaving existing values for blank ones. The description
	 * counts as empty only when exactly empty, so a whitespace description is written.
	 */
	private void saveMetadata()
	{
		try
		{
			File file = new File( currentPath ) ;
			MetadataEditor metadataEditor = MetadataEditor.createFrom( file ) ;
			Map <String , MetaValue>
			keyedMeta = metadataEditor.getKeyedMeta() ;
			if( videoView.thermographer != null &&
					! videoView.thermographer.trim().equals( "" ) )
				keyedMeta.put( "thermographer" , MetaValue.createString( videoView.thermographer ) ) ;
			if( videoView.videoTitle != null &&
					! videoView.videoTitle.trim().equals( "" ) )
				keyedMeta.put( "title" , MetaValue.createString( videoView.videoTitle ) ) ;
			if( videoView.videoDescription != null &&
					! videoView.videoDescription.equals( "" ) )
				keyedMeta.put( "description" , MetaValue.createString( videoView.videoDescription ) ) ;

			metadataEditor.save( false ) ;
		}
		catch( final Exception e )
		{
			e.printStackTrace() ;

			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText
						( getApplicationContext() , e.getMessage() , Toast.LENGTH_LONG ).show() ;
				}
			} ) ;
		}
	}

	/**
	 * Tells a failed save or export in a long toast, from any thread.
	 */
	private void toastErrorOnUiThread( final Exception e )
	{
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText
					( getApplicationContext() , e.getMessage() , Toast.LENGTH_LONG ).show() ;
			}
		} ) ;
	}

	/**
	 * Resets the probes, graph and info pane to defaults, then reads the .wrk JSON if one exists.
	 * Keys are read in groups, each with its own try, so a missing key stops only its group. Probe
	 * positions are only stored here; loadVir places them after the thermal data arrives.
	 */
	private void restoreEditState()
	{
		// Default configuration. Remove all stored objects on video viewer.

		storedThermometerPositions.clear() ;
		storedThermorulerPositions.clear() ;

		storedThermometerColors.clear() ;
		storedThermorulerColors.clear() ;
		storedThermometerWidths.clear() ;
		storedThermorulerWidths.clear() ;
		storedThermometerSymbols.clear() ;
		storedThermorulerSymbols.clear() ;

		videoView.removeAllThermometers() ;
		videoView.removeAllThermorulers() ;

		videoView.lineChart.setType( LineChart.NONE ) ;
		videoView.setShowInfoPane( true ) ;

		if( currentPath == null )
			return ;

		int index = currentPath.lastIndexOf( "." ) ;
		String path = currentPath.substring( 0 , index ) + ".wrk" ;

		File file = new File( path ) ;
		if( ! file.exists() )
			return ;

		BufferedReader reader = null ;
		String json = null ;
		try
		{
			reader = new BufferedReader( new FileReader( file ) ) ;
			StringBuilder builder = new StringBuilder() ;
			String line ;
			// Lines are joined without breaks, which JSON does not need between tokens.
			while( ( line = reader.readLine() ) != null )
				builder.append( line ) ;
			json = builder.toString() ;
		}
		catch( IOException e )
		{
			e.printStackTrace() ;
		}
		finally
		{
			if( reader != null )
				try
				{
					reader.close() ;
				}
				catch( IOException e )
				{
					e.printStackTrace() ;
				}
		}
		if( json == null )
			return ;

		JSONObject jObject = null ;
		try
		{
			jObject = new JSONObject( json ) ;
		}
		catch( JSONException e )
		{
			e.printStackTrace() ;
		}
		if( jObject == null )
			return ;

		int i ;
		try
		{
			// The first missing key in this group skips the rest of the group.
			i = jObject.getInt( "GraphType" ) ;
			videoView.lineChart.setType( (byte) i ) ;
			i = jObject.getInt( "LineWidth" ) ;
			videoView.lineChart.setLineWidth( i ) ;
			i = jObject.getInt( "LineColor" ) ;
			videoView.lineChart.setLineColor( i ) ;
			i = jObject.getInt( "SymbolRadius" ) ;
			videoView.lineChart.setSymbolRadius( i ) ;
			i = jObject.getInt( "SymbolSpacing" ) ;
			videoView.lineChart.setSymbolSpacing( i ) ;
			float f = (float) jObject.getDouble( "MinimumY" ) ;
			videoView.lineChart.setMinimumY( f ) ;
			f = (float) jObject.getDouble( "MaximumY" ) ;
			videoView.lineChart.setMaximumY( f ) ;
			boolean b = jObject.getBoolean( "LabelBackground" ) ;
			videoView.setLabelBackground( b ) ;
		}
		catch( JSONException e )
		{
			e.printStackTrace() ;
		}

		try
		{
			// Keys run Thermometer0.x, Thermometer0.y and so on. A missing color, width or symbol
			// leaves those lists shorter than the positions, so loadVir skips that style for every
			// thermometer.
			int k = jObject.getInt( "ThermometerCount" ) ;
			if( k > 0 )
				for( int m = 0 ; m < k ; m ++ )
				{
					double x = jObject.getDouble( "Thermometer" + m + ".x" ) ;
					double y = jObject.getDouble( "Thermometer" + m + ".y" ) ;
					storedThermometerPositions.add( new PointF( (float) x , (float) y ) ) ;

					int clr ;
					try
					{
						clr = jObject.getInt( "Thermometer" + m + ".color" ) ;
						storedThermometerColors.add( clr ) ;

						int w = jObject.getInt( "Thermometer" + m + ".width" ) ;
						storedThermometerWidths.add( w ) ;

						int s = jObject.getInt( "Thermometer" + m + ".symbol" ) ;
						storedThermometerSymbols.add( s ) ;
					}
					catch( JSONException ignored )
					{

					}
				}
		}
		catch( JSONException ignored )
		{

		}

		try
		{
			// Rulers keep both ends under Thermoruler0.x1 through Thermoruler0.y2, with styles
			// handled as for thermometers.
			int k = jObject.getInt( "ThermorulerCount" ) ;
			if( k > 0 )
				for( int m = 0 ; m < k ; m ++ )
				{
					double x1 = jObject.getDouble( "Thermoruler" + m + ".x1" ) ;
					double y1 = jObject.getDouble( "Thermoruler" + m + ".y1" ) ;
					double x2 = jObject.getDouble( "Thermoruler" + m + ".x2" ) ;
					double y2 = jObject.getDouble( "Thermoruler" + m + ".y2" ) ;
					storedThermorulerPositions.add
						( new LineF( (float) x1 , (float) y1 , (float) x2 , (float) y2 ) ) ;

					int clr ;
					try
					{
						clr = jObject.getInt( "Thermoruler" + m + ".color" ) ;
						storedThermorulerColors.add( clr ) ;

						int w = jObject.getInt( "Thermoruler" + m + ".width" ) ;
						storedThermorulerWidths.add( w ) ;

						int s = jObject.getInt( "Thermoruler" + m + ".symbol" ) ;
						storedThermorulerSymbols.add( s ) ;
					}
					catch( JSONException ignored )
					{

					}
				}
		}
		catch( JSONException ignored )
		{

		}

		try
		{
			// Without the key, playback resumes from the start.
			currentPercent = (float) jObject.getDouble( "CurrentPercent" ) ;
		}
		catch( JSONException e )
		{
			currentPercent = 0f ;
		}

		try
		{
			boolean showIsotherms = jObject.getBoolean( "ShowIsotherms" ) ;
			videoView.setShowIsotherms( showIsotherms ) ;
		}
		catch( JSONException e )
		{
			videoView.setShowIsotherms( false ) ;
		}

		try
		{
			// A missing step resets it to 1.0 and skips the color; a missing color after a found
			// step keeps the step.
			double step = jObject.getDouble( "IsothermStep" ) ;
			videoView.contourMap.setStep( (float) step ) ;
			int color = jObject.getInt( "IsothermColor" ) ;
			videoView.contourMap.setLineColor( color ) ;
		}
		catch( JSONException e )
		{
			videoView.contourMap.setStep( 1.0f ) ;
		}

		try
		{
			boolean spaceGraphTraces = jObject.getBoolean( "SpaceGraphTraces" ) ;
			videoView.lineChart.setSpaceGraphTraces( spaceGraphTraces ) ;
		}
		catch( JSONException e )
		{
			videoView.lineChart.setSpaceGraphTraces( false ) ;
		}

		try
		{
			// The key is spelled ShowHeatMapScale, with a capital M, and the scale shows when it
			// is absent.
			boolean showHeatmapScale = jObject.getBoolean( "ShowHeatMapScale" ) ;
			videoView.setShowHeatmapScale( showHeatmapScale ) ;
		}
		catch( JSONException e )
		{
			videoView.setShowHeatmapScale( true ) ;
		}

		try
		{
			// -1 marks a state file without a modification time.
			videoView.lastModifiedTime = jObject.getLong( "LastModifiedTime" ) ;
		}
		catch( JSONException e )
		{
			videoView.lastModifiedTime = -1 ;
		}

		videoView.invalidate() ; // Repaint.
	}
	
	/**
	 * Maps each request code back to the action that asked for it. Only the first result is read,
	 * since each request asks for one permission.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode ,
											String [] permissions ,
											int [] grantResults )
	{
		switch( requestCode )
		{
			case MY_PERMISSION_SCREENSHOT :
				if( grantResults.length > 0
					&& grantResults [ 0 ] == PackageManager.PERMISSION_GRANTED )
					saveScreenshot() ;
				else
					Toast.makeText
						( getApplicationContext() ,
								"Screenshot is not permitted" ,
								Toast.LENGTH_SHORT ).show() ;
				break ;

			case MY_PERMISSION_EXPORT_CSV :
				if( grantResults.length > 0
					&& grantResults [ 0 ] == PackageManager.PERMISSION_GRANTED )
					exportCsv() ;
				else
					Toast.makeText
						( getApplicationContext() ,
								"CSV export is not permitted" ,
								Toast.LENGTH_SHORT ).show() ;
				break ;
				
			case MY_PERMISSION_EXPORT_IMAGE :
				if( grantResults.length > 0
					&& grantResults [ 0 ] == PackageManager.PERMISSION_GRANTED )
					exportVideoImage() ;
				else
					Toast.makeText
						( getApplicationContext() ,
								"Image export is not permitted" ,
								Toast.LENGTH_SHORT ).show() ;
				break ;
				
			case MY_PERMISSION_EXPORT_GRAPH_IMAGE :
				if( grantResults.length > 0
					&& grantResults [ 0 ] == PackageManager.PERMISSION_GRANTED )
					exportGraphImage() ;
				else
					Toast.makeText
						( getApplicationContext() ,
								"Image export is not permitted" ,
								Toast.LENGTH_SHORT ).show() ;
				break ;
				
			case MY_PERMISSION_DELETE_VIDEO :
				if( grantResults.length > 0
					&& grantResults [ 0 ] == PackageManager.PERMISSION_GRANTED )
					deleteVideo() ;
				else
					Toast.makeText( getApplicationContext() ,
								"Deletion is not permitted" ,
								Toast.LENGTH_SHORT ).show() ;
				break ;
				
			case MY_PERMISSION_SAVE_METADATA :
				if( grantResults.length > 0
					&& grantResults [ 0 ] == PackageManager.PERMISSION_GRANTED )
					saveMetadata() ;
				else
					Toast.makeText
						( getApplicationContext() ,
								"Saving metadata is not permitted" ,
								Toast.LENGTH_SHORT ).show() ;
				break ;
				
			case MY_PERMISSION_SHARE_VIDEO :
				if( grantResults.length > 0
					&& grantResults [ 0 ] == PackageManager.PERMISSION_GRANTED )
					shareCurrentVideo( false ) ;
				else
					Toast.makeText
						( getApplicationContext() ,
								"Sharing is not permitted" ,
								Toast.LENGTH_SHORT ).show() ;
				break ;

			case MY_PERMISSION_SHARE_VIDEO_AND_DATA :
				if( grantResults.length > 0
					&& grantResults [ 0 ] == PackageManager.PERMISSION_GRANTED )
					shareCurrentVideoAndData( false ) ;
				else
					Toast.makeText
						( getApplicationContext() ,
								"Sharing is not permitted" ,
								Toast.LENGTH_SHORT ).show() ;
				break ;

			case MY_PERMISSION_SHARE_SELECTED_VIDEOS_AND_DATA :
				if( grantResults.length > 0
					&& grantResults [ 0 ] == PackageManager.PERMISSION_GRANTED )
					shareSelectedVideosAndData() ;
				else
					Toast.makeText
						( getApplicationContext() ,
								"Sharing is not permitted" ,
								Toast.LENGTH_SHORT ).show() ;
				break ;

			case MY_PERMISSION_DELETE_ALL_VIDEOS :
				if( grantResults.length > 0
					&& grantResults [ 0 ] == PackageManager.PERMISSION_GRANTED )
					deleteAllVideos() ;
				else
					Toast.makeText
						( getApplicationContext() ,
								R.string.no_permission_to_delete ,
								Toast.LENGTH_SHORT ).show() ;
				break ;

			case MY_PERMISSION_SAVE_EDIT_STATE :
				if( grantResults.length > 0
					&& grantResults [ 0 ] == PackageManager.PERMISSION_GRANTED )
					saveEditState() ;
				else
					Toast.makeText
						( getApplicationContext() ,
								"Saving edit state is not permitted" ,
								Toast.LENGTH_SHORT ).show() ;
				break ;
		}
	}
	
	// Progress slider of the video dialog.
	private SeekBar.OnSeekBarChangeListener sliderChangeListener =
			new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged( SeekBar s , int progress , boolean fromUser )
		{
			if( videoView.isPlaying() )
				return ;
			
			if( fromUser ) // Dragging.
			{
				int position = (int) ( ( progress * 0.01f ) * videoView.getDuration() ) ;
				// Before the first prepare there is no MediaPlayer yet, so the seek goes through
				// the view.
				if( mediaPlayer == null )
					videoView.seekTo( position ) ;
				else
					mediaPlayer.seekTo( position , MediaPlayer.SEEK_CLOSEST ) ;
			}
		}

		@Override
		public void onStartTrackingTouch( SeekBar s )
		{
			// The logged time is the slider position in ms when the drag starts.
			int time =
				(int) ( ( s.getProgress() * 0.01f ) * videoView.getDuration() ) ;

            startLogGroup();
            logProperty("Name", "Video");
            logSeparator();
            logProperty("Action", "Start Dragging Slider");
            logSeparator();
            logProperty("Time", time);
            finishLogGroup();
		}

		@Override
		public void onStopTrackingTouch( SeekBar s )
		{
			int time =
				(int) ( ( s.getProgress() * 0.01f ) * videoView.getDuration() ) ;
			
            startLogGroup();
            logProperty("Name", "Video");
            logSeparator();
            logProperty("Action", "Stop Dragging Slider");
            logSeparator();
            logProperty("Time", time);
            finishLogGroup();
		}
	};
	
	/**
	 * Returns the existing files among the mp4, .vir and .wrk of one video, in that order and at
	 * most three. videoPath must contain a dot for the other two names to be formed.
	 */
	static ArrayList< File > getVideoAndDataFiles( String videoPath )
	{
		ArrayList< File > files = new ArrayList<>( 3 ) ;
		
		File f = new File( videoPath ) ; // Video file.
		if( f.exists() )
			files.add( f ) ;
		
		f = new File( videoPath.substring( 0 , videoPath.lastIndexOf( "." ) ) + ".vir" ) ; // Data file.
		if( f.exists() )
			files.add( f ) ;

		f = new File( videoPath.substring( 0 , videoPath.lastIndexOf( "." ) ) + ".wrk" ) ; // Work state file.
		if( f.exists() )
			files.add( f ) ;

		return files ;
	}

	/**
	 * Empty; the per-video state lives in the .wrk files instead.
	 */
	@Override
	void restoreState()
	{

	}

	@Override
	void saveState()
	{

	}
}
