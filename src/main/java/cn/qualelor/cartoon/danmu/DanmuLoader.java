/*
 * Supplies danmu data to the danmaku library's data source as a single result string. The string
 * comes either from fetching a URL or from serializing a list of DanmuBean to JSON. Each path can
 * run on the caller's thread, or on a worker thread that posts a NetResult to a Handler, which
 * stores the string and calls notifyDataChanged. reset() releases current data and records
 * startTime, which the handler compares against each result's time. The first URL seen fixes a
 * static host, later sent as the Host header of requests built for requestWithRetry.
 */
package cn.qualelor.cartoon.danmu;

import android.os.Handler;
import android.os.Message;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.bean.DanmuBean;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.request.NetTextFetcher;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;

public class DanmuLoader extends master.flame.danmaku.danmaku.parser.DanmakuDataSource{

	private InputStream stream;

	private String result;

	public final static String LOG_TAG = "ksGetNetSource";

	public final static String CHARSET_NAME = "UTF-8";
	public final static String END_ID = "endid";
	/**
	 * Timeouts are in milliseconds. MAX_RETRY bounds the attempts in requestWithRetry.
	 */
	private static int CONNECT_TIMEOUT = 5000;
	private static int READ_TIMEOUT = 10000;
	private static int MAX_RETRY = 3;
	private int maxCount;
	private int offset;
	private int limit;
	// 最后更新时间
	protected long lastTime;
	// 首次加载时间
	protected long startTime;

    protected AppContext appContext;

	private UrlFetchTask urlTask;
	private DanmuListTask listTask;
	/**
	 * Created by the first asynchronous call on that thread's Looper and shared by both task
	 * types; release() removes its messages and clears it.
	 */
	private Handler handler;

	private boolean finished = false;

	/**
	 * Static, so the first URL parsed by any instance sets it for all instances.
	 */
	public static String host;

	@Override
	public Object data() {
		// Hands the library the latest stored result string, or null before any load or after
		// release().
		return getResult();
	}

	public DanmuLoader(AppContext appContext) {
         this.appContext = appContext;
	}

	/**
	 * A worker thread for one URL fetch. cancel() clears runner and interrupts the thread. run()
	 * checks runner only at start, so only a cancel before the thread runs prevents the fetch.
	 */
	public class UrlFetchTask extends Thread {
		final String url;
		private volatile UrlFetchTask runner;

		public UrlFetchTask(String url) {
			this.url = url;
			runner = this;
		}

		public void cancel() {
			UrlFetchTask t = runner;
			runner = null;
			if (t != null)
				t.interrupt();
		}

		@Override
		public void run() {
			if (runner != null) {
				try {
					super.run();
					// fetchData returns null on failure, and that null is still posted as message
					// 1.
					String strResult = fetchData(url, appContext);
					NetResult res = new NetResult(strResult);
					// After release() the handler is null, so a task that finishes late drops its result
					// instead of posting it.
					if (handler != null)
						handler.sendMessage(handler.obtainMessage(1, res));
					yield();
					if (currentThread().isInterrupted()) {
						throw (new InterruptedException(
								"Stopped by ifInterruptedStop()"));
					}
				} catch (Throwable failure) {
					// Any error, including the interrupt thrown above, ends the thread without
					// reporting.
					return;
				}
			}
		}
	}

	/**
	 * Does no network work: it only wraps the given list and posts it as message 2, so the Gson
	 * serialization runs on the handler's thread.
	 */
	public class DanmuListTask extends Thread {
		ArrayList<DanmuBean> danmus;
		private volatile DanmuListTask runner;

		public DanmuListTask(ArrayList<DanmuBean> list) {
			this.danmus = list;
			runner = this;
		}

		public void cancel() {
			DanmuListTask t = runner;
			runner = null;
			if (t != null)
				t.interrupt();
		}

