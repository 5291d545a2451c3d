/*
 * Stand-in for the shop's server, which can't be had here. It speaks the app's protocol
 * (net/RESTfulHelper, net/ServiceInvoder): a POST to /Service/<code> whose text body is the JSON
 * of the code's line in res/raw/service_requests, headers sid and signature encrypted with
 * ServiceInvoder.getCrypto(), and on every answer the header st, the server time (ms x 10000)
 * encrypted alike. Answers are {"ResultCode":1,"Result":...} or {"ResultCode":0,"ErrorMessage":...},
 * computed from stubs/shop-data.json and what clients sent; what clients change stays in memory.
 * It also serves the placeholder product image and the file of a newer version under /files/.
 * Run on its own: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.lorrotia.deal.stub.ShopServer
 */
package com.lorrotia.deal.stub;

import com.lorrotia.deal.common.Crypto;
import com.lorrotia.deal.net.ServiceInvoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ShopServer {
	public static final int PORT = 18080;

	/** One service: the request's JSON in, the Result out; a ShopError answers ResultCode 0. */
	public interface Service {
		Object call(JSONObject request) throws Exception;
	}

	public static class ShopError extends Exception {
		public ShopError(String message) {
			super(message);
		}
	}

	/** The shop's data; services read it and keep clients' changes in it. */
	public final JSONObject data;
	public final String base;
	private final Map<String, Service> services = new HashMap<String, Service>();
	private final HttpServer server;

	public ShopServer(int port) throws Exception {
		data = new JSONObject(new String(read(ShopServer.class.getResourceAsStream("/shop-data.json")), StandardCharsets.UTF_8));
		base = "http://127.0.0.1:" + port + "/";
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/Service/", this::service);
		server.createContext("/files/", this::file);
		BaseServices.register(this);
		ProductServices.register(this);
		DealServices.register(this);
		AccountServices.register(this);
		OrderServices.register(this);
	}

	public void register(String code, Service service) {
		services.put(code, service);
	}

	public ShopServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		new ShopServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT).start();
		System.out.println("Stand-in shop server on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT) + "/");
	}

	private static Crypto crypto() {
		return ServiceInvoder.getCrypto();
	}

	/** The .NET data contracts' JSON date form, in China's time zone. */
	public static String jsonDate(long millis) {
		return "/Date(" + millis + "+0800)/";
	}

	private void service(HttpExchange exchange) throws IOException {
		String code = exchange.getRequestURI().getPath().substring("/Service/".length());
		String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
		JSONObject answer = new JSONObject();
		int status = 200;
		try {
			String signature = crypto().decryptFromBase64(exchange.getRequestHeaders().getFirst("signature"));
			String sid = crypto().decryptFromBase64(exchange.getRequestHeaders().getFirst("sid"));
			if (!signature.startsWith(sid + "|")) {
				throw new IllegalArgumentException("bad signature");
			}
		} catch (Exception e) {
			status = 403;
		}
		Service service = services.get(code);
		if (status == 200 && service == null) {
			status = 404;
		}
		try {
			if (status == 200) {
				try {
					answer.put("ResultCode", 1).put("Result", service.call(body.trim().isEmpty() ? new JSONObject() : new JSONObject(body)));
				} catch (ShopError e) {
					answer = new JSONObject().put("ResultCode", 0).put("ErrorMessage", e.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
		}
		byte[] bytes = status == 200 ? answer.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.getResponseHeaders().add("st", crypto().encryptAsBase64(String.valueOf(System.currentTimeMillis() * 10000)));
		send(exchange, status, bytes);
	}

	private void file(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] bytes;
		if (path.startsWith("/files/images/")) {
			// Every path under /files/images/ gets this same picture, whatever image name the
			// request asks for, where the shop's real server would send each product's own image.
			bytes = read(ShopServer.class.getResourceAsStream("/placeholder.png"));
			// the app reads images with URL.getContent(): an InputStream on Android; on the JVM that
			// hosts it here only for a type that no content handler claims, as image/png is
			exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
		} else if (path.equals("/files/LorrotiaDeal.apk")) {
			exchange.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
			// Unlike the shop's real server, which would hand out the actual application package,
			// this answers with only the name and the data's version as plain text. A client's
			// download therefore succeeds and can show which version it got, but the bytes are not
			// a package that could be installed.
			bytes = ("LorrotiaDeal " + data.optJSONObject("version").optString("Version")).getBytes(StandardCharsets.UTF_8);
		} else {
			send(exchange, 404, new byte[0]);
			return;
		}
		send(exchange, 200, bytes);
	}

	private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** The first and the end index of the page that the request's PageIndex (from 1) and PageSize name among count rows. */
	public static int[] page(JSONObject request, int count) throws Exception {
		int size = request.getInt("PageSize"), from = Math.min(Math.max((request.getInt("PageIndex") - 1) * size, 0), count);
		return new int[] { from, Math.min(from + size, count) };
	}

	/** The rows of a data array whose field equals the value. */
	public JSONArray where(String array, String field, Object value) throws Exception {
		JSONArray rows = data.getJSONArray(array), found = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			if (String.valueOf(rows.getJSONObject(i).opt(field)).equals(String.valueOf(value))) {
				found.put(rows.getJSONObject(i));
			}
		}
		return found;
	}

	/** The one row of a data array whose field equals the value, or the error. */
	public JSONObject find(String array, String field, Object value, String error) throws Exception {
		JSONArray rows = where(array, field, value);
		if (rows.length() == 0) {
			throw new ShopError(error);
		}
		return rows.getJSONObject(0);
	}
}
