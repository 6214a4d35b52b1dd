/*
 * Runs a started Android service that downloads tasks stored in the Room database and keeps them
 * moving as the network and settings change. Callers use startDownload, deleteDownloads or
 * startService, which send intents to onStartCommand. New tasks are inserted first and then queued
 * on a two-thread pool; tasks already in the table are queued straight away. A LiveData observer
 * keeps downloadTasks in step with the table, restarts waiting tasks on its first load, and shows
 * or drops the foreground notification by the in-progress count. A connectivity receiver and a
 * preference listener restart or network-pause tasks according to shouldAllowDownloads.
 */
package com.calmetor.audioplayer;

import android.app.Notification;
import android.app.Service;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class OSDDownloadService extends Service {
	private static final String ACTION_DOWNLOAD_FILE = "com.calmetor.audioplayer.ACTION_DOWNLOAD_FILE";
	private static final String ACTION_DELETE_DOWNLOADS = "com.calmetor.audioplayer.ACTION_DELETE_DOWNLOADS";
	private static final String ACTION_START_SERVICE = "com.calmetor.audioplayer.ACTION_START_SERVICE";
	private static final String EXTRA_TASK = "EXTRA_TASK";
	private static final String EXTRA_IDS = "EXTRA_IDS";
	/**
	 * Shared by every instance of the service, this single thread runs delete requests one after
	 * another.
	 */
	private static final ExecutorService FILE_SERVICE = Executors.newSingleThreadExecutor();

	/**
	 * Subfolder names under the app's files directory; OSDDownloadTask builds its temporary and
	 * final paths from them.
	 */
	public static final String FILES_DIR = "qub_files";
	public static final String TEMP_DIR = "qub_temp";

	public static final String TAG = "OSDDownloadService";
	public static final int NOTIFICATION_ID = 999;

	/**
	 * Posts database callbacks back to the main thread, where the task list and the notification
	 * state are read and changed.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private OSDSettingsManager osdSettingsManager;

	private boolean wifiOnlyDownload = false;
	private OSDDatabase database;

	/**
	 * Latest list delivered by the observer; it stays null until the first delivery, which the
	 * observer uses to detect its first load.
	 */
	private List<OSDDownloadTask> downloadTasks;
	private LiveData<List<OSDDownloadTask>> liveTasks;
	private BlockingDeque<Runnable> downloadBlockingQueue;
	private ThreadPoolExecutor downloadThreadPoolExecutor;
	/**
	 * Text of the notification shown in the foreground; null means the service is not in the
	 * foreground (see isForeground).
	 */
	private String notificationText = null;
	private boolean customPlaylistAutoPlay;

	/**
	 * Re-reads both settings on any preference change. When the auto-play value changed, only that
	 * value is stored. Otherwise, if downloads are now disallowed, in-progress tasks get a
	 * network-pause event and pending ones are moved to STATE_NETWORK_PAUSED in the database. No
	 * task is restarted here.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			wifiOnlyDownload = osdSettingsManager.getDownloadWifiOnly();
			boolean newCustomPlaylistAutoPlay = osdSettingsManager.getCustomPlaylistAutoPlay();
			if (customPlaylistAutoPlay != newCustomPlaylistAutoPlay) {
				customPlaylistAutoPlay = newCustomPlaylistAutoPlay;
			} else {
				if (!shouldAllowDownloads() && null != downloadTasks) {
					for (OSDDownloadTask currentTask : downloadTasks) {
						if (currentTask.identifier.equals(currentTask.identifier)) {
							// In-progress tasks only get an event posted, while pending tasks have
							// their state changed and saved directly.
							if (OSDDownloadTask.STATE_IN_PROGRESS.equals(currentTask.state)) {
								EventBus.getDefault().post(new OSDDownloadEvent(currentTask.identifier, OSDDownloadTask.STATE_NETWORK_PAUSED));
								OSDUtil.debugLog("download network pausing from state: " + currentTask.state);
							} else if (OSDDownloadTask.STATE_PENDING.equals(currentTask.state)) {
								OSDUtil.debugLog("download 22network pausing from state: " + currentTask.state);
								currentTask.state = OSDDownloadTask.STATE_NETWORK_PAUSED;
								updateTask(currentTask, new OSDCallback<>());
							} else {
								OSDUtil.debugLog("download 333 NOT network pausing from state: " + currentTask.state);
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Called with each new table snapshot. It counts in-progress tasks and, only on the first
	 * snapshot and only when downloads are allowed, restarts pending, system-paused and
	 * network-paused tasks.
	 */
	Observer<List<OSDDownloadTask>> observer = new Observer<List<OSDDownloadTask>>() {
		@Override
		public void onChanged(@Nullable List<OSDDownloadTask> osdDownloadTasks) {
			boolean isFirstLoad = null == downloadTasks;
			downloadTasks = osdDownloadTasks;

			int downloadsInProgressCount = 0;
			if (null != downloadTasks && downloadTasks.size() > 0) {
				for (OSDDownloadTask currentTask : downloadTasks) {
					if (OSDDownloadTask.STATE_IN_PROGRESS.equals(currentTask.state)) {
						downloadsInProgressCount++;
					} else if (isFirstLoad && shouldAllowDownloads() && (OSDDownloadTask.STATE_PENDING.equals(currentTask.state) ||
							OSDDownloadTask.STATE_SYSTEM_PAUSED.equals(currentTask.state) || OSDDownloadTask.STATE_NETWORK_PAUSED.equals(currentTask.state))) {
						restartDownload(currentTask);
					}
				}

				// Example: 1 running task gives "1 téléchargement en cours...", 3 give "3
				// téléchargement en cours...", and 0 leaves text null, which drops the foreground
				// state.
				String text = null;
				if (downloadsInProgressCount == 1) {
					text = "1 téléchargement en cours...";
				} else if (downloadsInProgressCount > 1) {
					text = downloadsInProgressCount + " téléchargement en cours...";
				}

				if (null != text) {
					// The notification is rebuilt only when the text changed or the service left
					// the foreground, so identical snapshots don't repost it.
					if (!text.equals(notificationText) || !isForeground()) {
						Notification notification = OSDNotificationHelper.downloadNotification(OSDDownloadService.this, text);
						startForeground(NOTIFICATION_ID, notification);
						notificationText = text;
					}
				} else if (isForeground()) {
					stopForeground(true);
					notificationText = null;
				}
			} else if (isForeground()) {
				stopForeground(true);
				notificationText = null;
			}
		}
	};

	/**
	 * On each connectivity change, works out once whether downloads are allowed. If they are, it
	 * restarts every pending or paused task; if not, it network-pauses in-progress and pending
	 * tasks the same way the preference listener does. User-paused, completed and failed tasks are
	 * left as they are.
	 */
	private final BroadcastReceiver connectivityChangeListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				if (null != downloadTasks && downloadTasks.size() > 0) {
					boolean shouldAllowDownloads = shouldAllowDownloads();
					for (final OSDDownloadTask currentTask : downloadTasks) {
						if (shouldAllowDownloads) {
							if (OSDDownloadTask.STATE_PENDING.equals(currentTask.state) ||
									OSDDownloadTask.STATE_NETWORK_PAUSED.equals(currentTask.state) ||
									OSDDownloadTask.STATE_SYSTEM_PAUSED.equals(currentTask.state)) {
								OSDUtil.debugLog("download restarting from state: " + currentTask.state);
								restartDownload(currentTask);
							} else {
								OSDUtil.debugLog("download NOT restarting from state: " + currentTask.state);
							}
						} else if (OSDDownloadTask.STATE_IN_PROGRESS.equals(currentTask.state)) {
							EventBus.getDefault().post(new OSDDownloadEvent(currentTask.identifier, OSDDownloadTask.STATE_NETWORK_PAUSED));
							OSDUtil.debugLog("download network pausing from state: " + currentTask.state);
						} else if (OSDDownloadTask.STATE_PENDING.equals(currentTask.state)) {
							OSDUtil.debugLog("download 22network pausing from state: " + currentTask.state);
							currentTask.state = OSDDownloadTask.STATE_NETWORK_PAUSED;
							updateTask(currentTask, new OSDCallback<>());
						} else {
							OSDUtil.debugLog("download 333 NOT network pausing from state: " + currentTask.state);
						}
					}
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		OSDNotificationHelper.createDownloadsNotificationChannel(this);
		// Folder creation runs on its own thread, so it may still be going when onCreate returns.
		ensureDestinationsExist();

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityChangeListener, filter);

		database = OSDDatabaseManager.getInstance().init(this).getDatabase();
		liveTasks = database.dao().getAllLiveTasks();
		// If the LiveData holds no value yet, this is null and the observer's first call counts as
		// the first load.
		downloadTasks = liveTasks.getValue();
		liveTasks.observeForever(observer);

		downloadBlockingQueue = new LinkedBlockingDeque<>();
		// With two core threads, two maximum threads and an unbounded deque, at most two downloads
		// run at once and the rest wait in order.
		downloadThreadPoolExecutor = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS, downloadBlockingQueue);

		osdSettingsManager = OSDSettingsManager.getInstance(this);
		osdSettingsManager.registerOnSharedPreferencesChangeListener(sharedPreferenceChangeListener);
		wifiOnlyDownload = osdSettingsManager.getDownloadWifiOnly();
		customPlaylistAutoPlay = osdSettingsManager.getCustomPlaylistAutoPlay();
	}

	/**
	 * Makes sure the temporary and final folders exist; a plain file sitting at either path is
	 * deleted first so that mkdir can create the folder.
	 */
	private void ensureDestinationsExist() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File tempDir = new File(getFilesDir(), TEMP_DIR);
				File filesDir = new File(getFilesDir(), FILES_DIR);
				if (tempDir.exists() && !tempDir.isDirectory()) {
					tempDir.delete();
				}
				if (!tempDir.exists()) {
					tempDir.mkdir();
				}

				if (filesDir.exists() && !filesDir.isDirectory()) {
					filesDir.delete();
				}
				if (!filesDir.exists()) {
					filesDir.mkdir();
				}
			}
		}).start();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service: binding is not supported.
		return null;
	}

	@Override
	public void onDestroy() {
		liveTasks.removeObserver(observer);
		unregisterReceiver(connectivityChangeListener);
		osdSettingsManager.unregisterOnSharedPreferencesChangeListener(sharedPreferenceChangeListener);
		// Running and queued downloads still finish; the pool's threads end after them.
		downloadThreadPoolExecutor.shutdown();
		super.onDestroy();
	}

	/**
	 * Handles ACTION_DOWNLOAD_FILE and ACTION_DELETE_DOWNLOADS. Any other action, such as
	 * ACTION_START_SERVICE, only keeps the service running so that onCreate's observer can resume
	 * tasks. Every path returns START_STICKY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			if (ACTION_DOWNLOAD_FILE.equals(intent.getAction())) {
				final OSDDownloadTask task = (OSDDownloadTask) intent.getSerializableExtra(EXTRA_TASK);
				boolean handled = false;
				if (null != downloadTasks) {
					for (OSDDownloadTask currentTask : downloadTasks) {
						// A task already known by its identifier is queued from the stored copy,
						// not from the one in the intent. A task that is already in progress is
						// not queued a second time.
						if (task.identifier.equals(currentTask.identifier)) {
							if (OSDDownloadTask.STATE_IN_PROGRESS.equals(currentTask.state)) {
								return START_STICKY;
							}

							downloadThreadPoolExecutor.execute(new OSDDownloadRunnable(currentTask));

							handled = true;
							break;
						}
					}
				}

				// Unknown tasks are written to the database first and are queued only once the
				// insert's callback runs on the main thread.
				if (!handled) {
					insertTask(task, new OSDCallback<OSDDownloadTask>() {
						@Override
						public void invoke(OSDDownloadTask argument) {
							downloadThreadPoolExecutor.execute(new OSDDownloadRunnable(task));
						}
					});
				}

				return START_STICKY;
			} else if (ACTION_DELETE_DOWNLOADS.equals(intent.getAction())) {
				ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
				// Deletion runs on the shared single-thread executor rather than the download
				// pool, so it does not wait behind downloads.
				FILE_SERVICE.submit(new OSDDeleteDownloadRunnable(ids));
			}
		}

		return START_STICKY;
	}

	/**
	 * Inserts on a fresh background-priority thread, then posts the callback to the main thread
	 * with the same task.
	 */
	private void insertTask(final OSDDownloadTask task, final OSDCallback<OSDDownloadTask> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				database.dao().insertTasks(task);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.invoke(task);
					}
				});
			}
		}).start();
	}

	/**
	 * Same pattern as insertTask but for an update; callers that need no follow-up pass a plain
	 * OSDCallback.
	 */
	private void updateTask(final OSDDownloadTask task, final OSDCallback<OSDDownloadTask> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				database.dao().updateTasks(task);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.invoke(task);
					}
				});
			}
		}).start();
	}

	/**
	 * Marks a task that is not running as pending and saves it. After the save, it sends a
	 * download intent to this service, so the task re-enters onStartCommand and is queued there.
	 */
	private void restartDownload(final OSDDownloadTask task) {
		if (!OSDDownloadTask.STATE_IN_PROGRESS.equals(task.state)) {
			task.state = OSDDownloadTask.STATE_PENDING;
		}
		updateTask(task, new OSDCallback<OSDDownloadTask>() {
			@Override
			public void invoke(OSDDownloadTask argument) {
				startDownload(OSDDownloadService.this, task);
			}
		});
	}

	/**
	 * The foreground state is tracked only through notificationText, which is set together with
	 * startForeground and cleared together with stopForeground.
	 */
	private boolean isForeground() {
		return null != notificationText;
	}

	/**
	 * Re-reads the wifi-only setting on each call. With it off, downloads are allowed when the
	 * active network is connected or connecting; with it on, the result is whether the active
	 * network is Wi-Fi. A missing connectivity service or no active network gives false.
	 */
	private boolean shouldAllowDownloads() {
		wifiOnlyDownload = osdSettingsManager.getDownloadWifiOnly();
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (null == cm) {
			return false;
		}

		NetworkInfo info = cm.getActiveNetworkInfo();
		if (null == info) {
			return false;
		}

		if (wifiOnlyDownload || info.isConnectedOrConnecting()) {
			return !wifiOnlyDownload || info.getType() == ConnectivityManager.TYPE_WIFI;
		}
		return false;
	}

	/**
	 * Public entry point: the task goes in as a Serializable extra and is handled in
	 * onStartCommand.
	 */
	public static void startDownload(Context context, OSDDownloadTask task) {
		Intent intent = new Intent(context, OSDDownloadService.class);
		intent.setAction(ACTION_DOWNLOAD_FILE);
		intent.putExtra(EXTRA_TASK, task);
		context.startService(intent);
	}

	public static void deleteDownloads(Context context, ArrayList<String> taskIds) {
		Intent intent = new Intent(context, OSDDownloadService.class);
		intent.setAction(ACTION_DELETE_DOWNLOADS);
		intent.putStringArrayListExtra(EXTRA_IDS, taskIds);
		context.startService(intent);
	}

	/**
	 * Starts the service with an action that onStartCommand does not act on, so on a fresh start
	 * only onCreate's setup runs.
	 */
	public static void startService(Context context) {
		Intent intent = new Intent(context, OSDDownloadService.class);
		intent.setAction(ACTION_START_SERVICE);
		context.startService(intent);
	}
}