		@Override
		public void run() {
			if (runner != null) {
				try {
					super.run();
					NetResult res = new NetResult(danmus);
					if (handler != null)
						handler.sendMessage(handler.obtainMessage(2, res));
					yield();
					if (currentThread().isInterrupted()) {
						throw (new InterruptedException(
								"Stopped by ifInterruptedStop()"));
					}
				} catch (Throwable failure) {
					return;
				}
			}
		}
	}

	public void loadDanmu(String url, boolean isRun) {
		if(host == null || host.isEmpty()) {
			int iHttp = url.indexOf("http://");
			if(iHttp < 0) {
				iHttp = url.indexOf("https://");
			}
			if(iHttp < 0) {
				Logger.log(LOG_TAG, "getNetSource error url:" + url);
				return;
			}
			String hostName = url.substring(url.indexOf("//", iHttp) + 2);
			int iEndHost = hostName.indexOf("/");
			// A slash at index 0 fails this test, so the whole remainder becomes host.
			if(iEndHost > 0) {
				host = hostName.substring(0, iEndHost);
			} else {
				host = hostName;
			}

		}
		if (isRun) {
			// new Handler() binds to the calling thread's Looper, so asynchronous loads must start
			// from a thread that has one. Results are then stored on that thread.
			if (handler == null) {
				handler = new Handler() {
					@SuppressWarnings("rawtypes")
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						if (msg.what == 1) {
							NetResult nr = (NetResult) msg.obj;
							// Results timed before startTime, which reset() resets, belong to an
							// earlier load and are ignored. A null text from a failed fetch is
							// also ignored.
							if (nr.time >= startTime) {
								if (nr.obj != null) {
									setResult(nr.obj.toString());
								}
							}
						} else if (msg.what == 2) {
							NetResult nr = (NetResult) msg.obj;
							if (nr.time >= startTime) {
								ArrayList<DanmuBean> danmu = (ArrayList<DanmuBean>) nr.obj;
								Gson gson = new Gson();
								String strResult = gson.toJson(danmu);
								if (strResult != null)
									setResult(strResult);
							}
						}
					}
				};
			}
			// urlTask keeps the latest task so release() can cancel it.
			urlTask = new UrlFetchTask(url);
			urlTask.start();
		} else {
			// Blocks the caller for the whole fetch and stores the result even when it is null.
			String strResult = DanmuLoader.fetchData(url,appContext);
			setResult(strResult);
		}
	}
	
	public void sendDanmuList(ArrayList<DanmuBean> danmus, boolean isRun) {
		if (isRun) {
			if (handler == null) {
				// Same handler as in loadDanmu, so whichever method runs first creates the handler
				// that serves both message kinds.
				handler = new Handler() {
					@SuppressWarnings("rawtypes")
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						if (msg.what == 1) {
							NetResult nr = (NetResult) msg.obj;
							if (nr.time >= startTime) {
								if (nr.obj != null) {
									setResult(nr.obj.toString());
								}
							}
						} else if (msg.what == 2) {
							NetResult nr = (NetResult) msg.obj;
							if (nr.time >= startTime) {
								ArrayList<DanmuBean> danmu = (ArrayList<DanmuBean>) nr.obj;
								Gson gson = new Gson();
								String strResult = gson.toJson(danmu);
								if (strResult != null)
									setResult(strResult);
							}
						}
					}
				};
			}
			listTask = new DanmuListTask(danmus);
			listTask.start();
		} else {
			// Serializes on the caller's thread and notifies at once.
			setResult(new Gson().toJson(danmus));
		}
	}

	public void setStream(InputStream stream) {
		this.stream = stream;
		notifyDataChanged();
	}

	/**
	 * Every stored result, null included, triggers notifyDataChanged.
	 */
	private void setResult(String result) {
		this.result = result;
		notifyDataChanged();
	}

	/**
	 * @return the result
	 */
	public String getResult() {
		return result;
	}

	/**
	 * @return the stream
	 */
	public InputStream getStream() {
		return stream;
	}

	@Override
	public void release() {
		result = null;
		if(stream != null) {
			master.flame.danmaku.danmaku.util.IOUtils.closeQuietly(stream);
			stream = null;
		}
		
		if (handler != null) {

			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if(urlTask != null)
		{
			urlTask.cancel();
			urlTask = null;
		}
	}

	/**
	 * @return the lastTime
	 */
	public long getLastTime() {
		return lastTime;
	}

	/**
	 * @param lastTime
	 *            the lastTime to set
	 */
	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	/**
	 * Builds a new client for every attempt, with compatibility cookie handling, the default
	 * method retry handler, 5 s connect and 10 s read timeouts, and UTF-8 content charset.
	 */
	private static HttpClient createClient() {
		HttpClient httpClient = new HttpClient();
		httpClient.getParams().setCookiePolicy(
				"compatibility");
		httpClient
				.getParams()
				.setParameter(
						"http.method.retry-handler",
						new DefaultHttpMethodRetryHandler());

		// 设置连接及读取超时
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(CONNECT_TIMEOUT);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(READ_TIMEOUT);
		// 设置字符集
		httpClient.getParams().setContentCharset(CHARSET_NAME);
		return httpClient;
	}

	/**
	 * The Host header comes from the static host field, so loadDanmu must have set it first;
	 * cookies and user agent are sent as given.
	 */
	private static org.apache.commons.httpclient.methods.GetMethod newRequest(String url,
			String cookies, String userAgent) {
		org.apache.commons.httpclient.methods.GetMethod requestMethod = new org.apache.commons.httpclient.methods.GetMethod(url);
		requestMethod.getParams().setSoTimeout(READ_TIMEOUT);
		requestMethod.setRequestHeader("Host", host);
		requestMethod
				.setRequestHeader("Connection", "Keep-Alive");
		requestMethod.setRequestHeader("Cookie", cookies);
		requestMethod.setRequestHeader("User-Agent", userAgent);

		return requestMethod;
	}

	/**
	 * Blocks on NetTextFetcher. Any exception is printed and null is returned, so callers treat
	 * null as failure.
	 */
	public static String fetchData(String url,AppContext appContext) {
		NetTextFetcher textFetcher = new NetTextFetcher();
		String jsonStr = null;
		try {
			jsonStr = textFetcher.fetch(url,appContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonStr;
	}
	
	/**
	 * Tries up to MAX_RETRY (3) times, sleeping one second after each failed attempt except the
	 * last. Only exceptions cause a retry; a non-200 status is logged and its body is still
	 * returned. For example, two IOExceptions then success return the third body after about two
	 * seconds, and three failures return null.
	 */
	public static String requestWithRetry(String url) {
		int time = 0;
		while (time < MAX_RETRY) {
			org.apache.commons.httpclient.methods.GetMethod httpget = null;
			try {
				// 构造http client
				HttpClient httpClient = createClient();

				// 构造http请求
				httpget = newRequest(url,
						"", "");
				// 发 送http请求
				int statusCode = httpClient.executeMethod(httpget);
				// 非200时只记录日志，仍读取body
				if (statusCode != 200) {
					Logger.log(LOG_TAG,
							"get net data error! code:" + statusCode);
				}
				String responseBody = httpget.getResponseBodyAsString();
				return new String(responseBody);
			} catch (HttpException e) {
				// HttpException is a subclass of IOException in this library, so it must be caught
				// first; both branches count the attempt the same way.
				time++;
				if (time < MAX_RETRY) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
					}
				} else {
					e.printStackTrace();
					return null;
				}
			} catch (IOException e) {
				time++;
				if (time < MAX_RETRY) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
					}
				} else {
					e.printStackTrace();
					return null;
				}
			} finally {
				// 释放连接
				httpget.releaseConnection();
			}
		}
		return null;
	}

	@Override
	public void reset() {
		// release() runs first, so the handler and pending messages are gone before startTime
		// moves; the next asynchronous load creates a fresh handler.
		release();
		setLastTime(0);
		startTime = System.currentTimeMillis();
	}

    public AppContext getAppContext() {
        return appContext;
    }

    public int getMaxCount() {
	return maxCount;
}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
