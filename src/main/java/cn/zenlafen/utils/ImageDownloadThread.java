/*
 * Runs one background worker that turns image URLs into local file paths, then decodes a reduced
 * bitmap and passes it to each item's callback on the handler thread. Callers queue items through
 * downloadWithCache or downloadWithoutCache. downloadWithCache sends a URL already mapped to a
 * file to the cache queue and any other URL to the download queue. run empties the cache queue
 * first and downloads only while no cache work waits. When both queues are empty it sleeps on the
 * object's monitor, and the synchronized add methods wake it.
 */
package cn.zenlafen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 后台下载图片并缓存到本地，下载或命中缓存后在主线程回调缩小后的图片
 */
public class ImageDownloadThread extends Thread {
	/**
	 * isAlreadLow is true when the bitmap comes from a fresh download and false when it comes from
	 * an already mapped file.
	 */
	public static interface ImageDownloadCallback {
		public void update(Bitmap bitmap, String imageUrl, boolean isAlreadLow);
	}

	public static class ImageDownloadItem {
		public String imageUrl;
		public String imagePath;
		public ImageDownloadCallback callback;
	}

	private static ImageDownloadThread imageDownloadThread = null;
	/**
	 * Both handlers take the looper of the thread that builds the singleton, which is the first
	 * caller of getInstance. Callbacks run on that thread, so it needs a looper.
	 */
	private Handler handler_first_time = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			ImageDownloadItem imageItem = (ImageDownloadItem) msg.obj;
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageItem.imagePath, opts);
				// 这一句是优化的精华所在--如果高于制定宽度就等比例压缩
				int sampleSize = opts.outWidth / 150;
				// The sample size is the width divided by 150: a 640 px wide file gives 4, so it
				// decodes at about 160 px wide. A file narrower than 150 px gives 0, which is
				// raised to 1 (full size).
				if (sampleSize <= 0) {
					sampleSize = 1;
				}
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = sampleSize;
				Bitmap bitmap_smaller = BitmapFactory.decodeFile(
						imageItem.imagePath, opts);
				imageItem.callback.update(bitmap_smaller, imageItem.imageUrl,
						true);
			} catch (OutOfMemoryError e) {
				// Running out of memory drops this item, and its callback is never called.
				e.printStackTrace();
			}

		}
	};
	private Handler handler_cache = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			ImageDownloadItem imageItem = (ImageDownloadItem) msg.obj;
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageItem.imagePath, opts);
				// 这一句是优化的精华所在--如果高于制定宽度就等比例压缩
				int sampleSize = opts.outWidth / 150;
				if (sampleSize <= 0) {
					sampleSize = 1;
				}
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = sampleSize;
				Bitmap bitmap_smaller = BitmapFactory.decodeFile(
						imageItem.imagePath, opts);
				imageItem.callback.update(bitmap_smaller, imageItem.imageUrl,
						false);

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Maps each successfully downloaded URL to its file path. Failures are never stored, so they
	 * are tried again on the next request.
	 */
	private Map<String, String> image_cache = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Queue membership uses the items' equals, which ImageDownloadItem does not override. Only the
	 * same object is rejected as a duplicate, so two items for one URL are both queued.
	 */
	private List<ImageDownloadItem> queue_download = Collections.synchronizedList(new ArrayList<ImageDownloadItem>());
	private List<ImageDownloadItem> queue_from_cache = Collections.synchronizedList(new ArrayList<ImageDownloadItem>());

	private ImageDownloadThread() {
	}

	/**
	 * The first call creates and starts the worker thread; later calls return the same instance.
	 */
	public static ImageDownloadThread getInstance() {
		if (imageDownloadThread == null) {
			imageDownloadThread = new ImageDownloadThread();
			imageDownloadThread.start();
		}
		return imageDownloadThread;
	}

	public boolean isDownload(String imgurl) {
		return image_cache.containsKey(imgurl);
	}

	public void downloadWithCache(ImageDownloadItem item) {
		if (image_cache.containsKey(item.imageUrl)) {// 如果当前表里面包含次url
			try {
				addCacheItem(item);
			} catch (NullPointerException e) {
				addDownloadItem(item);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		} else {
			addDownloadItem(item);
		}
	}

	public boolean hasItem(String imgurl) {
		return image_cache.containsKey(imgurl);
	}

	/**
	 * Only the in-memory map and pending downloads are cleared. Files on disk remain, so a later
	 * download of the same URL finds its file and skips the network. Items already in the cache
	 * queue stay queued.
	 */
	public void cleanCache() {
		image_cache.clear();
		queue_download.clear();
	}

	public void downloadWithoutCache(ImageDownloadItem item) {
		addDownloadItem(item);
	}

	private synchronized void addDownloadItem(ImageDownloadItem item) {
		if (!queue_download.contains(item)) {
			queue_download.add(item);
			notify();
		}
	}

	private synchronized void addCacheItem(ImageDownloadItem item) {
		if (!queue_from_cache.contains(item)) {
			queue_from_cache.add(item);
			notify();
		}
	}

	@Override
	public void run() {
			// The monitor is held only to check for work and wait, so the add methods never wait for a
			// download.
				try {
					for (;;) {
						if (queue_from_cache.size() > 0) {
							ImageDownloadItem item = queue_from_cache.remove(0);
							if (item != null) {
								String imagePath = image_cache.get(item.imageUrl);
								// If the URL was removed from the map after the item was queued,
								// the item is dropped without a callback.
								if (imagePath != null && item.callback != null) {
									item.imagePath = imagePath;
									Message msg = handler_cache.obtainMessage();
									msg.obj = item;								
									handler_cache.sendMessage(msg);
								}
								continue;
							}
						}
						// Downloads stop as soon as a cache item arrives, so cache hits do not
						// wait behind a queue of downloads.
						while (queue_download.size() > 0 && queue_from_cache.size() <= 0) {// 只要是有下载序列就执行
							ImageDownloadItem item = queue_download.remove(0);
							if (item != null) {
								String imagePath = downloadImage(item.imageUrl);
								if (imagePath != null) // 下载失败不记入，下次再下载
									image_cache.put(item.imageUrl, imagePath);
								// The callback fires even when the download failed, in which case
								// imagePath is null.
								if (item.callback != null) {
									item.imagePath = imagePath;
									Message msg = handler_first_time.obtainMessage();
									msg.obj = item;
									handler_first_time.sendMessage(msg);
								}
							} else {
								break;
							}
						}
						// Wait only when there is no work left; an item added after this check notifies.
						synchronized (this) {
							if (queue_from_cache.size() == 0 && queue_download.size() == 0) {
								try {
									wait();//若是cache没有继续执行等待download出现
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	}

	private String downloadImage(String imgurl) {
		try {
			File dir = new File("/data/data/cn.zenlafen.tryapp/imgs");
			if (!dir.exists())
				dir.mkdirs();	
			String  houZhui="";
			// The suffix starts at the last dot of the whole URL, query included. Anything over 6
			// characters, such as ".jpg?x=12", or with a slash, such as ".cn/a", falls back to ".png".
			int houZhuiNum = imgurl.lastIndexOf(".");
			if(houZhuiNum != -1){
				houZhui = imgurl.substring(houZhuiNum);
			}
			if(houZhui.length()>6 || houZhui.contains("/")) houZhui=".png";					    
			// The file name is the MD5 of the URL in hex plus the suffix, so the same URL always
			// maps to the same file.
			File file = new File(dir, toMd5(imgurl.getBytes())+houZhui);
			
			// An existing file is complete, as a download is written under another name and renamed
			// only once it has all arrived; it is returned without any network request.
			if (!file.exists()) {
				URL url = new URL(imgurl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Connecting and reading each time out after 3.5 seconds; a timeout ends in the
				// catch below and returns null.
				conn.setConnectTimeout(3500);
				conn.setReadTimeout(3500);
				conn.setRequestMethod("GET");
				// Any status other than 200, redirects included, counts as a failure.
				if (conn.getResponseCode() != 200) {
					throw new Exception("文件下载失败！");
				}
				// 响应成功后再创建文件，避免留下空文件被当作缓存
				File part = new File(dir, file.getName() + ".part");
				FileOutputStream sw = new FileOutputStream(part);
				InputStream inputSteam = conn.getInputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				try {
					while ((len = inputSteam.read(buffer)) != -1) {
						sw.write(buffer, 0, len);
					}
				} finally {
					sw.close();
					inputSteam.close();
				}
				part.renameTo(file);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure returns null, which is not stored in the URL map.
		return null;
	}

	private static String toMd5(byte[] bytes) {
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(bytes);
			return toHexString(algorithm.digest(), "");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	private static String toHexString(byte[] bytes, String separator) {
		StringBuilder hexString = new StringBuilder();
		for (byte b : bytes) {
			// Each byte is written without a leading zero, so 0x0a becomes "a" and the names are
			// not of fixed length.
			hexString.append(Integer.toHexString(0xFF & b)).append(separator);
		}
		return hexString.toString();
	}

}
