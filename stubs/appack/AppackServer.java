// Stand-in for the Appack server, which can't be had here: an HTTP server on localhost that answers
// a GET with data.json's entry under its path or the file beside it; registers devices, stores positions.
package appack;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;

public class AppackServer {

	static final File DIR = new File("stubs/appack");
	final JsonObject data;

	public AppackServer(int port) throws IOException {
		data = new JsonParser().parse(new FileReader(new File(DIR, "data.json"))).getAsJsonObject();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] answer = null;
		try {
			if (path.endsWith(".png")) {
				answer = Files.readAllBytes(new File(DIR, path).toPath());
			} else {
				JsonElement posted = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), "UTF-8"));
				answer = (posted.isJsonNull() ? data.get(path) : post(path, posted.getAsJsonObject())).toString().getBytes("UTF-8");
			}
		} catch (Exception e) {
			// unknown entry or item: error status
		}
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
		if (answer != null) {
			exchange.getResponseBody().write(answer);
		}
		exchange.close();
	}

	/** Registers the device to the item with the posted pin code, or stores the device's position. */
	JsonElement post(String path, JsonObject self) {
		if (path.endsWith("/register")) {
			JsonObject item = find(path.split("/")[1], "pinCode", self);
			item.addProperty("itemTrackerId", path.split("/")[1]);
			item.add("deviceId", self.get("deviceId"));
			return item;
		}
		JsonObject item = find(self.get("itemTrackerId").getAsString(), "deviceId", self);
		item.add("position", self.get("position"));
		item.addProperty("lastPositionUpdate", Instant.now().toString());
		return self.get("deviceId");
	}

	JsonObject find(String itemTrackerId, String field, JsonObject self) {
		for (JsonElement item : data.getAsJsonArray("itemtracker/" + itemTrackerId + "/items")) {
			if (item.getAsJsonObject().has(field) && item.getAsJsonObject().get(field).equals(self.get(field))) {
				return item.getAsJsonObject();
			}
		}
		return null;
	}
}
