/*
 * Caches network images as files under a fixed directory on external storage and decodes them at
 * reduced size. Each image URL maps to one file through get, which names it with the URL-encoded
 * URL inside the directory from getCacheDir. download fills that file, remove and deleteImage
 * delete it, and decodeAffortableBitmap reads it back scaled to a pixel budget.
 * deleteUnusedImageFiles deletes cached files whose names match no image URL still held in the
 * weibo and friend rows; it runs at most once per ten days, with the time of the last sweep kept
 * in preferences.
 */
package com.orange.weihu.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.FloatMath;

import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageUtil {
	private static final String TAG = "ImageUtil";

	/**
	 * 下载图片
	 * 
	 * @param url
	 *            下载的图片的URL
	 * @return 是否下载成功
	 */
	public static boolean download(String url) {
		// result stays false unless the file is already cached, a copy finishes, or free space is
		// under the threshold below.
		boolean result = false;
		File f = get(url);

		if (f != null) {
			// A zero-length file counts as missing, so it is downloaded again and overwritten.
			if (f.exists() && f.length() > 0) {
				// 如果已经存在且大小不为0
				result = true;
			} else {
				// 下载文件

				URLConnection uCon = null;
				try {
					uCon = new URL(url).openConnection();
					// Connect within 20 s and allow 120 s between reads; either timeout surfaces
					// as an IOException caught below, leaving result false.
					uCon.setConnectTimeout(20 * 1000);
					uCon.setReadTimeout(120 * 1000);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (uCon != null) {
					InputStream is = null;
					OutputStream os = null;

					try {
						is = uCon.getInputStream();

						// 1024*1024*5 = 5,242,880 bytes; below that the method reports success yet
						// writes nothing, so a later get still returns a file that does not exist.
						if (getAvailableSpace() < 1024 * 1024 * 5) {
							// 当可用空间小于5M时,不写入文件
							result = true;
						} else {
							os = new FileOutputStream(f);
							// 1K缓存
							byte[] buffer = new byte[1024];
							int len = 0;
							// read returns -1 at end of stream, which ends the loop; each chunk of
							// up to 1024 bytes is written as soon as it is read.
							while ((len = is.read(buffer)) > 0) {
								os.write(buffer, 0, len);
							}
							result = true;
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (is != null) {
							// 关闭文件流
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// os is non-null only once the file was opened for writing, so only such a
						// file is closed and, on failure, deleted.
						if (os != null) {
							try {
								os.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// A download cut off midway leaves no partial file to be taken as cached.
							if (!result) {
								f.delete();
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 得到指定URL的File,注：不管有没有都会返回一个File
	 * 
	 * @param url
	 *            图片的URL地址
	 * @return 此图片的File
	 */
	public static File get(String url) {
		// Null for an empty URL or when the cache directory can neither be found nor created;
		// otherwise a File whose existence the caller must still check.
		File f = null;
		if (!TextUtils.isEmpty(url)) {
			String dir = getCacheDir();
			File dirFile = new File(dir);
			if (dirFile.exists() || dirFile.mkdirs()) {
				f = new File(dir, getEncodeName(url));
			}
		}
		return f;
	}

	/**
	 * 对名字进行编码
	 * 
	 * @param url
	 *            要编码的名字
	 * @return 编码后的名字
	 */
	public static String getEncodeName(String url) {
		try {
			// The one-argument encode uses the platform default charset and escapes '/', ':' and
			// similar characters, so the whole URL becomes a single flat file name; if encoding
			// throws, the raw URL is returned unchanged.
			url = URLEncoder.encode(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * 得到图片缓存目录
	 * 
	 * @return 图片缓存目录
	 */
	public static String getCacheDir() {
		// Built from the external storage root on each call, e.g. a root of /sdcard gives
		// /sdcard/weihu/cache; nothing here checks that storage is mounted.
		return Environment.getExternalStorageDirectory()
				.toString()
				+ "/" + "weihu" + "/" + "cache";
	}

	/**
	 * Decodes the cached file subsampled so width times height, divided by inSampleSize squared,
	 * fits within availableMemroy counted in pixels; returns null if the file is absent or
	 * decoding fails.
	 */
	public static Bitmap decodeAffortableBitmap(File cacheFile,
			int availableMemroy, int reloadTimes) {
		Bitmap bitmap = null;
		FileInputStream is = null;
		if (cacheFile != null && cacheFile.exists()) {
			try {
				// try to find the right size of inSampleSize
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel
				// memory is allocated, so this pass normally returns null.
				opts.inJustDecodeBounds = true;

				// Decode into empty bitmap.
				is = new FileInputStream(cacheFile);
				Bitmap old = BitmapFactory.decodeStream(is, null, opts);
				if (old != null) {
					old.recycle();
				}

				// sourceSize / availableMemroy = n^2
				// n = sqrt(sourceSize / availableMemroy)
				int sourceSize = opts.outHeight * opts.outWidth;
				// Example: a 2000x1500 image is 3,000,000 pixels; with availableMemroy 750,000 the
				// ratio is 4, n is 2 and inSampleSize becomes 2, halving each side.
				float n = FloatMath.sqrt((float) sourceSize / availableMemroy);

				// A fresh Options clears inJustDecodeBounds so the second pass returns real
				// pixels.
				opts = new BitmapFactory.Options();
				opts.inSampleSize = (int) FloatMath.ceil(n);

				// The bounds pass has used up the first stream; the second one is closed below.
				is.close();
				is = new FileInputStream(cacheFile);
				bitmap = BitmapFactory.decodeStream(is,
						null, opts);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				if (reloadTimes > 0) {
					// Each retry quarters the budget, which doubles n and so roughly doubles
					// inSampleSize; reloadTimes bounds the retries, and 0 means none.
					bitmap = decodeAffortableBitmap(cacheFile,
							availableMemroy / 4, reloadTimes - 1);
				}
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bitmap;
	}

	/**
	 * @param url
	 *            图片的URL地址
	 * @return 是否删除成功
	 */
	public static boolean remove(String url) {
		boolean result = false;
		File f = get(url);
		if (f != null) {
			result = f.delete();
		}
		return result;
	}

	/**
	 * 得到存储卡的可用容量
	 * 
	 * @return 存储卡的可用容量, 单位字节,byte
	 */
	public static long getAvailableSpace() {
		long result = 0;
		// 如果存储卡存在
		if (android.os.Environment.MEDIA_MOUNTED
				.equals(android.os.Environment.getExternalStorageState())) {
			StatFs statfs = new android.os.StatFs(
					android.os.Environment.getExternalStorageDirectory()
							.getPath());
			long blockSize = statfs.getBlockSize();
			// Four blocks are held back and a negative remainder clamps to 0; e.g. 1004 free
			// blocks of 4096 bytes give 1000 * 4096 = 4,096,000 bytes. The result is 0 when
			// storage is not mounted.
			long availableBlocks = statfs.getAvailableBlocks() - 4;
			if (availableBlocks <= 0) {
				availableBlocks = 0;
			}
			result = (long) (availableBlocks * 1D * blockSize * 1D);
		}
		return result;
	}

	/**
	 * 判断图片是否为gif图
	 * 
	 * @param imagePath
	 *            图片的URL
	 * @return true图片为gif图 反之则不是
	 */
	public static boolean isGifFile(String imagePath) {
		// The first two bytes are read from the URL itself, not from the cache, so each call opens
		// a new stream.
		boolean isGif = false;
		if (imagePath != null) {
			InputStream is = null;
			byte[] src = new byte[2];
			try {
				is = new URL(imagePath).openStream();
				// On failure, or on a read shorter than two bytes, the unread bytes stay zero and
				// the check below fails.
				is.read(src);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError er) {
				er.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (src != null && src.length > 0) {
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < src.length; i++) {
					// Masking with 0xFF turns a signed byte into 0 to 255, and the zero padding
					// keeps each byte at exactly two lowercase hex digits, so the comparison is
					// position-exact.
					int v = src[i] & 0xFF;
					String hv = Integer.toHexString(v);
					if (hv.length() < 2) {
						builder.append(0);
					}
					builder.append(hv);
				}
				if ("4749".equals(builder.toString())) {
					isGif = true;
				}
			}
		}
		return isGif;
	}

	/**
	 * 删除缓存中的图片
	 * 
	 * @param imageUrl
	 *            缓存图片的url
	 */
	public static void deleteImage(String imageUrl) {
		if (imageUrl != null) {
			// Unlike remove, this skips the empty-URL check and never creates the directory;
			// delete just returns false when nothing is there.
			File f = new File(getCacheDir(), getEncodeName(imageUrl));
			if (f != null) {
				f.delete();
			}
		}
	}

	/**
	 * 删除无用的缓存图片
	 */
	public static void deleteUnusedImageFiles(Context context) {
		// The sweep runs only when a previous time is stored and more than 24*60*60*1000*10 =
		// 864,000,000 ms (ten days) have passed; that run stamps the new time before sweeping.
		long lastDeleteTime = PreferenceManagerUtil.getLastDeleteTime(context);
		long now = System.currentTimeMillis();
		long sub = now - lastDeleteTime;
		if (lastDeleteTime > 0 && sub > 24 * 60 * 60 * 1000 * 10) {
			PreferenceManagerUtil.setLastDeleteTime(context, now);
		} else {
			// A first call, or a clock that moved backwards, only records now and returns, so the
			// earliest sweep comes ten days after that stamp.
			if (lastDeleteTime == 0 || sub < 0) {
				PreferenceManagerUtil.setLastDeleteTime(context, now);
			}
			return;
		}
		if (!android.os.Environment.MEDIA_MOUNTED
				.equals(android.os.Environment.getExternalStorageState())) {
			return;
		}
		Logger.d(TAG, "begin deleteUnusedImageFiles");
		// Keys are only a running counter; the values act as the set of encoded names to keep, and
		// containsValue scans them linearly for every listed file.
		HashMap<Integer, String> imageMap = new HashMap<Integer, String>();
		int i = 0;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(WHProvider.URI_WEIBO, null,
					null, null, null);
			// Each weibo row contributes its original, thumbnail, retweeted original, retweeted
			// thumbnail and profile image URLs when non-null, encoded the same way get names
			// files.
			if ((c != null) && (c.moveToFirst())) {
				do {
					int weiboLargePicIndex = c
							.getColumnIndex("original_pic");
					int weiboThumbPicIndex = c
							.getColumnIndex("thumbnail_pic");
					int rLargePicIndex = c
							.getColumnIndex("r_original_pic");
					int rThumbPicIndex = c
							.getColumnIndex("r_thumbnail_pic");
					int profileImageIndex = c
							.getColumnIndex("profile_image_url");
					String largePic = c.getString(weiboLargePicIndex);
					String thumbPic = c.getString(weiboThumbPicIndex);
					String rLargePic = c.getString(rLargePicIndex);
					String rThumbPic = c.getString(rThumbPicIndex);
					String profileImageUrl = c.getString(profileImageIndex);
					if (largePic != null) {
						imageMap.put(i++, getEncodeName(largePic));
					}
					if (thumbPic != null) {
						imageMap.put(i++, getEncodeName(thumbPic));
					}
					if (rLargePic != null) {
						imageMap.put(i++, getEncodeName(rLargePic));
					}
					if (rThumbPic != null) {
						imageMap.put(i++, getEncodeName(rThumbPic));
					}
					if (profileImageUrl != null) {
						imageMap.put(i++, getEncodeName(profileImageUrl));
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		c = null;
		try {
			c = context.getContentResolver().query(WHProvider.URI_FRIEND, null,
					null, null, null);
			// Friend rows contribute only the original, retweeted original and profile image URLs.
			if ((c != null) && (c.moveToFirst())) {
				do {
					int friendLargePicIndex = c
							.getColumnIndex("original_pic");
					int rLargePicIndex = c
							.getColumnIndex("r_original_pic");
					int profileImageIndex = c
							.getColumnIndex("profile_image_url");
					String largePic = c.getString(friendLargePicIndex);
					String rLargePic = c.getString(rLargePicIndex);
					String profileImageUrl = c.getString(profileImageIndex);
					if (largePic != null) {
						imageMap.put(i++, getEncodeName(largePic));
					}
					if (rLargePic != null) {
						imageMap.put(i++, getEncodeName(rLargePic));
					}
					if (profileImageUrl != null) {
						imageMap.put(i++, getEncodeName(profileImageUrl));
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The second entry of the stored user info is kept as well.
		String[] userInfo = PreferenceManagerUtil.getUserInfo(context);
		imageMap.put(i++, getEncodeName(userInfo[1]));

		String imagePath = getCacheDir() + File.separator;
		File file = new File(imagePath);
		String[] sdCardFileList = file.list();
		ArrayList<String> deleteList = new ArrayList<String>();
		// 缓存目录不存在时list()返回null
		if (sdCardFileList != null) {
			for (String fileName : sdCardFileList) {
				// Any file in the cache directory whose name matches none of the collected names
				// is marked for deletion, whether or not download wrote it.
				if (!imageMap.containsValue(fileName)) {
					deleteList.add(fileName);
				}
			}
		}

		// Each path is rebuilt from the cache directory plus the listed name; a failed delete is
		// ignored.
		for (String fileName : deleteList) {
			Logger.d(TAG, "fileName:" + fileName);
			File f = new File(imagePath + fileName);
			f.delete();
		}

	}
}
