// Stand-in for the app's backend, which can't be had: a small HTTPS server on loopback that does
// the real work of the endpoints from a data file (stubs/server/data.json) kept in memory.
// Requests use the app's URL shape: /app/?c=Controller&a=action (or /app/Controller/action),
// /api.php?op=..., /index.php?m=web_app&a=page (web pages), /img/... (placeholder PNGs) and
// /novel/<bookid>/<cid>.zip (novel chapter packages, see NovelApi).
// Replies are the {code, msg, data} envelope. Each area of the app has one class that maps its
// controller/action pairs to handlers (see AREAS); add a class there for a new area.
package cn.qualelor.cartoon.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {

	/** The one host setting of the app (read by ApiUrls): host:port of the API server. */
	public static final String HOST_PROPERTY = "cartoon.api.host";
	/** Optional: the folder holding data.json and the key stores (default: stubs/server). */
	public static final String DIR_PROPERTY = "cartoon.server.dir";

	private static final String STORE_PASSWORD = "cartoon";
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/**
	 * One class per area of the app; each maps its controller/action pairs. SquareApi stays last:
	 * it hands some BookComment, Search and Square actions on to the handlers registered before it.
	 */
	private static final Area[] AREAS = { new LaunchApi(), new UserApi(), new ProfileApi(), new ShelfApi(), new MineApi(), new FeedbackApi(), new ComicApi(), new ReaderApi(), new StripApi(), new BookCommentApi(), new SearchApi(), new SquareApi(), new HomeApi(), new NovelApi(), new ImApi(), new MessageApi(), new WorksApi(), new PayApi() };

	/** A request handler: returns the reply envelope (see Reply). */
	public interface Handler {
		JsonObject handle(Request request) throws Exception;
	}

	/** An area of the app registers its handlers here. */
	public interface Area {
		void register(Routes routes);
	}

	/** controller/action -> handler. */
	public static final class Routes {
		private final Map<String, Handler> handlers = new HashMap<String, Handler>();

		public void on(String controller, String action, Handler handler) {
			handlers.put(controller + "/" + action, handler);
		}

		Handler get(String controller, String action) {
			return handlers.get(controller + "/" + action);
		}
	}

	private static HttpsServer server;
	/**
	 * The port of the first start. Some URL classes of the app (ApiEndpoints) keep the host they
	 * read when loaded, so a later start in the same JVM (the next test) takes the same port.
	 */
	private static int firstPort;
	private static ExecutorService executor;
	private static Store store;
	private static Routes routes;

	private ApiServer() {
	}

	/**
	 * Starts the server on 127.0.0.1 (port 0: the port of the first start, else a free one), loads a fresh copy of the data
	 * file and points the host setting (system property cartoon.api.host) at it. Returns the port.
	 */
	public static synchronized int start(int port) throws IOException {
		if (server != null) {
			return port();
		}
		File dir = dataDir();
		store = new Store(new File(dir, "data.json"));
		routes = new Routes();
		for (Area area : AREAS) {
			area.register(routes);
		}
		try {
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
					port == 0 ? firstPort : port), 0);
		} catch (java.net.BindException e) {
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		}
		if (firstPort == 0) {
			firstPort = server.getAddress().getPort();
		}
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(dir, "localhost-keystore.p12"))));
		server.createContext("/", ApiServer::serve);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ApiServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
		System.setProperty(HOST_PROPERTY, host());
		return port();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
			store = null;
		}
	}

	public static synchronized int port() {
		return server == null ? -1 : server.getAddress().getPort();
	}

	/** host:port, the value of the host setting. */
	public static String host() {
		return "127.0.0.1:" + port();
	}

	/** The trust store (JKS) holding the server's certificate, for javax.net.ssl.trustStore. */
	public static String trustStorePath() {
		return new File(dataDir(), "localhost-truststore.jks").getAbsolutePath();
	}

	public static String trustStorePassword() {
		return STORE_PASSWORD;
	}

	/** The data of the running server (tests read and seed it). */
	public static synchronized Store store() {
		return store;
	}

	/** The last SMS code sent to this mobile number, or null (stands in for the phone). */
	public static synchronized String lastSmsCode(String mobile) {
		return store == null ? null : store.smsCode(mobile);
	}

	/** Full URL of an image path kept in the data ("" stays ""). */
	static String image(String path) {
		if (path == null || path.length() == 0 || path.startsWith("https://")) {
			return path == null ? "" : path;
		}
		return imageRoot() + path;
	}

	/** The prefix of every image URL of this server. */
	static String imageRoot() {
		return "https://" + host() + "/img/";
	}

	private static File dataDir() {
		String dir = System.getProperty(DIR_PROPERTY);
		if (dir != null) {
			return new File(dir);
		}
		for (File f = new File(System.getProperty("user.dir")).getAbsoluteFile(); f != null; f = f.getParentFile()) {
			File candidate = new File(f, "stubs/server");
			if (new File(candidate, "data.json").isFile()) {
				return candidate;
			}
		}
		throw new IllegalStateException("stubs/server not found; set -D" + DIR_PROPERTY);
	}

	private static SSLContext sslContext(File keyStoreFile) throws IOException {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(keyStoreFile);
			try {
				ks.load(in, STORE_PASSWORD.toCharArray());
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, STORE_PASSWORD.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static void serve(HttpExchange exchange) throws IOException {
		try {
			if ("PUT".equals(exchange.getRequestMethod())) {
				Oss.put(exchange);
				return;
			}
			Request request = Request.read(exchange);
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/img/")) {
				String image = WorksApi.image(path.substring(5));
				byte[] upload;
				synchronized (ApiServer.class) {
					upload = store == null ? null : store.upload(image);
				}
				send(exchange, 200, "image/png", upload != null ? upload : Png.placeholder("/img/" + image));
			} else if (path.startsWith("/novel/")) {
				byte[] zip;
				synchronized (ApiServer.class) {
					zip = store == null ? null : NovelApi.chapterZip(path);
				}
				if (zip != null) {
					send(exchange, 200, "application/zip", zip);
				} else {
					send(exchange, 404, "text/plain", "no such chapter".getBytes("UTF-8"));
				}
			} else if (path.equals("/index.php") && "web_app".equals(request.str("m"))) {
				String page = "<html><head><meta charset=\"utf-8\"></head><body><h3>" + request.str("a")
						+ "</h3></body></html>";
				send(exchange, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
			} else {
				JsonObject reply = dispatch(request, path);
				send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			exchange.close();
		}
	}

	static JsonObject dispatch(Request request, String path) throws Exception {
		String controller;
		String action;
		if (path.equals("/api.php")) {
			controller = "api";
			action = request.str("op");
		} else if (path.startsWith("/app/") && path.length() > 5 && !path.equals("/app/index.php")) {
			String rest = path.substring(5);
			int slash = rest.lastIndexOf('/');
			controller = slash > 0 ? rest.substring(0, slash) : rest;
			action = slash > 0 ? rest.substring(slash + 1) : "";
		} else {
			controller = request.str("c");
			action = request.str("a");
		}
		synchronized (ApiServer.class) {
			Handler handler = routes == null ? null : routes.get(controller, action);
			if (handler == null) {
				System.err.println("ApiServer: no handler for " + controller + "/" + action);
				return Reply.fail(2, "接口不存在");
			}
			try {
				return handler.handle(request);
			} catch (Reply.Refusal r) {
				return Reply.fail(r.code, r.getMessage());
			}
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
