/*
 * Starts the system document picker for images, video or audio with request codes that the
 * caller's result handler matches. It reads video facts through MediaMetadataRetriever, namely the
 * stored size and whether the video is turned by a quarter. Each read opens a retriever with
 * open(), converts the extracted strings with parse(), which maps missing or bad numbers to 0, and
 * releases the retriever with close(). It also maps file paths to media store uris, saves how many
 * AVC decoders can run at once, and keeps lasting access to a folder picked in the document tree
 * picker.
 */
package com.simple.apps.lockscreen.video.util.media;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * The system pickers and what the media store and the decoders tell of a file.
 */
public class MediaStoreUtil {
    /** Request codes that MainActivity.onActivityResult handles. */
    public static final int REQUEST_IMAGE = 102;
    public static final int REQUEST_VIDEO = 104;
    public static final int REQUEST_AUDIO = 106;

    /**
     * Keys in the default shared preferences; the codec count defaults to 0 when it was never
     * saved, which isMaxCodecSupported reads as not supported.
     */
    private static final String KEY_MAX_CODEC_INSTANCES = "MAX_CODEC_INSTANCES";
    private static final String KEY_TREE_URI = "TREE_URI";

    public static void getImage(Activity activity) {
        pick(activity, "image/*", REQUEST_IMAGE);
    }

    public static void getVideo(Activity activity) {
        pick(activity, "video/*", REQUEST_VIDEO);
    }

    public static void getAudio(Activity activity) {
        pick(activity, "audio/*", REQUEST_AUDIO);
    }

    private static void pick(Activity activity, String type, int requestCode) {
        // OPEN_DOCUMENT grants a uri that the app may keep, as onActivityResult asks.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // CATEGORY_OPENABLE limits the choice to documents that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A uri takes precedence over the path; with neither, or with a null item, the size is (0, 0).
     */
    public static Point getVideoSize(Context context, MediaStoreItem item) {
        if (item == null) {
            return new Point();
        }
        if (item.getUri() != null) {
            return getVideoSize(context, item.getUri());
        }
        return TextUtils.isEmpty(item.getFilePath()) ? new Point() : getVideoSize(context, Uri.fromFile(new File(item.getFilePath())));
    }

    /**
     * The size as stored in the file, before any rotation; (0, 0) when it can't be read.
     */
    public static Point getVideoSize(Context context, Uri uri) {
        Point size = new Point();
        MediaMetadataRetriever retriever = open(context, uri);
        if (retriever != null) {
            // A missing or non-numeric width or height becomes 0, so a file without a video track
            // gives (0, 0).
            size.x = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            size.y = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            close(retriever);
        }
        return size;
    }

    /**
     * True when the file asks to be shown turned by a quarter (90 or 270 degrees).
     */
    public static boolean isVideoRotated(Context context, Uri uri) {
        MediaMetadataRetriever retriever = open(context, uri);
        if (retriever == null) {
            return false;
        }
        // A rotation of 90 or 270 leaves 90 after % 180 and counts as a quarter turn, while 0 and
        // 180 leave 0. A missing value parses as 0 and counts as not rotated.
        int rotation = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        close(retriever);
        return rotation % 180 != 0;
    }

    private static MediaMetadataRetriever open(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // File uris and uris without a scheme are read by path; any other scheme, such as
            // content, goes through the context's resolver.
            if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(context, uri);
            }
            return retriever;
        } catch (Exception e) {
            e.printStackTrace();
            close(retriever);
            return null;
        }
    }

    /**
     * Exceptions from release are logged and dropped, so cleanup never fails a caller.
     */
    private static void close(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The media store's uri for a video file, or a file uri when the store does not know it.
     */
    public static Uri getContentUri(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // Only the video table is searched, so image or audio paths fall back to a file uri.
        Uri table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Looks for the row whose DATA column equals the path exactly and reads its _ID.
        try (Cursor cursor = context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // For id 42 this gives the video table's uri with /42 appended.
                return ContentUris.withAppendedId(table, cursor.getLong(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached when the query throws or finds no row.
        return Uri.fromFile(new File(path));
    }

    /**
     * Stores how many AVC decoders the device can run at once.
     */
    public static void saveMaxCodecInstances(Context context) {
        int max = 0;
        try {
            // REGULAR_CODECS lists the codecs suited to normal playback; encoders are skipped, and
            // only decoders that support video/avc count.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if ("video/avc".equalsIgnoreCase(type)) {
                        // Keeps the largest instance limit among the AVC decoders, e.g. limits 16
                        // and 32 give 32. A failure while listing keeps the value reached so far,
                        // which is 0 at worst.
                        max = Math.max(max, info.getCapabilitiesForType(type).getMaxSupportedInstances());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Saved even when it is 0, which overwrites an earlier count.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_MAX_CODEC_INSTANCES, max).apply();
    }

    /**
     * True when the preview and the lock screen can each hold a video decoder.
     */
    public static boolean isMaxCodecSupported(Context context) {
        // Needs at least 2, one decoder for the preview and one for the lock screen.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_MAX_CODEC_INSTANCES, 0) > 1;
    }

    /**
     * Keeps access to a folder that the document tree picker granted.
     */
    public static void addTreeUri(Context context, Intent data) {
        Uri uri = data != null ? data.getData() : null;
        // A cancelled picker gives no uri, and then nothing is stored.
        if (uri == null) {
            return;
        }
        try {
            // Read and write access are asked to persist across restarts; a refusal is only
            // logged, and the uri is stored below either way.
            context.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(KEY_TREE_URI, uri.toString());
        edit.apply();
    }
}
