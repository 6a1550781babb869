/*
 * Stores bitmaps as compressed files in one directory and keeps an access-ordered map from key to
 * file path, so the least recently used file is removed first once the file count or byte total
 * passes its limit. open creates the directory and returns null unless it is writable. put
 * compresses a bitmap and records its file, while get and contains also adopt files already on
 * disk under the key's derived name. put, get and contains work under a lock on entries, which
 * also guards entryCount and cacheSize.
 */
package com.pt.loadimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.base.app.R;
import com.pt.app.ShareApplication;
import com.utils.AppStorage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @Description:  磁盘缓存类
 */
public final class DiskLruCache {

  private static final String TAG = "DiskLruCache";
  private static final String CACHE_FILENAME_PREFIX = "cache_";
  // 最多缓存 20 个文件
  private final int maxFileCount = 20;
  /**
   * Replaced by the constructor's maxByteSize, so this default only shows the unit, bytes.
   */
  private long maxSize = 1024 * 1024;
  
  /**
   * Read once when the class loads, so ShareApplication.instance must already be set; it picks
   * between the two file naming schemes in createFilePath.
   */
  static final boolean useHashName = ShareApplication.instance.getResources().getBoolean(R.bool.use_hash_name);

  private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
  private int quality = 50;

  /**
   * Access order (third argument true) moves a key to the end on each get, so the iterator's first
   * entry is always the least recently used one.
   */
  private final Map<String, String> entries = Collections
      .synchronizedMap(new LinkedHashMap<String, String>(32, 0.75f, true));
  private final File directory;
  /**
   * entryCount mirrors entries.size(); cacheSize sums the file lengths measured when each entry
   * was added.
   */
  private int entryCount = 0;
  private int cacheSize = 0;

  /**
   * Returns null when the path is not a writable directory, for example when mkdirs failed.
   */
  public static DiskLruCache open(final File directory, final long maxByteSize) {

    if (!directory.exists()) {
      directory.mkdirs();
    }

    if (directory.isDirectory() && directory.canWrite()) {
      return new DiskLruCache(directory, maxByteSize);
    } else {
      return null;
    }
  }

  private DiskLruCache(final File directory, final long maxByteSize) {
    this.directory = directory;
    this.maxSize = maxByteSize;
  }

  /**
   * 添加图片到磁盘
   */
  public void put(final String key, final Bitmap bitmap) {
    synchronized (entries) {

      // A key already recorded is never rewritten, even if the bitmap passed now differs.
      if (entries.get(key) != null) {
        // Bitmap already cached
        return;
      }

      try {
        final String file = createFilePath(directory, key);

        if (writeBitmap(bitmap, file)) {

          addEntry(key, file);

          // At most four eldest files go per put, so one put can leave the cache above its limits
          // until later puts trim further; with 21 files and a limit of 20, one removal suffices
          // and the loop breaks.
          for (int i = 0; i < 4; i++) {

            // Check if we need to remove old files
            if (entryCount <= maxFileCount && cacheSize <= maxSize) {
              break;
            }

            final Map.Entry<String, String> eldestEntry = entries.entrySet()
                .iterator().next();

            final File eldestFile = new File(eldestEntry.getValue());
            // The length is read before deleting, because a deleted file reports length 0.
            final long eldestFileSize = eldestFile.length();
            entries.remove(eldestEntry.getKey());
            eldestFile.delete();
            entryCount = entries.size();
            cacheSize -= eldestFileSize;

            if (ShareApplication.debug) {
              Log.d(TAG, "flushCache - Removed cache file, " + eldestFile
                  + ", " + eldestFileSize);
            }
          }
        }

      } catch (final FileNotFoundException e) {
        Log.e(TAG, "Error in put: " + e.getMessage());
      } catch (final IOException e) {
        Log.e(TAG, "Error in put: " + e.getMessage());
      }

    }
  }

  private void addEntry(final String key, final String file) {
    entries.put(key, file);
    entryCount = entries.size();
    // The size is measured from the file on disk, so it reflects the compressed bytes rather than
    // the bitmap's memory.
    cacheSize += new File(file).length();
  }

