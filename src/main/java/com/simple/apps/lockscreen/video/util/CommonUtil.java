/*
 * A static grab bag of Android helpers with no instance state: notification posting, Play Store
 * links, share-sheet intents, output file path building, storage and size queries, byte-array
 * packing and process shutdown. The notification methods build through NotificationCompat and
 * first create or reuse a channel when the platform is Android O or newer. Share helpers turn raw
 * paths or MediaStoreItem entries into Uris and all funnel into sendFile with a Uri list. The byte
 * helpers come in matching read/write pairs that share one little-endian layout. Most methods
 * swallow exceptions and fall back to a default such as false, null, an empty string or -1.
 */
package com.simple.apps.lockscreen.video.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.simple.apps.lockscreen.video.R;
import com.simple.apps.lockscreen.video.activity.MainActivity;
import com.simple.apps.lockscreen.video.util.media.MediaStoreItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CommonUtil {
	public static final String DEBUG_TAG = "CommonUtils";

    public static boolean hasGingerbreadMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * A null activity is reported as finished, so callers can use this as a single guard before
     * touching UI.
     */
    public static boolean isActivityFinished(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        return false;
    }

    /**
     * Scans at most 30 tasks from getRunningTasks and matches the fully qualified class name
     * against both the top and the base activity of each task. Any failure, such as a missing
     * service, is logged and reported as not running.
     */
    public static boolean isRunningActivity(Context context, String packageClassName) {
    	try {
    		ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        for (ActivityManager.RunningTaskInfo task : mgr.getRunningTasks(30))
	        {
	            if (task.topActivity.getClassName().equals(packageClassName))
	            {
	                return true;
	            }

	            if (task.baseActivity.getClassName().equals(packageClassName))
	            {
	                return true;
	            }
	        }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
        return false;
    }

    public static void makeStatusNotification(Context context, String title) {
    	// The single string is passed as the message, not the title, so the title falls back to
    	// the application label and the text appears as the expanded body.
    	makeStatusNotification(context, null, title, true);
    }

    /**
     * The channel id is the package name, and the channel is created on every call for Android O
     * and newer. With refresh true the notification is posted under id 0 with no tag, so each call
     * replaces the previous one. With refresh false a millisecond timestamp becomes the tag, so
     * every call adds a separate notification.
     */
    public static void makeStatusNotification(Context context, String title, String message, boolean refresh) {
    	String channelID = context.getPackageName();

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel mChannel = new NotificationChannel(channelID, "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(mChannel);
            }
        }

    	NotificationCompat.Builder b = new NotificationCompat.Builder(context, channelID);
        b.setWhen(System.currentTimeMillis());
        b.setDefaults(Notification.DEFAULT_ALL);
        b.setSmallIcon(context.getApplicationInfo().icon);
        b.setPriority(Notification.PRIORITY_HIGH);
        b.setAutoCancel(true);

        // An empty or null title falls back to the application's label resource.
        if (TextUtils.isEmpty(title)) {
        	b.setContentTitle(context.getString(context.getApplicationInfo().labelRes));
        } else   {
            b.setTicker(title);
        	b.setContentTitle(title);
        }

        if (!TextUtils.isEmpty(message)) {
        	b.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        	b.setContentText(message);
        }

		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The current time truncated to int is the request code, so each call gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes extras if a code is reused.
        b.setContentIntent(PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		if(refresh) {
			notificationManager.notify(0, b.build());
		} else {
			notificationManager.notify(String.valueOf(System.currentTimeMillis()), 0, b.build());
		}
    }

	/**
	 * Same builder setup as the overload above, but the caller supplies the tap action. It always
	 * posts with id 0 and no tag, so it replaces whatever the refresh path last showed.
	 */
	public static void makeStatusNotification(Context context, String title, String message, PendingIntent intent) {
		String channelID = context.getPackageName();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				NotificationChannel mChannel = new NotificationChannel(channelID, "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
				notificationManager.createNotificationChannel(mChannel);
			}
		}

		NotificationCompat.Builder b = new NotificationCompat.Builder(context, channelID);
		b.setWhen(System.currentTimeMillis());
		b.setDefaults(Notification.DEFAULT_ALL);
		b.setSmallIcon(context.getApplicationInfo().icon);
		b.setPriority(Notification.PRIORITY_HIGH);
		b.setAutoCancel(true);

		if (TextUtils.isEmpty(title)) {
			b.setContentTitle(context.getString(context.getApplicationInfo().labelRes));
		} else   {
			b.setTicker(title);
			b.setContentTitle(title);
		}

		if (!TextUtils.isEmpty(message)) {
			b.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
			b.setContentText(message);
		}
		b.setContentIntent(intent);

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.notify(0, b.build());
	}

    /**
     * Tries the market: scheme first; if no activity handles it, startActivity throws and the web
     * store link is opened instead. A failure there too is only logged.
     */
    public static void goMarket(Context context, String packageName) {
		try {
			String link = "market://details?id=" + packageName;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			context.startActivity(intent);
		} catch(Exception e) {
			try {
				String link = "https://play.google.com/store/apps/details?id=" + packageName;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				context.startActivity(intent);
			} catch(Exception e1) {
				e1.printStackTrace();
			}
		}
    }

	/**
	 * Builds the persistent notification for a foreground service: ongoing, not auto-cancelled,
	 * minimal priority from Jelly Bean on, and tapping reopens MainActivity.
	 */
	public static Notification setNotification(Context mContext) {
		Intent notificationIntent = new Intent(mContext, MainActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		int reqCode = 0;
		int pendingFlag = PendingIntent.FLAG_CANCEL_CURRENT;

		// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same
		// intent, so only the newest one stays live.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, reqCode, notificationIntent, pendingFlag);

		// The channel must exist before the builder references it on Android O and newer,
		// otherwise the notification is not shown there.
		prepareChannel(mContext, "default_channel", NotificationManagerCompat.IMPORTANCE_LOW);

		RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder b = new NotificationCompat.Builder(mContext, "default_channel");
		b.setSmallIcon(R.drawable.ic_launcher);
		// Newlines in the app name are turned into spaces so the single-line title and text stay
		// readable.
		b.setContentTitle(mContext.getResources().getString(R.string.app_name).replace("\n", " "));
		b.setContentText(mContext.getResources().getString(R.string.app_name).replace("\n", " "));
		b.setAutoCancel(false);
		b.setOngoing(true);
		b.setContentIntent(contentIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			b.setPriority(Notification.PRIORITY_MIN);
		}

		Notification n = b.build();

		// Assigning flags overwrites every flag the builder set, leaving exactly the
		// foreground-service and ongoing bits.
		n.flags = Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_ONGOING_EVENT;

		return n;
	}

	/**
	 * Creates the channel only when none with this id exists. Because an existing channel is left
	 * alone, a later call with a different importance has no effect on it. Before Android O this
	 * does nothing.
	 */
	private static void prepareChannel(Context context, String id, int importance){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final String appName = context.getString(R.string.app_name);
			String notifyDescription = "";

			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null){
				NotificationChannel nChannel = nm.getNotificationChannel(id);

				if (nChannel == null){
					nChannel = new NotificationChannel(id, appName, importance);
					nChannel.setDescription(notifyDescription);
					nm.createNotificationChannel(nChannel);
				}
			}
		}
	}

    /**
     * Formats with Locale.US so the decimal mark is a dot. Any comma that remains, for example
     * from a grouping flag in the format, is also turned into a dot, so "%,.1f" with 1234.5 yields
     * "1.234.5".
     */
    public static String parsedString(String parsedFormat, float parsedFloat) {
    	return String.format(Locale.US, parsedFormat, parsedFloat).replace(",", ".");
    }

    /**
     * Returns an empty string for a null or empty map; otherwise the result starts with "?". Keys
     * and values are URL-encoded as UTF-8, so a space becomes "+": {a="1 2"} gives "?a=1+2". Pair
     * order follows HashMap iteration, not insertion order.
     */
    public static String mapToQueryString(HashMap<String, String> parameters) {
    	StringBuilder sb = new StringBuilder();
    	if(parameters == null || parameters.size() == 0)
    		return sb.toString();

    	sb.append("?");
		for ( Map.Entry<String, String> objEntry : parameters.entrySet() ) {
			// The builder already holds "?", so a length above 1 means at least one pair is
			// written and the next needs a separator.
			if ( sb.length() > 1 )
				sb.append('&');

			try {
				sb.append(URLEncoder.encode(objEntry.getKey(), "UTF-8"));
				sb.append('=');
				sb.append(URLEncoder.encode(objEntry.getValue(), "UTF-8"));
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
    }

    /**
     * Parses the whole string as a long and adds thousands grouping with the default locale's
     * symbols: "1234567" becomes "1,234,567" in an English locale. Empty or non-numeric input,
     * including a decimal like "1.5", returns an empty string.
     */
    public static String makeStringComma(String str) {
		try {
			if (str.length() == 0)
				return "";
			long value = Long.parseLong(str);
			DecimalFormat format = new DecimalFormat("###,###");
			return format.format(value);
		} catch (java.lang.NumberFormatException e) {
			return "";
    	}
	}

    /**
     * Performs a GET with a 10-second connect timeout and returns the body decoded as UTF-8. Each
     * line gets a trailing "\n", so a one-line body "ok" comes back as "ok\n". A non-200 status
     * returns an empty string, and an exception mid-read returns whatever was read so far.
     */
    public static String downloadUrl(String myurl) throws IOException {
    	StringBuilder sb = new StringBuilder();

    	try {
	    	URL url = new URL(myurl);

			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			if(urlConnection != null) {
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(false);

				int responseCode = urlConnection.getResponseCode();

				if(responseCode == 200) {
					BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
	                String readLine = null;
	                while((readLine = br.readLine()) != null) {
	                    sb.append(readLine+"\n");
	                }
	                br.close();

	                urlConnection.disconnect();
				}
			}
    	} catch (Exception e) {
    		Log.e("SampleHTTP", "Exception in processing response.", e);
    		e.printStackTrace();
    	}

        return sb.toString();
     }

    /**
     * The name is a timestamp down to milliseconds (pattern yyyyMMdd_HHmmssSSS), so two calls
     * within the same millisecond produce the same path.
     */
    public static String getFilePath(Context context, String postFix) {
    	String creatDate = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());

    	return getFilePath(context, creatDate, postFix);
    }

    /**
     * Videos with extension mp4, matched case-insensitively, go under DCIM/SimpleEditor; any other
     * extension goes under Pictures/SimpleEditor. The parent folders are created as a side effect,
     * but a failure to create them is only logged and the path is still returned.
     */
    public static String getFilePath(Context context, String creatDate, String postFix) {
    	String externalStoragePath = StorageUtil.getExternalStorageDirectory(context);

    	String outputFileStr;
    	if("mp4".equalsIgnoreCase(postFix)) {
    		outputFileStr = String.format(Locale.US, "%s/%s/SimpleEditor/%s.%s"
        			, externalStoragePath, Environment.DIRECTORY_DCIM, creatDate, postFix);
    	} else {
    		outputFileStr = String.format(Locale.US, "%s/%s/SimpleEditor/%s.%s"
        			, externalStoragePath, Environment.DIRECTORY_PICTURES, creatDate, postFix);
    	}

    	try {
			File outputFile = new File(outputFileStr);
			outputFile.getParentFile().mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}

    	return outputFileStr;
    }

    public static String getExternalFilesDir(Context context, String postFix) {
    	String creatDate = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());

    	return getExternalFilesDir(context, creatDate, postFix);
    }

    /**
     * Same naming scheme as getFilePath, but placed directly in the folder StorageUtil reports as
     * the app's external files directory, with no subfolder. Directory creation failures are
     * likewise ignored.
     */
    public static String getExternalFilesDir(Context context, String creatDate, String postFix) {
    	String externalStoragePath = StorageUtil.getExternalFilesDir(context);

    	String outputFileStr;
	    outputFileStr = String.format(Locale.US, "%s/%s.%s"
	    		, externalStoragePath, creatDate, postFix);

    	try {
			File outputFile = new File(outputFileStr);
			outputFile.getParentFile().mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}

    	return outputFileStr;
    }

    /**
     * 바이트 사이즈를 표현해주는 메서드
     */
    public static String displayBytesSize(long size) {
        // Negative sizes are clamped to 0. The unit thresholds are float constants, so the
        // division is floating point: 1536 gives "1.50KB", while 1023 stays "1023Bytes" with no
        // decimals.
        String bytes = "";
        if (size < 0) {
            size = 0;
        }
        float tmpSize = Math.abs(size);
        if(tmpSize < KBYTES) {
            bytes = size + "Bytes";
        } else if(tmpSize < MBYTES) {
            bytes = String.format(Locale.US, "%.2f", size/KBYTES) + "KB";
        } else if(tmpSize < GBYTES) {
            bytes = String.format(Locale.US, "%.2f", size/MBYTES) + "MB";
        } else if(tmpSize < TBYTES) {
            bytes = String.format(Locale.US, "%.2f", size/GBYTES) + "GB";
        } else {
            bytes = String.format(Locale.US, "%.2f", size/TBYTES) + "TB";
        }
        return bytes;
    }

	/**
	 * Picks the unit index as the floor of log base 1024 of the size. For 1536 that index is 1,
	 * and 1536 / 1024 = 1.5, giving "1.5KB". Values below 1024 use the lowercase "bytes" suffix,
	 * while zero or negative input returns "0Bytes".
	 */
	public static String getFileSizeStr(long bytes) {
		if(bytes <= 0) return "0Bytes";

		String sizeStr[] = {"bytes", "KB", "MB", "GB", "TB"};

		int size = (int) (Math.log10(bytes) / Math.log10(1024));

		// "#,##0.#" keeps at most one decimal and groups the integer part, so 1048575 bytes rounds
		// to "1,024KB".
		DecimalFormat formatter = new DecimalFormat("#,##0.#");

		//noinspection UnnecessaryLocalVariable
		double x = bytes / Math.pow(1024, size);
		return formatter.format(x) + sizeStr[size];
	}

    public static boolean sendMsg(Context context, String msgString) {
		try {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, msgString);

			// The chooser title comes from a string resource. Any failure to start the chooser is
			// reported as false rather than thrown.
			context.startActivity(Intent.createChooser(send, context.getString(R.string.popup_msg_msg)));
			return true;
		}catch(Exception e) {
			e.printStackTrace();
		}

		return false;
    }

	/**
	 * Returns false for a null or empty list. More than one Uri uses ACTION_SEND_MULTIPLE with the
	 * whole list; exactly one uses ACTION_SEND with that Uri. On Android N and newer the
	 * read-grant flag lets the receiving app open content Uris.
	 */
	public static boolean sendFile(Context context, String msgType, ArrayList<Uri> files) {
		try {
			if(files != null && files.size() > 0) {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType(msgType);


				if(files.size() > 1) {
					send.setAction(Intent.ACTION_SEND_MULTIPLE);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						send.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}

					send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
				} else {
					send.setAction(Intent.ACTION_SEND);

					// The loop only takes the first element and breaks, since this branch is
					// reached with exactly one Uri.
					for(Uri file : files) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							send.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
						send.putExtra(Intent.EXTRA_STREAM, file);
						break;
					}
				}

				context.startActivity(Intent.createChooser(send, context.getString(R.string.popup_msg_msg)));
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

    /**
     * Converts each non-empty path to a Uri and skips blank entries. On Android N and newer it
     * asks the FileProvider under this package's authority for a content Uri and falls back to a
     * file Uri if that yields null. Returns false if no usable path remains.
     */
    public static boolean sendFile(Context context, String msgType, String[] filePathStrArray) {
		try {
			if(filePathStrArray != null && filePathStrArray.length > 0) {
				ArrayList<Uri> files = new ArrayList<>();

				for(String filePathStr : filePathStrArray) {
					if(!TextUtils.isEmpty(filePathStr)) {
		    			Uri uri = Uri.parse("file://" + filePathStr);
		    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		    				uri = FileProvider.getUriForFile(context, "com.simple.apps.lockscreen.video.provider", new File(filePathStr));
		    				if(uri == null)
		    					uri = Uri.parse("file://" + filePathStr);
		    			}
		    			files.add(uri);
		    		}
				}

				if(files.size() > 0) {
					return sendFile(context, msgType, files);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

    /**
     * Wraps a single item in a list so both overloads share one conversion path; null returns
     * false.
     */
    public static boolean sendUris(Context context, String msgType, MediaStoreItem mediaStoreItem) {

		if(mediaStoreItem != null) {
			ArrayList<MediaStoreItem> mediaStoreItems = new ArrayList<>();
			mediaStoreItems.add(mediaStoreItem);

			return sendUris(context, msgType, mediaStoreItems);
		}

		return  false;
	}

	/**
	 * Prefers each item's own Uri and only builds one from its file path when the Uri is null,
	 * using the same FileProvider rule as the path-based sendFile. Items with neither are skipped.
	 * A null or fully empty list returns false.
	 */
	public static boolean sendUris(Context context, String msgType, ArrayList<MediaStoreItem> mediaStoreItems) {

		if(mediaStoreItems != null) {
			ArrayList<Uri> files = new ArrayList<>();

			for(MediaStoreItem mediaStoreItem : mediaStoreItems) {
				Uri uri = mediaStoreItem.getUri();
				if(uri != null) {
					files.add(uri);
				} else {
					String filePathStr = mediaStoreItem.getFilePath();
					if(TextUtils.isEmpty(filePathStr))
						continue;

					uri = Uri.parse("file://" + filePathStr);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(context, "com.simple.apps.lockscreen.video.provider", new File(filePathStr));
						if(uri == null)
							uri = Uri.parse("file://" + filePathStr);
					}
					files.add(uri);
				}
			}

			if(files.size() > 0)
				return sendFile(context, msgType, files);
		}
    	return false;
    }

    private static final Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
    private static final String ID_KEY = "android_id";
    /**
     * Queries the Google services provider with the key as a selection argument and expects at
     * least two columns, the second holding a decimal number. That number is returned as lowercase
     * hex, so "255" becomes "ff". Returns null when there is no row, fewer than two columns, or a
     * non-numeric value.
     */
    public static String getAndroidId(Context context) {
        String[] params = { ID_KEY };
        Cursor c = context.getContentResolver().query(URI, null, null, params, null);

        if (!c.moveToFirst() || c.getColumnCount() < 2)
            return null;

        try {
            return Long.toHexString(Long.parseLong(c.getString(1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

	/**
	 * Returns null if the package manager cannot find this app's own package.
	 */
	public static String getVersionName(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Any failure yields Integer.MAX_VALUE, so a caller comparing against a required version code
	 * will treat the app as up to date.
	 */
	public static int getVersionCode(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (Exception e) {
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * 내부 메모리 전체 크기
	 */
	public static long getTotalInternalMemorySize() {
        // Total bytes of the data partition: block count times block size.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * 내부 메모리 가용 크기 (Available)
     */
    public static long getInternalMemorySize() {
        // Free bytes available to the app on the data partition, computed from available blocks
        // rather than all free blocks.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    public static long getTotalExternalMemorySize() {
        // Requires external storage mounted read-write; otherwise -1 is returned instead of a
        // size.
        if (isStorage(true)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        } else {
            return -1;
        }
    }

    public static long getExternalMemorySize() {
        if (isStorage(true)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            return -1;
        }
    }

    /**
     * Mounted storage always counts. Read-only storage counts only when the caller does not need
     * write access.
     */
    public static boolean isStorage(boolean requireWriteAccess) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else if (!requireWriteAccess
                && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Gives the same answer as isStorage(true).
     */
    public static boolean isMounted() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

    /**
     * Binary units as floats; they feed the floating-point division in displayBytesSize.
     */
    private static final float KBYTES = 1024.0f;
    private static final float MBYTES = KBYTES * KBYTES;
    private static final float GBYTES = KBYTES * KBYTES * KBYTES;
    private static final float TBYTES = KBYTES * KBYTES * KBYTES * KBYTES;

    /**
     * Candidate SD card mount points, tried in order by getExtPath. The last entry is the primary
     * external storage path, which getExtPath's loops skip.
     */
    public static final String[] extPath = {
            "/mnt/sdcard/external SD",
            "/mnt/sdcard/external_sd",
            "/mnt/sdcard-ext",
            "/mnt/sdcard/_ExternalSD",
            "/mnt/external1",
            "/mnt/extSdCard",
            "/mnt/external_sd",
            "/mnt/ext_card",
            "/storage/external_SD",
            "/storage/sdcard1",
            Environment.getExternalStorageDirectory().getAbsolutePath()
    };

    /**
     * Defaults to the public Pictures directory. When the "external" preference is on, each
     * existing candidate has every candidate's last path segment stripped from it to get a parent
     * folder: "/storage/sdcard1" becomes "/storage". The method then tries renaming the candidate
     * to "SmartApps_SD" there. If the rename succeeds, it is undone and the candidate is skipped;
     * if it fails, the candidate is chosen before Gingerbread, or later when it reports nonzero
     * total space.
     */
    public static String getExtPath(SharedPreferences prefs) {
		String extPathStr = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();

		boolean externalSd = prefs.getBoolean("external", false);
		if (externalSd) {
			for (int i = 0; i < extPath.length - 1; i++) {
				File file = new File(extPath[i]);
				if (file.exists()) {
					String sdfolder = file.getAbsolutePath();
					for (int n = 0; n < extPath.length - 1; n++) {
						int x = extPath[n].lastIndexOf("/");
						sdfolder = sdfolder.replace(extPath[n].substring(x), "");
					}
					File rename = new File(sdfolder + "/SmartApps_SD");
					if (!file.renameTo(rename)) {
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
							extPathStr = extPath[i];
							break;
						} else {
							if (file.getTotalSpace() > 0) {
								extPathStr = extPath[i];
								break;
							}
						}
					} else {
						rename.renameTo(file);
					}
				}
			}
		}

		return extPathStr;
	}

	/**
	 * Reads two bytes little-endian, low byte first, from idx. Each signed byte is lifted to
	 * 0..255 before combining, so {0x34, 0x12} gives 0x1234. A null or too-short buffer returns 0,
	 * which cannot be told apart from a stored zero.
	 */
	public static short Byte2Short(byte[] buffer,int idx) {
		short res=0;

		if (buffer == null || buffer.length < idx + 2) {
			return res;
		}

		int H;
		int L;

		if (buffer[idx + 0] < 0)
			L = buffer[idx + 0]+256;
		else
			L = buffer[idx + 0];

		if (buffer[idx + 1] < 0)
			H = buffer[idx + 1]+256;
		else
			H = buffer[idx + 1];

		res = (short)(L + H*256);

		return res;
	}

	/**
	 * Writes the low byte then the high byte, the layout Byte2Short reads. A null or too-short
	 * buffer is left untouched.
	 */
	public static void Short2Byte(short res,byte[] buffer,int idx) {

		if (buffer == null || buffer.length < idx + 2) {
			return ;
		}

		buffer[idx + 0]=(byte)res;
		buffer[idx + 1]=(byte)(res >> 8);
	}

	/**
	 * Lifts four bytes to 0..255 and combines them as with Byte2Short. For a top byte of 128 or
	 * more the int product wraps, which reproduces the sign: {0xFF,0xFF,0xFF,0xFF} yields -1, the
	 * value Int2Byte(-1) writes. A null or short buffer returns 0.
	 */
	public static int Byte2Int(byte[] buffer,int idx) {
		int res=0;

		if (buffer == null || buffer.length < idx + 4) {
			return res;
		}

		int i3,i2,i1,i0;

		if(buffer[idx + 3]<0)
			i3=buffer[idx + 3]+256;
		else
			i3=buffer[idx + 3];

		if(buffer[idx + 2]<0)
			i2=buffer[idx + 2]+256;
		else
			i2=buffer[idx + 2];

		if(buffer[idx + 1]<0)
			i1=buffer[idx + 1]+256;
		else
			i1=buffer[idx + 1];

		if (buffer[idx + 0] < 0)
			i0 = buffer[idx + 0] + 256;
		else
			i0 = buffer[idx + 0];

		// Little-endian, the order Int2Byte writes.
		res = i0 + i1 * 256 + i2*256*256 + i3*256*256*256;

		return res;
	}

	/**
	 * Stores the int low byte first at idx through idx+3; the casts keep only the low 8 bits of
	 * each shift. A null or too-short buffer is ignored.
	 */
	public static void Int2Byte(int res,byte[] buffer,int idx) {

		if (buffer == null || buffer.length < idx + 4) {
			return ;
		}

		buffer[idx + 0]=(byte)res;
		buffer[idx + 1]=(byte)(res >> 8);
		buffer[idx + 2]=(byte)(res >> 16);
		buffer[idx + 3]=(byte)(res >> 24);
	}

	public static void killApp(Activity activity, boolean isAll)
	{
		try
		{
			// With isAll, every activity in the task affinity is finished and System.exit ends the
			// process, so the killProcess line below is reached only when isAll is false.
			if(isAll) {
				ActivityCompat.finishAffinity(activity);
				System.runFinalization();
				System.exit(0);
			}

			android.os.Process.killProcess(android.os.Process.myPid());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// If finishing fails, the process is still ended.
			System.exit(0);
		}
	}
}
