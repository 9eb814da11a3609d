/*
 * Loads bitmaps for image views through three layers: an in-memory LruCache, files recorded by
 * CacheHandler on external storage, and an HTTP fetch. Cache keys carry a prefix for each source
 * and shape, so the resource, downloaded, rounded-corner and round copies of one picture sit side
 * by side. A downloaded bitmap is shown first, then saved to disk as PNG by tasks queued in
 * asyncTasks that run one at a time. The single instance is made lazily, and its constructor
 * builds the shared static cache.
 */
package telvino.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import telvino.net.Cache;
import telvino.net.CacheHandler;
import telvino.net.HttpHandler;
import telvino.tool.FileHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageResource {
	public static final int NORMAL = 0;
	public static final int ROUND_CORNER = 1;
	public static final int ROUND = 2;
	
	/**
	 * The int cast applies before the division, so maxSize is the heap limit in kilobytes: a 256
	 * MB heap gives 262144, and cacheSize becomes 32768 KB.
	 */
	private static int maxSize = (int) Runtime.getRuntime().maxMemory() / 1024;
	private static int cacheSize = maxSize / 8;
	static LruCache<String, Bitmap> lruCache;
	
	public static final String _ID = "_ID-", _HTTP = "_HTTP-";
	public static final String	_ROUND_CORNER = "_RC-",
								_ROUND = "_R-";
	
	private static ImageResource instance;
	/**
	 * Queue of pending disk saves; only the task at index 0 runs, and each one removes itself and
	 * starts the next when it finishes.
	 */
	List<AsyncTask<Object, Object, Object>> asyncTasks;
	private ImageResource() {
		lruCache = new LruCache<String, Bitmap>(cacheSize) {
			// cacheSize is in kilobytes, so each bitmap counts by its size in kilobytes
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount() / 1024;
			}
		};
		asyncTasks = new ArrayList<AsyncTask<Object,Object,Object>>();
	}
	
	public static ImageResource instance() {
		if (null == instance) {
			instance = new ImageResource();
		}
		return instance;
	}
	
	/**
	 * 从资源文件中获取图片（带内存缓存）
	 * @param resources
	 * @param id
	 * @return
	 */
	public Bitmap getBitmap(Resources resources, int id) {
		// Resource bitmaps are cached under "_ID-" plus the id and are decoded only on a miss.
		Bitmap bitmap = lruCache.get(_ID + id);
		if (null == bitmap) {
			bitmap = BitmapFactory.decodeResource(resources, id);
			lruCache.put(_ID + id, bitmap);
		}
		return bitmap;
	}
	
	/**
	 * 根据图地址从内存缓存中读取图片
	 * @param picture
	 * @return
	 */
	public Bitmap getBitmap(String picture) {
		return lruCache.get(_HTTP + picture);
	}
	
	/**
	 * 放入缓存
	 * @param picture
	 * @param bitmap
	 */
	public void putBitmap(String picture, Bitmap bitmap) {
		lruCache.put(_HTTP + picture, bitmap);
	}
	
	/**
	 * 通过图片地址获取图片 (不根据类型处理)
	 * @param iv
	 * @param picture
	 * @return
	 */
	public Bitmap getBitmap(ImageView iv, String picture) {
		return getBitmap(iv, picture, 0, 0, 0);
	}
	
	/**
	 * 通过图片地址获取图片 (按指定宽高缩放)
	 * @param iv
	 * @param picture
	 * @param width
	 * @param height
	 * @return
	 */
	public Bitmap getBitmap(ImageView iv, String picture, int width, int height) {
		return getBitmap(iv, picture, 0, width, height);
	}
	
	/**
	 * 通过图片地址获取图片 (按类型处理)
	 * @param iv
	 * @param picture
	 * @param type
	 */
	public Bitmap getBitmap(ImageView iv, String picture, int type) {
		return getBitmap(iv, picture, type, 0, 0);
	}
	
	/**
	 * 通过图片地址获取图片
	 * @param iv
	 * @param picture
	 * @param type
	 * @return
	 */
	public Bitmap getBitmap(final ImageView iv, final String picture, final int type, final int width, final int height) {
		// Returns the bitmap only when it came from memory or disk; on the network path it returns
		// null and the view is filled later in onPostExecute.
		Bitmap bitmap = lruCache.get(_HTTP + picture);
		if (null == bitmap) {
			CacheHandler ch = new CacheHandler(iv.getContext());
			// The disk record maps the picture address to a path relative to the storage folder,
			// which FileHandler resolves.
			Cache cache = ch.queryByPicture(picture);
			if (null != cache) {
				FileHandler fh = new FileHandler(iv.getContext());
				InputStream in = fh.getFileStream(cache.getLocal());
				if (null != in) {
					bitmap = BitmapFactory.decodeStream(in);
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// a cached file that does not decode is dropped and fetched again
				if (null != bitmap) {
					// Scaling needs both width and height, and it recycles the decoded original.
					if (0 != width && 0 != height) {
						bitmap = getBitmap(bitmap, width, height, true);
					}
					lruCache.put(_HTTP + picture, bitmap);
					setImageViewBitmap(iv, bitmap, picture, type);
				} else {
					ch.delete(cache);
					cache = null;
				}
			}
			// Closed before any network work, since the save task opens its own CacheHandler.
			ch.close();
			if (null == cache) {
				//本地没有，从服务器获取
				AsyncTask<Object, Object, Object> at = new AsyncTask<Object, Object, Object>() {
					// Read when the task is built, so a picture that another request has already
					// loaded into memory skips the HTTP call.
					Bitmap bitmap = lruCache.get(_HTTP + picture);
					
					@Override
					protected Object doInBackground(Object... params) {
						HttpHandler hh = new HttpHandler();
						if (null == bitmap) {
							// A null result leaves the view unchanged, and nothing is saved.
							bitmap = hh.postForBitmap(picture, null);
						}
						if (null != bitmap) {
							if (0 != width && 0 != height) {
								bitmap = getBitmap(bitmap, width, height, true);
							}
							lruCache.put(_HTTP + picture, bitmap);
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Object result) {
						if (null != bitmap) {
							setImageViewBitmap(iv, bitmap, picture, type);
							//缓存本地
							AsyncTask<Object, Object, Object> at = new AsyncTask<Object, Object, Object>() {
								@Override
								protected Object doInBackground(Object... params) {
									CacheHandler ch = new CacheHandler(iv.getContext());
									String file;
									// Checked again so that a picture saved by an earlier queued
									// task is not stored twice.
									Cache cache = ch.queryByPicture(picture);
									if (null == cache) {
										// The picture is flagged in the Session before saving; if
										// the flag is gone afterwards the bitmap is recycled,
										// otherwise the flag is cleared.
										Session.getSession().put(picture, 1);
										FileHandler fh = new FileHandler(iv.getContext());
										try {
											ByteArrayOutputStream baos = new ByteArrayOutputStream();
											// Saved as PNG at quality 100 under the "cache"
											// sub-folder; a failed store adds no database record,
											// and exceptions are swallowed.
											bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
											InputStream is = new ByteArrayInputStream(baos.toByteArray());
											file = fh.store("cache", is);
											if (null != file) {
												Cache cache1 = new Cache();
												cache1.setPicture(picture);
												cache1.setLocal(file);
												ch.insert(cache1);
											}
										} catch (Exception e) {
										}
										if (null != Session.getSession().get(picture)) {
											Session.getSession().remove(picture);
										} else {
											bitmap.recycle();
										}
									}
									ch.close();
									return null;
								}
								
								@Override
								protected void onPostExecute(Object result) {
									// Drops this finished task, which sits at index 0, and starts
									// the next queued save.
									asyncTasks.remove(0);
									if (asyncTasks.size() > 0) {
										asyncTasks.get(0).execute();
									}
									super.onPostExecute(result);
								}
								
							};
							asyncTasks.add(at);
							// Starts the queue only when it was empty, because a running queue
							// picks up the new task itself.
							if (1 == asyncTasks.size()) {
								asyncTasks.get(0).execute();
							}
						}
						super.onPostExecute(result);
					}
				};
				at.execute();
				
			}
		} else {
			setImageViewBitmap(iv, bitmap, picture, type);
		}
		return bitmap;
	}
	
	/**
	 * True once every queued disk save has finished.
	 */
	public boolean isFinished() {
		if (0 == asyncTasks.size()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 圆角处理
	 * @param bitmap
	 * @return
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float ratio) {
		// Draws a rounded rectangle as a mask and paints the source through it with SRC_IN,
		// leaving the corners transparent. The radii are width / ratio and height / ratio: ratio 8
		// on an 80 x 40 image gives 10 x 5, and ratio 2 reaches half of each side, which turns a
		// square into a circle.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, bitmap.getWidth() / ratio, bitmap.getHeight() / ratio, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
	
	final void setImageViewBitmap(ImageView iv, Bitmap bitmap, String picture, int type) {
		// Shaped copies are cached under their own prefix plus the picture, so each is built once
		// per address; a type other than the three constants leaves the view unchanged.
		switch (type) {
		case NORMAL:
			//不作处理
			iv.setImageBitmap(bitmap);
			break;
		case ROUND_CORNER:
			//圆角处理
			if (null == lruCache.get(_ROUND_CORNER + picture)) {
				Bitmap bit = getRoundedCornerBitmap(bitmap, 8F);
				iv.setImageBitmap(bit);
				lruCache.put(_ROUND_CORNER + picture, bit);
			} else {
				iv.setImageBitmap(lruCache.get(_ROUND_CORNER + picture));
			}
			break;
		case ROUND:
			//圆化处理
			if (null == lruCache.get(_ROUND + picture)) {
				Bitmap bit = getRoundedCornerBitmap(bitmap, 2F);
				iv.setImageBitmap(bit);
				lruCache.put(_ROUND + picture, bit);
			} else {
				iv.setImageBitmap(lruCache.get(_ROUND + picture));
			}
			break;
		}
	}
	
	/**
	 * 图片缩放
	 * @param temp
	 * @param width
	 * @param height
	 * @param release
	 * @return
	 */
	public static Bitmap getBitmap(Bitmap temp, int width, int height, boolean release) {
		// Stretches to exactly width x height without keeping the aspect ratio: 200 x 100 to 100 x
		// 100 scales by 0.5 and 1. When release is true the source is recycled and must not be
		// used again.
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Matrix matrix = new Matrix();
		matrix.setScale(width * 1.0f / temp.getWidth(), height * 1.0f / temp.getHeight());
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawBitmap(temp, matrix, paint);
		if (release) {
			temp.recycle();
		}
		return output;
	}
	
	/**
	 * Changes the shared storage segment, so later disk reads and saves in every class that uses
	 * FileHandler go to the new folder.
	 */
	public void setProjectName(String path) {
		FileHandler.setPath(path);
	}
}
