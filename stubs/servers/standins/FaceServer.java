/*
 * STAND-IN for the face detection web service, which this machine can't reach: a small HTTP server
 * on a free port of this machine, answering GET ?urls=<image URL> in the service's shape. It fetches
 * the image and finds "a face" in it: none in an image of one colour, else one in its middle, with
 * nose and mouth corners placed by the image's size. Each call counts the quota down.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageIO;

public final class FaceServer implements HttpHandler {

	private final HttpServer server;
	private int quota = 1000;

	public FaceServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** What the app's "face_api_url" setting is set to. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/func/api/";
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String imageUrl = null;
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			if (pair.startsWith("urls=")) {
				imageUrl = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
			}
		}
		byte[] body;
		int status = 200;
		try {
			BufferedImage image = ImageIO.read(new URL(imageUrl));
			body = answer(imageUrl, image).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 400;
			body = ("{\"usage\": {\"status\": \"" + e + "\"}}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized String answer(String imageUrl, BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		// Any image not of one colour gets exactly one face at fixed proportions of its size,
		// whereas a real face detector finds faces only where the picture shows them.
		String faces = oneColour(image) ? "" : String.format(Locale.US,
				"{\"boundingbox\": {\"tl\": %s, \"size\": {\"width\": %d, \"height\": %d}},"
						+ " \"nose\": %s, \"mouth l\": %s, \"mouth r\": %s}",
				point(w * 0.3, h * 0.3), w * 2 / 5, h * 2 / 5, point(w * 0.5, h * 0.5),
				point(w * 0.4, h * 0.6), point(w * 0.6, h * 0.6));
		quota--;
		return "{\"url\": \"" + imageUrl + "\", \"face_detection\": [" + faces + "],"
				+ " \"usage\": {\"quota\": " + quota + ", \"status\": \"Succeed.\"}}";
	}

	private static String point(double x, double y) {
		return String.format(Locale.US, "{\"x\": %.1f, \"y\": %.1f}", x, y);
	}

	/** Every pixel within a few levels of the first, as a JPEG of one colour decodes. */
	private static boolean oneColour(BufferedImage image) {
		int first = image.getRGB(0, 0);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int p = image.getRGB(x, y);
				for (int shift = 0; shift < 24; shift += 8) {
					if (Math.abs((p >> shift & 0xff) - (first >> shift & 0xff)) > 8) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