  public Bitmap get(final String key) {
    synchronized (entries) {
      final String file = entries.get(key);
      if (file != null) {
        if (ShareApplication.debug) {
          Log.d(TAG, "Disk cache hit");
        }
        // A hit also refreshes the key's recency through the access-ordered map.
        return BitmapFactory.decodeFile(file);
      } else {
        // Falls back to the name derived from the key, so a file left by an earlier process counts
        // as a hit and joins the accounting.
        final String existingFile = createFilePath(directory, key);
        if (new File(existingFile).exists()) {
          addEntry(key, existingFile);
          if (ShareApplication.debug) {
            Log.d(TAG, "Disk cache hit (existing file)");
          }
          return BitmapFactory.decodeFile(existingFile);
        }
      }
    }

    return null;
  }

  public boolean contains(final String key) {
    synchronized (entries) {

      if (entries.containsKey(key)) {
        return true;
      }

      // Same adoption as in get: an existing file is added to entries and counted toward the
      // limits.
      final String existingFile = createFilePath(directory, key);
      if (new File(existingFile).exists()) {
        addEntry(key, existingFile);
        return true;
      }

      return false;
    }
  }

  /**
   * 删除目录中所有缓存文件
   */
  public void clear() {
    // Works on the directory only, deleting names with the cache prefix; entries, entryCount and
    // cacheSize are not touched here.
    final File[] files = directory.listFiles(cacheFilter);
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        files[i].delete();
      }
    }
  }
  
  /**
   * 获取缓存目录：外部存储已挂载时放在 sd 卡，否则放在应用缓存目录
   */
  public static File getFile(Context context, String name) {
	  String path = "";
	  String status = Environment.getExternalStorageState();
	  // With external storage mounted the folder is AppStorage.dir/pic_cache/name, otherwise name
	  // inside the app's cache directory.
	  if (status.equals(Environment.MEDIA_MOUNTED)) {
		  File mountedFile = new File(AppStorage.dir + "/pic_cache/");
		  path = mountedFile.getPath();
	  } else {
		  path = context.getCacheDir().getPath();
	  }
    return new File(path + File.separator + name);
  }

  private final static FilenameFilter cacheFilter = new FilenameFilter() {
    @Override
    public boolean accept(final File dir, final String filename) {
      return filename.startsWith(CACHE_FILENAME_PREFIX);
    }
  };


  private static String createFilePath(final File cacheDir, final String key) {
    String filename = null;
	try {
		if (useHashName) {
		  filename = cacheDir.getAbsolutePath() + File.separator + CACHE_FILENAME_PREFIX + AppStorage.getFileName(key);
		} else {
			// Asterisks are removed before URL encoding, so key "a/b*c" gives file name
			// "cache_a%2Fbc".
			filename = cacheDir.getAbsolutePath() + File.separator + CACHE_FILENAME_PREFIX + URLEncoder.encode(key.replace("*", ""), "UTF-8");
		}
	} catch (UnsupportedEncodingException e) {
		Log.e(TAG, "createFilePath - " + e);
	}
    // Stays null if encoding throws, since the catch only logs.
    return filename;
  }
  
  public String getFilePath(String key) {
	  return createFilePath(directory, key);
  }

  /**
   * 设置图片存储格式及质量
   */
  public void setCompressOptions(final Bitmap.CompressFormat compressFormat,
      final int quality) {
    this.compressFormat = compressFormat;
    this.quality = quality;
  }

  /**
   * Returns compress's result; when it is false put adds no entry, though the file may already
   * exist.
   */
  private boolean writeBitmap(final Bitmap bitmap, final String file)
      throws IOException, FileNotFoundException {
    OutputStream out = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(file), 8192);
      return bitmap.compress(compressFormat, quality, out);

    } finally {
      // The buffered stream is closed in finally even when compress throws, which also flushes its
      // 8 KB buffer.
      if (out != null) {
        out.close();
      }
    }
  }
}
