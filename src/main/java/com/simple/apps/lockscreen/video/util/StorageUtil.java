/*
 * Finds where external storage lives on the device and how big it is, using several fallbacks
 * because each source can be empty or unavailable. Mount state comes from Environment. Storage
 * roots come from environment variables, app-specific external files directories trimmed back to
 * their volume root, StorageManager volumes read by reflection, a fixed list of candidate paths,
 * or the output of the mount command. getExternalStorageDirectory supplies the path for the StatFs
 * size query, the user-id lookup in getStorageDirectories and the files-directory fallback. No
 * mutable state is kept; the only field is a compiled slash pattern.
 */
package com.simple.apps.lockscreen.video.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class StorageUtil {

  /**
   * Splits a path into its folder names so the trailing user id of the primary storage path can be
   * read.
   */
  private static final Pattern DIR_SEPARATOR = Pattern.compile("/");

  /**
   * 判断外部存储是否处于挂载状态
   */
  public static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * 判断外部存储是否可写
   */
  public static boolean isExternalStorageWritable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * 判断外部存储是否可读
   */
  public static boolean isExternalStorageReadable() {
    // Reading the state once keeps both comparisons on the same value; read-only media still
    // counts as readable.
    final String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state) ||
        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
  }

  /**
   * Collects storage root paths into a set, so duplicates collapse and the returned order is not
   * defined. Whether EMULATED_STORAGE_TARGET is set picks the first branch, then the API level
   * picks the source; SECONDARY_STORAGE entries are added in every case.
   */
  public static String[] getStorageDirectories(Context context) {
    // Final set of paths
    final Set<String> availableDirectoryPaths = new HashSet<String>();
    // Primary physical SD-CARD (not emulated)
    final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
    // All Secondary SD-CARDs (all exclude primary) separated by ":"
    final String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");
    // Primary emulated SD-CARD
    final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
    if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
      // Device has physical external storage; use plain paths.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        final File[] files = ContextCompat.getExternalFilesDirs(context, null);
        for (File file : files) {
          if (file != null) {
            final String applicationSpecificAbsolutePath = file.getAbsolutePath();
            // Cuts each app-specific directory back to its volume root, e.g.
            // /storage/emulated/0/Android/data/pkg/files gives /storage/emulated/0/ with the
            // trailing slash kept.
            availableDirectoryPaths.add(applicationSpecificAbsolutePath.substring(0,
                applicationSpecificAbsolutePath.indexOf("Android/data")));
          }
        }
      } else {
        if (TextUtils.isEmpty(rawExternalStorage)) {
          // Without EXTERNAL_STORAGE every candidate path is added whether or not it exists on
          // this device.
          availableDirectoryPaths.addAll(Arrays.asList(getPhysicalPaths()));
        } else {
          availableDirectoryPaths.add(rawExternalStorage);
        }
      }
    } else {
      // Device has emulated storage; external storage paths should have
      // userId burned into them.
      String rawUserId = "";
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        final String path = getExternalStorageDirectory(context);
        // For /storage/emulated/0 the last folder is 0, which parses as an integer and becomes the
        // user id; a non-numeric last folder such as sdcard, or an empty path, leaves the id
        // empty.
        final String[] folders = DIR_SEPARATOR.split(path);
        final String lastFolder = folders[folders.length - 1];
        boolean isDigit = false;
        try {
          Integer.valueOf(lastFolder);
          isDigit = true;
        } catch (NumberFormatException ignored) {
        }
        rawUserId = isDigit ? lastFolder : "";
      }
      // /storage/emulated/0[1,2,...]
      if (TextUtils.isEmpty(rawUserId)) {
        availableDirectoryPaths.add(rawEmulatedStorageTarget);
      } else {
        // With target /storage/emulated and id 0 this adds /storage/emulated/0.
        availableDirectoryPaths.add(rawEmulatedStorageTarget + File.separator + rawUserId);
      }
    }
    // Add all secondary storages
    if (!TextUtils.isEmpty(rawSecondaryStorage)) {
      // All Secondary SD-CARDs split into array
      Collections.addAll(availableDirectoryPaths, rawSecondaryStorage.split(File.pathSeparator));
    }
    return availableDirectoryPaths.toArray(new String[availableDirectoryPaths.size()]);
  }

  /**
   * 获取整体内存大小
   */
  public static long getExternalStorageMemorySize(Context context, Boolean isRemovable) {
    // Passes false for freeOrTotal, so this overload reports total capacity rather than free
    // space.
    return getExternalStorageMemorySize(context, isRemovable, false);
  }

  public static long getExternalStorageMemorySize(Context context,
      Boolean isRemovable,
      Boolean freeOrTotal) {
    // StatFs reads the filesystem holding the primary or removable root chosen by
    // getExternalStorageDirectory.
    StatFs statFs = new StatFs(getExternalStorageDirectory(context, isRemovable));
    long blockSizeLong;
    long blockCountLong;
    long freeBlocksLong;
    // Long getters are used above JELLY_BEAN_MR2; older levels fall back to the int getters, whose
    // values are widened to long.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
      blockSizeLong = statFs.getBlockSizeLong();
      blockCountLong = statFs.getBlockCountLong();
      freeBlocksLong = statFs.getFreeBlocksLong();
    } else {
      blockSizeLong = statFs.getBlockSize();
      blockCountLong = statFs.getBlockCount();
      freeBlocksLong = statFs.getFreeBlocks();
    }
    // true selects free blocks and false all blocks; with 4096-byte blocks and 1,000,000 free
    // blocks the result is 4,096,000,000 bytes, computed in long so it does not overflow int.
    return blockSizeLong * (freeOrTotal ? freeBlocksLong : blockCountLong);
  }

  public static String getExternalStorageDirectory(Context context) {
    // Asks for the non-removable, primary storage root.
    return getExternalStorageDirectory(context, false);
  }

  /**
   * 获取内外存储所在路径
   */
  public static String getExternalStorageDirectory(Context context, boolean isRemovable) {
    // Result order: the Environment path when a primary root is wanted and it is non-empty;
    // otherwise the first StorageManager volume whose removable flag matches; otherwise the
    // Environment path if any, else the files-directory lookup. So a removable request with no
    // removable volume still yields the primary path when one is known.
    String path = "";
    try {
      File file = Environment.getExternalStorageDirectory();
      if (file != null) {
        path = file.getAbsolutePath();
        if (!TextUtils.isEmpty(path) && !isRemovable) {
          return path;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    try {
      Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
      // getVolumeList, getPath and isRemovable are reached by reflection; any lookup or call
      // failure is logged and control falls through to the fallback below.
      Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
      Method getPath = volumeClass.getMethod("getPath");
      Method isRemovableMethod = volumeClass.getMethod("isRemovable");
      Object result = getVolumeList.invoke(storageManager);
      final int length = Array.getLength(result);
      for (int i = 0; i < length; i++) {
        Object storageVolumeElement = Array.get(result, i);
        String storagePath = (String) getPath.invoke(storageVolumeElement);
        boolean removable = (Boolean) isRemovableMethod.invoke(storageVolumeElement);
        // The first volume whose flag equals the request wins, in the order getVolumeList returns
        // them.
        if (isRemovable == removable) {
          return storagePath;
        }
      }
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    return TextUtils.isEmpty(path) ? getExternalStoragePath(context, isRemovable) : path;
  }

  /**
   * Primary root derived from the app's external files directories.
   */
  public static String getExternalStoragePath(Context context) {
    return getExternalStoragePath(context, false);
  }

  /**
   * 获取内外存储所在路径
   */
  public static String getExternalStoragePath(Context context, boolean isRemovable) {
    try {
      File[] files = ContextCompat.getExternalFilesDirs(context, null);
      // Index 0 of getExternalFilesDirs is the primary volume and later entries are secondary
      // ones; null entries are skipped. A primary request returns the root of index 0 only, and
      // returns an empty string if index 0 is null but a later entry is not; a removable request
      // returns the root of the first non-null entry after index 0.
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        if (file != null) {
          if (isRemovable) {
            if (i == 0) {
              continue;
            }
          } else {
            if (i > 0) {
              return "";
            }
          }
          String path = file.toString();
          // Keeps the text before /Android, e.g. /storage/sdcard1/Android/data/pkg/files becomes
          // /storage/sdcard1.
          return path.split("/Android")[0];
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Empty when no usable entry exists or the lookup threw.
    return "";
  }

  public static String getExternalFilesDir(Context context) {
    File directory = context.getExternalFilesDir(null);
    if (directory != null) {
      return directory.getAbsolutePath();
    }
    // When the system gives no directory, the conventional files path for this package is appended
    // to the primary root.
    String files = "/Android/data/" + context.getPackageName() + "/files";
    return getExternalStorageDirectory(context) + files;
  }

  public static boolean isExternalFilesDir(Context context, String srcPath) {
    // A plain prefix test against the app's external files path; null or empty paths never count
    // as inside it.
    return !TextUtils.isEmpty(srcPath) && srcPath.startsWith(getExternalFilesDir(context));
  }

  /**
   * On LOLLIPOP and newer, scans the children of /storage and returns the first existing one the
   * platform reports as removable; a failed check is logged and the scan moves on. Returns null on
   * older levels or when nothing matches.
   */
  private File getExternalStorageDirectory() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      final File externalFilesDir = new File("/storage");
      if (externalFilesDir.exists()) {
        final File[] files = externalFilesDir.listFiles();
        for (File file : files) {
          if (file.exists()) {
            try {
              if (Environment.isExternalStorageRemovable(file)) {
                return file;
              }
            } catch (Exception e) {
              LogUtil.e("TAG", e.toString());
            }
          }
        }
      }
      return null;
    }
    return null;
  }

  /**
   * Finds mounted read-write volumes by running the mount command and parsing its text output; if
   * the command cannot run, the set comes back empty.
   */
  public static HashSet<String> getStorageDirectories() {
    String strMounts = "";
    HashSet<String> externalPaths = new HashSet<>();
    try {
      ProcessBuilder mountCommand = new ProcessBuilder().command("mount")
          .redirectErrorStream(true);
      Process processMountFile = mountCommand.start();
      // The process is awaited before its output is read, and redirectErrorStream merges stderr
      // into the same stream.
      processMountFile.waitFor();
      InputStream mountsStream = processMountFile.getInputStream();
      byte[] buffer = new byte[1024];
      int read;
      while ((read = mountsStream.read(buffer)) != -1) {
        // Chunks of up to 1024 bytes are decoded with the default charset and appended to the full
        // output.
        strMounts = strMounts + new String(buffer, 0, read);
      }

      mountsStream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    String[] mountLines = strMounts.split("\n");
    for (String line : mountLines) {
      // Lines mentioning asec are excluded before the volume match.
      if (line.toLowerCase().contains("asec")) {
        continue;
      }
      // vold :  Added by system to identify that it is an external file storage
      if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
        String[] lineElements = line.split(" ");
        for (String element : lineElements) {
          // From a line such as /dev/block/vold/x /mnt/media_rw/sdcard1 vfat rw, only
          // /mnt/media_rw/sdcard1 is kept: both tokens start with a slash, but the device node
          // contains vold.
          if (element.startsWith("/") && !element.toLowerCase().contains("vold")) {
            externalPaths.add(element);
          }
        }
      }
    }
    return externalPaths;
  }

  // Candidate mount points of removable SD cards
  private static String[] getPhysicalPaths() {
    return new String[]{
        "/storage/sdcard0",
        "/storage/sdcard1",
        "/storage/extsdcard",
        "/storage/sdcard0/external_sdcard",
        "/storage/external_SD",
        "/storage/ext_sd",
        "/storage/removable/sdcard1",
        "/storage/microsd",
        "/mnt/external1",
        "/mnt/extsdcard",
        "/mnt/extSdCard",
        "/mnt/sdcard-ext",
        "/mnt/sdcard/external_sd",
        "/mnt/sdcard/_ExternalSD",
        "/mnt/sdcard/external SD",
        "/mnt/external_sd",
        "/mnt/ext_card",
        "/mnt/media_rw/sdcard1",
        "/mnt/emmc",
        "/sdcard1",
        "/sdcard2",
        "/removable/microsd",
        "/data/sdext",
        "/data/sdext2",
        "/data/sdext3",
        "/data/sdext4"
    };
  }
}
