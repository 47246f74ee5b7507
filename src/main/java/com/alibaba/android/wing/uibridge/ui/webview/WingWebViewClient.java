/*
 * Lets a hybrid container's web view act on navigation, page lifecycle events and resource loads.
 * The page callbacks send tracking and timing, apply a background colour from the component
 * params, set up height refresh and hide the loading view. shouldInterceptRequest serves each
 * request from one of several places: the in-memory wing cache, one of two static disk LRU caches
 * opened once per process, a local file, or the device album. Otherwise it wraps a download in an
 * AsyncByteArrayInputStream whose handler fetches the bytes and, where allowed, writes them back
 * to disk. Album images are decoded, cropped or scaled, JPEG-encoded and stored under a two-hash
 * key, and a one-permit semaphore throttles the decoding.
 */
package com.alibaba.android.wing.uibridge.ui.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.TextUtils;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.cache.model.CacheItem;
import com.alibaba.android.wing.core.WingContainer;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayoutAreaModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayoutAreaModel.AreaType;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel.ComponentType;
import com.alibaba.android.wing.jsbridge.nativeapi.AlbumHandler;
import com.alibaba.android.wing.product.Router;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.product.model.RemoteProductURL;
import com.alibaba.android.wing.util.EnvMode;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.UriUtils;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.apibridge.RemoteImgHelper;
import com.alibaba.android.wing.util.disklrucache.DiskLruCache;
import com.alibaba.android.wing.util.disklrucache.DiskLruCache.Editor;
import com.alibaba.android.wing.util.disklrucache.DiskLruCache.Snapshot;
import com.alibaba.android.wing.util.http.HttpClient;
import com.alibaba.android.wing.util.http.NetworkTool;
import com.alibaba.android.wing.util.io.AsyncByteArrayInputStream;
import com.alibaba.android.wing.util.io.AsyncByteArrayInputStream.AsyncHandler;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.android.wing.util.log.MonitorUtil;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.android.wing.util.usertrack.UserTrack;
import com.alibaba.android.wing.util.usertrack.UserTrack.Source;
import com.alibaba.fastjson.JSON;
import com.uc.webview.export.WebResourceResponse;
import com.uc.webview.export.WebView;
import com.uc.webview.export.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class WingWebViewClient extends WebViewClient {
	private static final String TAG = "WingWebViewClient";
	/**
	 * Pixel bound for album thumbnails. An image at most 200 pixels on each side and at most 30 KB
	 * is decoded as is; otherwise a shorter side above 200 is scaled down to 200. For example,
	 * 800x600 becomes 266x200.
	 */
	public static final int maxSize = 200;
	/**
	 * In TEST mode, hosts matching this pattern, or the one fixed test host, are rewritten to a
	 * fixed address that keeps the original path and query.
	 */
	private static final Pattern testHostPattern = Pattern
			.compile("test\\.[^.]+\\.c\\.imgcdn\\.example");
	/**
	 * One permit, so album decoding runs one request at a time when the permit is obtained. A
	 * waiter gives up after one second and decodes anyway.
	 */
	private static final Semaphore concurrentControl = new Semaphore(1);
	
	/**
	 * Disk cache for processed album images. It stays null if the static block fails to open it,
	 * so every user checks for null and isClosed first.
	 */
	public static DiskLruCache STORAGE_PROTOCOL_DISK_LRU_CACHE = null;
	/**
	 * Disk cache for downloaded remote resources. It has the same null and closed checks as the
	 * album cache.
	 */
	public static DiskLruCache REMOTE_RESOURCE_DISK_LRU_CACHE = null;
	
	private BaseWebView appView;
	private WingContextImpl context;

	/**
	 * Shared, always-empty stream returned for every favicon request, so those requests resolve at
	 * once with no content.
	 */
	private static final ByteArrayInputStream inputStream = new ByteArrayInputStream(
			new byte[0]);

	private static final String wingAndroidJsFilePath;

	static {
		wingAndroidJsFilePath = "file://" + Setting.getJSBridgeLocation();
		
		try {
			// Both caches live under the app cache directory. Each entry holds one value, index 0,
			// which is why reads and writes always use stream 0.
			File cacheDir = WingContainer.applicationContext.getCacheDir();
			File httpCacheDir = new File(cacheDir, "http_cache");
			File remoteCacheDir = new File(cacheDir, "remote_cache");
			// The limits are 16 MiB for album images and 64 MiB for remote resources, with the app
			// version passed as the cache version argument.
			STORAGE_PROTOCOL_DISK_LRU_CACHE = DiskLruCache.open(httpCacheDir, Setting.getApkVersion(), 1, 1024 * 1024 * 16);
			REMOTE_RESOURCE_DISK_LRU_CACHE = DiskLruCache.open(remoteCacheDir, Setting.getApkVersion(), 1, 1024 * 1024 * 64);
		} catch (Throwable e) {
			// Catching Throwable keeps the class loadable; the caches just stay null and every
			// caching step is skipped.
			WingLOG.e(TAG, "Create STORAGE_PROTOCOL_DISK_LRU_CACHE fail!", e);
		}
	}

	public WingWebViewClient(WingContextImpl context, BaseWebView appView) {
		this.context = context;
		this.appView = appView;
	}

	/**
	 * An empty URL is left to the web view. Otherwise UrlDisposeLogic may consume the navigation,
	 * and returning true stops the web view from loading it.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}

		if (UrlDisposeLogic.actionToUrl(url, context, (WingWebView) appView)) {
			return true;
		}

		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if(WingConstants.isDebug) WingLOG.d(TAG, "PT: onPageStarted [" + url + "]");
		
		UserTrack userTrack = BeanFactory.getBean("userTrack");
		if(null != userTrack) {
			// Tracks appView's last URL rather than the url argument of this callback.
			userTrack.doTrack(Source.ON_PAGE_STARTED, appView.getLastUrl());
		}

		if (WingConstants.isDebug) {
			WingLOG.e(TAG,
					"PERFORMANCE:["
							+ SystemClock.uptimeMillis()
							+ "]onPageStarted["
							+ ((WingWebView) view).getHybridViewModel()
									.getUrl() + "]!!!!!!!!!!!!!!!!");
		}
	}

	@TargetApi(11)
	@Override
	public void onPageFinished(final WebView view, String url) {
		// Blank pages skip everything below, including hiding the loading view.
		if ("about:blank".equals(url)) {
			return;
		}

		if(WingConstants.isDebug) WingLOG.d(TAG, "PT: onPageFinished [" + url + "]");
		
		if(WingConstants.allowMonitor) {
			String logUrl = ((WingWebView) view).getHybridViewModel().getUrl();
			if (logUrl == null) {
				// Falls back to the view's last URL when the hybrid model has none.
				logUrl = ((WingWebView) view).getLastUrl();
			}
			MonitorUtil.log("END FINISH URL", logUrl);
		}
		
		super.onPageFinished(view, url);

		if (view instanceof WingWebView) {
			WingWebView wingWebView = ((WingWebView) view);
			// The script logs a "__UT_LOG__:" line carrying domLoading, followed by the first
			// available of domInteractive, domContentLoadedEventEnd or the current time.
			StringBuilder utJs = new StringBuilder(
					"(function() { console.log('__UT_LOG__:'+performance.timing.domLoading+':'+(performance.timing.domInteractive||performance.timing.domContentLoadedEventEnd||(new Date().getTime())))");
			// On API 17 and above in debug builds, the full performance.timing object is also
			// logged as JSON.
			if(WingConstants.isDebug && Build.VERSION.SDK_INT>=17) {
				utJs.append(";console.log('[" + url + "] WebView Render Performance is: '+JSON.stringify(performance.timing))");
			}
			utJs.append("})();");
			wingWebView.getJsBridge()
					.runJavaScript(utJs);
		}

		// Marks the page as loaded; onReceivedError sets the flag back to false.
		appView.isUrlLoaded = true;

		AreaType areaType = ((WingWebView) appView).getHybridViewModel()
				.getAreaType();
		String layerId = ((WingWebView) appView).getHybridViewModel()
				.getLayerId();
		ComponentType type = ((WingWebView) appView).getHybridViewModel()
				.getType();

		Map<?, ?> param = ((WingWebView) appView).getHybridViewModel()
				.getParam();

		// 通过Param中的backgroundColor设置页面背景色
		if (null != param && param.containsKey("backgroundColor")) {
			String backgroundColorStr = param.get("backgroundColor")
					.toString();
			
			// JSON.toJSONString turns the value into a quoted, escaped JS string literal. For
			// example, #fff produces document.documentElement.style.background="#fff".
			StringBuilder js = new StringBuilder("document.documentElement.style.background="
					+ JSON.toJSONString(backgroundColorStr));
			
			((WingWebView) appView).getJsBridge().runJavaScript(js);
		}

		// Scroll components never get the height-refresh function. Other components get it only
		// when the area is not header, main or footer, for example a center area or no area at
		// all.
		if (WingHybridViewComponentModel.ComponentType.scroll != type) {
			boolean flag = false;
			if (WingHybridLayoutAreaModel.AreaType.header.equals(areaType)
					|| WingHybridLayoutAreaModel.AreaType.main
							.equals(areaType)
					|| WingHybridLayoutAreaModel.AreaType.footer
							.equals(areaType)) {
				flag = true;
			}
			if (!flag) {
				((WingWebView) appView).defineReflushHeightFunction();
			}
		}

		// 非产品页面, 或layerId=default且area为main或center的组件加载完成时, 隐藏loading
		if ((!appView.isProduct() && !appView.getLastUrl().equals("about:blank"))
				|| (context.isLoading()
						&& "default".equals(layerId)
						&& (WingHybridLayoutAreaModel.AreaType.main.equals(areaType) || WingHybridLayoutAreaModel.AreaType.center
								.equals(areaType)))) {
			// Posted to the view's queue so the loading view is hidden after this callback
			// returns. The context and view are checked again when the runnable runs.
			view.post(new Runnable() {

				@Override
				public void run() {
					WingContextImpl wingContextImpl = appView.getWingContext();
					if (wingContextImpl == null) {
						return;
					}

					if (view == null) {
						return;
					}
					
					if(WingConstants.isDebug) WingLOG.d(TAG, "PT: onPageFinished invoke Hide loading [" + appView.getUrl() + "]");
					wingContextImpl.hideLoadingView();
				}
			});
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);

		appView.isUrlLoaded = false;

		WingLOG.e(TAG, "onReceivedError:" + errorCode + "(" + failingUrl + ")");

		Message msg = Message.obtain();
		// what is always 404 whatever the real error. The actual code and description travel as
		// strings in the bundle for the context's handler.
		msg.what = 404;

		Bundle data = new Bundle();
		data.putString("errorCode", Integer.toString(errorCode));
		data.putString("description", description);

		msg.setData(data);

		appView.context.sendMessage(msg);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, final String orgUrl) {
		WebResourceResponse response = null;
		
		if (TextUtils.isEmpty(orgUrl)) {
			return super.shouldInterceptRequest(view, orgUrl);
		}
		
		String url = orgUrl;

		if (url.startsWith("wz://")) {
			if ("wz://wing.android.js".equals(orgUrl)) {
				CacheItem cacheItem = BeanFactory.wingCache.get(wingAndroidJsFilePath);
				if (null != cacheItem) {
					try {
						return new WebResourceResponse("text/javascript",
								"UTF-8", cacheItem.getCacheAsInputStream());
					} catch (IOException e) {
						WingLOG.e(TAG,
								"Can't get InputStream from " + cacheItem.toString(), e);
						return super.shouldInterceptRequest(view, orgUrl);
					}
				}
			}
		} else if (url.endsWith("favicon.ico")) {
			return new WebResourceResponse("image/x-icon", null, inputStream);
		} else if(url.contains("/acookie.") ||
				url.contains("mmstat.com/") ||
				url.contains("/dmtracking.") ||
				url.contains("/wholesale.")) {
			// skip dot cookie and statistics data
			return super.shouldInterceptRequest(view, url);
		} else if (url.startsWith("localfile://")) {
			try {
				// The file path is everything after the scheme, and the MIME type comes from the
				// extension. Any failure returns null.
				int[] partIndexes = UriUtils.urlStringToSimpleUriPartIndexes(url);
				String mime = getMime(url, partIndexes);
				
				return new WebResourceResponse(mime, null, new FileInputStream(new File(url.substring("localfile://".length()))));
			} catch (Throwable e) {
				WingLOG.e(TAG, "Get [" + orgUrl + "] fail!", e);
			}
			
			return null;
		} else if(url.startsWith("storage://album/")) {
			// storage://album/22a0ec67-a823-4624-71bc-54a4492ec386.jpg?opt=o&test=213123
			return handlerAlbum(url, "image/" + url.substring(url.indexOf('.', "storage://album/".length()) + 1, UriUtils.urlStringToSimpleUriPartIndexes(url)[3]));
		}
		
		int[] partIndexes = UriUtils.urlStringToSimpleUriPartIndexes(url);

		// partIndexes[0] > 0 means the URL has a host.
		if (WingConstants.envMode == EnvMode.TEST
				&& partIndexes[0] > 0) {
			String host = url.substring(partIndexes[0], partIndexes[1]);

			if (host.equals("test.img.sample.example")
					|| testHostPattern.matcher(host).matches()) {
				// Keeps the URL from the path start onward, so the path and query survive. The
				// indexes are recomputed because every offset has moved.
				url = "http://10.125.11.220" + url.substring(partIndexes[2]);
				partIndexes = UriUtils.urlStringToSimpleUriPartIndexes(url);
			}
		}

		// getMime returns null for unknown extensions, so isImg and isResource are then false.
		String mime = getMime(url, partIndexes);
		long startTime = SystemClock.uptimeMillis();
		
		try {
			boolean isImg = null != mime && mime.startsWith("image");
			CacheItem cacheItem = BeanFactory.wingCache.get(url);
	
			if (null != cacheItem) {
				try {
					if(WingConstants.allowMonitor) WingLOG.e(TAG, "Load CacheItem: "
							+ orgUrl);
					response = new WebResourceResponse(mime, "UTF-8",
							cacheItem.getCacheAsInputStream());
					
					return response;
				} catch (IOException e) {
					WingLOG.e(TAG,
							"Can't get InputStream from " + cacheItem.toString(), e);
				}
			} else if ((url.startsWith("http://") || url.startsWith("https://"))
					&& isImg) {
				int networkType = NetworkTool.networkDetector();
	
				// Off Wi-Fi, images go through RemoteImgHelper. On Wi-Fi, or when no helper bean
				// exists, they fall through to the normal rules.
				if (NetworkTool.TYPE_WIFI != networkType) {
					final String urlStr = url;
					
					RemoteImgHelper remoteImgHelper = BeanFactory.getBean("remoteImgHelper");
					
					if(null != remoteImgHelper) {
						// prepareData is not called here. The handler is handed to the stream, and
						// the response is returned without the bytes being fetched in this method.
						AsyncHandler asyncHandler = new AsyncHandler() {
							@Override
							public byte[] prepareData() {
								return processResource(urlStr);
							}
						};
						
						AsyncByteArrayInputStream asyncByteArrayInputStream = new AsyncByteArrayInputStream(asyncHandler);
						
						return new WebResourceResponse(mime, "UTF-8", asyncByteArrayInputStream);
					}
				}
			}
	
			ProductURL productURL = Router.parse(url);
	
			final String urlStr = url;
			// Combines two 32-bit hashes, of the URL and of the URL with a fixed suffix. Two URLs
			// share a key only if both hashes collide, and the same URL always maps to the same
			// entry.
			final String cacheKey = Integer.toHexString(urlStr.hashCode()) + "_" + Integer.toHexString(urlStr.concat("salt_string").hashCode());
			
			if (productURL instanceof RemoteProductURL) {
				// Only images, CSS and JavaScript from remote product URLs are served specially.
				// Other remote product URLs reach the default handling.
				boolean isResource = isImg
						|| (null != mime && (mime.endsWith("css") || mime
								.endsWith("javascript")));
				
				if (isResource) {
					String pathStr = url.substring(partIndexes[2] + 1,
							partIndexes[3]);
	
					cacheItem = BeanFactory.wingCache.get("wz://" + pathStr);
	
					if (null != cacheItem) {
						if(WingConstants.allowMonitor) WingLOG.e(TAG, "Load CacheItem: "
								+ orgUrl);
						response = new WebResourceResponse(mime, "UTF-8",
								cacheItem.getCacheAsInputStream());
						
						return response;
					}
					
					if(WingConstants.allowRemoteCache 
							&& null != REMOTE_RESOURCE_DISK_LRU_CACHE && !REMOTE_RESOURCE_DISK_LRU_CACHE.isClosed()) {
						try {
							// A disk hit is served straight from the snapshot stream.
							Snapshot snapshot = REMOTE_RESOURCE_DISK_LRU_CACHE.get(cacheKey);
							if(null != snapshot) {
								if(WingConstants.allowMonitor) WingLOG.e(TAG, "Load Remote CacheItem: " + orgUrl);
								return new WebResourceResponse(mime, "UTF-8", snapshot.getInputStream(0));
							}
						} catch (Throwable e) {
							WingLOG.e(TAG, "Load [" + orgUrl + "] from STORAGE_PROTOCOL_DISK_LRU_CACHE fail!", e);
						}
					}
				
					final boolean shouldCache = isResource;
					
					// Fetches over HTTP. A non-empty body is stored under cacheKey while remote
					// caching is enabled and the cache is open; the bytes are returned whether or
					// not the write succeeds.
					AsyncHandler asyncHandler = new AsyncHandler() {
						@Override
						public byte[] prepareData() {
							byte[] bytes = HttpClient.sendGetWithBytesResult(urlStr);
							
							if(null != bytes && bytes.length>0 && WingConstants.allowRemoteCache 
									&& shouldCache
									&& null != REMOTE_RESOURCE_DISK_LRU_CACHE && !REMOTE_RESOURCE_DISK_LRU_CACHE.isClosed()) {
								Editor edit = null;
								
								try {
									edit =  REMOTE_RESOURCE_DISK_LRU_CACHE
									.edit(cacheKey);
									
									// A null editor means nothing is written for this fetch.
									if(null != edit) {
										OutputStream os = edit.newOutputStream(0);
										
										os.write(bytes, 0, bytes.length);
										os.flush();
										edit.commit();
									}
								} catch (Throwable e) {
									WingLOG.e(TAG, "Write Remote CacheItem ["+ orgUrl +"] fail!", e);
									if(null != edit) {
										// Drops the partly written entry so a later get does not
										// return truncated data.
										edit.abortUnlessCommitted();
									}
								}
							}
							
							return bytes;
						}
					};
					
					AsyncByteArrayInputStream asyncByteArrayInputStream = new AsyncByteArrayInputStream(asyncHandler);
					return new WebResourceResponse(mime, "UTF-8", asyncByteArrayInputStream);
				}
			} else if(WingConstants.allowRemoteCache &&
					(url.contains("??") || url.contains("alicdn.com/") && (url.contains("?_v=") || url.contains("?fmd.stamp=")))) {// URL中用'??'合并多个文件, 或alicdn资源带有版本参数时
				if(null != REMOTE_RESOURCE_DISK_LRU_CACHE && !REMOTE_RESOURCE_DISK_LRU_CACHE.isClosed()) {
					try {
						Snapshot snapshot = REMOTE_RESOURCE_DISK_LRU_CACHE.get(cacheKey);
						if(null != snapshot) {
							if(WingConstants.allowMonitor) WingLOG.e(TAG, "Load Remote CacheItem: " + url);
							return new WebResourceResponse(mime, "UTF-8", snapshot.getInputStream(0));
						}
					} catch (IOException e) {
						WingLOG.e(TAG, "Load [" + orgUrl + "] from REMOTE_RESOURCE_DISK_LRU_CACHE fail!", e);
					}
				}
				
				// Same fetch-and-store handler as for remote product resources, but with no
				// resource-type condition.
				AsyncHandler asyncHandler = new AsyncHandler() {
					@Override
					public byte[] prepareData() {
						byte[] bytes = HttpClient.sendGetWithBytesResult(urlStr);
						
						if(null != bytes && bytes.length>0 && WingConstants.allowRemoteCache
								&& null != REMOTE_RESOURCE_DISK_LRU_CACHE && !REMOTE_RESOURCE_DISK_LRU_CACHE.isClosed()) {
							Editor edit = null;
							try {
								edit =  REMOTE_RESOURCE_DISK_LRU_CACHE
								.edit(cacheKey);
								
								if(null != edit) {
									OutputStream os = edit.newOutputStream(0);
									
									os.write(bytes, 0, bytes.length);
									os.flush();
									edit.commit();
								}
							} catch (Throwable e) {
								WingLOG.e(TAG, "Write Remote CacheItem ["+ orgUrl +"] fail!", e);
								if(null != edit) {
									edit.abortUnlessCommitted();
								}
							}
						}
						
						return bytes;
					}
				};
				AsyncByteArrayInputStream asyncByteArrayInputStream = new AsyncByteArrayInputStream(asyncHandler);
				return new WebResourceResponse(mime, "UTF-8", asyncByteArrayInputStream);
			}
			
			// Also reached after an IOException from a cached item, which is only logged.
			return super.shouldInterceptRequest(view, url);
		} catch(Throwable e) {
			// Any failure falls back to the default handling for the original URL rather than the
			// rewritten one.
			WingLOG.e(TAG, "shouldInterceptRequest run fail!", e);
			response = super.shouldInterceptRequest(view, orgUrl);
		} finally {
			// Runs on every exit, including the early returns, so the timing covers each
			// interception.
			long useTime = SystemClock.uptimeMillis() - startTime;
			if(WingConstants.isDebug) WingLOG.d(TAG, "PT: Use "+ useTime +"ms to Intercept [" + orgUrl + "]");
		}
		
		return response;
	}

	/**
	 * Maps the extension before the path end to a MIME type. For "/a/b.min.js?v=1" the text after
	 * the last dot is "js", giving text/javascript.
	 */
	private String getMime(String url, int[] partIndexes) {
		String mime = null;

		// partIndexes[2] > 0 means there is a path. Without one, mime stays null.
		if (partIndexes[2] > 0) {
			// lastIndexOf searches back from the path end. If the path has no dot it can reach
			// into the host, and the extension then matches nothing.
			int startIndex = url.lastIndexOf('.', partIndexes[3]) + 1;
			String extension = url.substring(startIndex, partIndexes[3]);

			if ("js".equals(extension)) {
				mime = "text/javascript";
			} else if ("css".equals(extension)) {
				mime = "text/css";
			} else if ("jpg".equals(extension) || "jpeg".equals(extension)) {
				mime = "image/jpeg";
			} else if ("png".equals(extension)) {
				mime = "image/png";
			} else if ("gif".equals(extension)) {
				mime = "image/gif";
			} else if ("ico".equals(extension)) {
				mime = "image/x-icon";
			} else if ("html".equals(extension) || "htm".equals(extension)) {
				mime = "text/html";
			}
		}

		return mime;
	}

	@SuppressLint("NewApi")
	private WebResourceResponse handlerAlbum(final String url, String mime) {
		AsyncHandler asyncHandler = new AsyncHandler() {

			@Override
			public byte[] prepareData() {
				return processStorageResource(url);
			}
		};

		AsyncByteArrayInputStream input = new AsyncByteArrayInputStream(
				asyncHandler);
		return new WebResourceResponse(mime, "UTF-8", input);
	}

	/**
	 * Returns null when no RemoteImgHelper bean exists or the download throws. The time spent is
	 * logged in debug builds either way.
	 */
	private byte[] processResource(String urlStr) {
		long startTime = SystemClock.uptimeMillis();
		byte[] bs = null;
		
		try {
			RemoteImgHelper remoteImgHelper = (RemoteImgHelper) BeanFactory
					.getBean("remoteImgHelper");
			if (null == remoteImgHelper) {
				return bs;
			}
	
			bs = remoteImgHelper.downloadImg(urlStr);
		} catch (Throwable e) {
			WingLOG.e(TAG, "processResource fail with url: "+ urlStr, e);
		} finally {
			long useTime = SystemClock.uptimeMillis() - startTime;
			if(WingConstants.isDebug) WingLOG.d(TAG, "PT: Use "+ useTime +"ms to get data of [" + urlStr + "]");
		}

		return bs;
	}

	@SuppressLint("InlinedApi")
	public byte[] processStorageResource(String url) {
		String cacheKey = Integer.toHexString(url.hashCode()) + "_" + Integer.toHexString(url.concat("salt_string").hashCode());
		
		if(null != STORAGE_PROTOCOL_DISK_LRU_CACHE && ! STORAGE_PROTOCOL_DISK_LRU_CACHE.isClosed()) {
			try {
				Snapshot snapshot = STORAGE_PROTOCOL_DISK_LRU_CACHE.get(cacheKey);
				
				if(null != snapshot) {
					return IOUtils.toByteArray(snapshot.getInputStream(0));
				}
			} catch(IOException e) {
				WingLOG.e(TAG,  "Load " + url + " from STORAGE_PROTOCOL_DISK_LRU_CACHE fail!", e);
			}
		}
		
		byte[] bytes = null;
		int[] partIndexes = UriUtils.urlStringToSimpleUriPartIndexes(url);

		String host = url.substring(partIndexes[0], partIndexes[1]);
		String path = url.substring(partIndexes[2], partIndexes[3]);

		ContentResolver resolver = WingContainer.applicationContext
				.getContentResolver();

		boolean acquired = false;
		try {
			// 超时后仍继续执行, 只有成功获取许可时才释放
			acquired = concurrentControl.tryAcquire(1, TimeUnit.SECONDS);
			if ("album".equals(host)) {
				// The id is the text between the path's leading slash and its first dot. It is
				// used as the media store _ID and parsed as a long for thumbnails.
				String id = path.substring(1, path.indexOf('.'));
				// As read here, partIndexes[4] is the '?' position, so +5 is the first character
				// of the value after "opt=". This assumes opt is the first query parameter; "o"
				// selects the full-size branch.
				char type = url.charAt(partIndexes[4] + 5);
				Cursor cursor = null;

				// Jelly Bean and above can also read width and height columns. Older versions read
				// the size from the file through AlbumHandler.readImageSize.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					cursor = MediaStore.Images.Media.query(resolver,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.ImageColumns.DATA,
									MediaStore.Images.ImageColumns.SIZE,
									MediaStore.Images.ImageColumns.WIDTH,
									MediaStore.Images.ImageColumns.HEIGHT },
							MediaStore.Images.ImageColumns._ID + "=" + id,
							null);
				} else {
					cursor = MediaStore.Images.Media
							.query(resolver,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									new String[] {
											MediaStore.Images.ImageColumns.DATA,
											MediaStore.Images.ImageColumns.SIZE },
									MediaStore.Images.ImageColumns._ID + "="
											+ id, null);
				}

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						String filePath = cursor.getString(0);
						int size = cursor.getInt(1);
						int w, h;
						int rotationDegree;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							w = cursor.getInt(2);
							h = cursor.getInt(3);
						} else {
							Rect r = AlbumHandler.readImageSize(filePath);
							w = r.width();
							h = r.height();
						}

						rotationDegree = AlbumHandler
								.readRotationDegree(filePath);

						// The full-size image is decoded against the screen width, rotated, and
						// encoded as JPEG at quality 100 before being cached.
						if ('o' == type) {
							int originalMaxSize = Setting.getScreenWidth();
							Bitmap bitmap = AlbumHandler.readZoomImage(filePath,
									originalMaxSize);
							bitmap = AlbumHandler.fixBitmap(bitmap, originalMaxSize,
									rotationDegree);

							if (bitmap != null) {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								bitmap.compress(CompressFormat.JPEG, 100, baos);
								bitmap.recycle();
								bytes = baos.toByteArray();
								
								doStorageCache(bytes, cacheKey);
							}
						} else {
							Bitmap thumbnail = null;

							BitmapFactory.Options op = new BitmapFactory.Options();

							// Small images are decoded straight from the file. Larger ones request
							// a MINI_KIND thumbnail, with the scaled size passed in the options.
							if (h <= maxSize && w <= maxSize && size <= 30 * 1024) {
								thumbnail = BitmapFactory.decodeStream(new FileInputStream(filePath));
							} else {
								if (w > h) {
									if (h > maxSize) {
										w = w * maxSize / h;
										h = maxSize;
									}
								} else if (w > maxSize) {
									h = h * maxSize / w;
									w = maxSize;
								}
								op.outWidth = w;
								op.outHeight = h;
								op.outMimeType = "image/jpeg";
								thumbnail = MediaStore.Images.Thumbnails
										.getThumbnail(resolver,
												Long.parseLong(id),
												Thumbnails.MINI_KIND,
												op);
							}

							if (thumbnail != null) {
								w = thumbnail.getWidth();
								h = thumbnail.getHeight();

								// Centre-crops to a square with side shorter-1. For example, a
								// 266x200 thumbnail gives space 33, so a 199x199 crop starts at
								// x=33.
								if (w > h) {
									int outMaxSize = h;
									int space = (w - outMaxSize) / 2;
									Bitmap tempBitmap = Bitmap
											.createBitmap(
													thumbnail,
													space,
													0,
													outMaxSize - 1,
													outMaxSize - 1);
									thumbnail.recycle();
									thumbnail = tempBitmap;
								} else if (w < h) {
									int outMaxSize = w;
									int space = (h - outMaxSize) / 2;
									Bitmap tempBitmap = Bitmap
											.createBitmap(
													thumbnail,
													0,
													space,
													outMaxSize - 1,
													outMaxSize - 1);
									thumbnail.recycle();
									thumbnail = tempBitmap;
								}

								// Rotation is passed Integer.MAX_VALUE as its size argument,
								// unlike the screen width used for full-size images.
								if (rotationDegree != 0) {
									Bitmap tempBitmap = AlbumHandler
											.fixBitmap(
													thumbnail,
													Integer.MAX_VALUE,
													rotationDegree);
									thumbnail.recycle();
									thumbnail = tempBitmap;
								}

								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								thumbnail.compress(CompressFormat.JPEG, 100,
										baos);
								bytes = baos.toByteArray();
								
								// Only non-empty encodings are cached.
								if(null != bytes && bytes.length>0) {
									doStorageCache(bytes, cacheKey);
								}
							}
						}
					}

					cursor.close();
				}
			}
		} catch(Throwable e) {
			WingLOG.e(TAG, "processStoreResource fail", e);
		} finally {
			if (acquired) {
				concurrentControl.release();
			}
		}
		
		return bytes;
	}
	
	/**
	 * Writes one value to the storage cache under cacheKey and commits it. On an IOException while
	 * writing, it closes the stream quietly and aborts the edit. An IOException from edit itself
	 * reaches processStorageResource, which catches everything.
	 */
	private void doStorageCache(byte[] imgBytes, String cacheKey) throws IOException {
		if(null != STORAGE_PROTOCOL_DISK_LRU_CACHE && !STORAGE_PROTOCOL_DISK_LRU_CACHE.isClosed()) {
			Editor edit = STORAGE_PROTOCOL_DISK_LRU_CACHE.edit(cacheKey);
			
			if(null != edit) {
				OutputStream os = null;
				
				try {
					os = edit.newOutputStream(0);
					os.write(imgBytes, 0, imgBytes.length);
					os.flush();
					os.close();
					
					edit.commit();
				} catch(IOException e) {
					IOUtils.closeQuietly(os);
					edit.abort();
				}
			}
		}
	}
}
