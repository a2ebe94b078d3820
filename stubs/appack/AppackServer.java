// Stand-in for the Appack server, which can't be had here: an HTTP server on localhost serving the
// trackers and components of stubs/appack/data.json (changes stay in memory) and the files beside it.
package appack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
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
		String[] path = exchange.getRequestURI().getPath().split("/");
		byte[] answer = null;
		try {
			if (path.length == 2) {
				answer = Files.readAllBytes(new File(DIR, path[1]).toPath());
			} else {
				JsonElement posted = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), "UTF-8"));
				synchronized (data) {
					answer = answer(path, posted).toString().getBytes("UTF-8");
				}
			}
		} catch (IOException | RuntimeException e) {
			// unknown path, tracker, component or item: error status
		}
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
		if (answer != null) {
			exchange.getResponseBody().write(answer);
		}
		exchange.close();
	}

	JsonElement answer(String[] path, JsonElement posted) {
		if (path[1].equals("component")) {
			return data.getAsJsonObject("components").getAsJsonObject(path[2]).get(path[3]);
		}
		JsonObject self = posted.isJsonObject() ? posted.getAsJsonObject() : null;
		if (path[2].equals("position")) {
			JsonObject item = find(self.get("itemTrackerId").getAsString(), "deviceId", self.get("deviceId"));
			item.add("position", self.get("position"));
			item.addProperty("lastPositionUpdate", Instant.now().toString());
			return new JsonPrimitive("ok");
		}
		if (path[3].equals("items")) {
			return items(path[2]);
		}
		// register: the pin code must be an item's; the device leaves the item it had
		JsonObject item = find(path[2], "pinCode", self.get("pinCode"));
		JsonObject before = find(path[2], "deviceId", self.get("deviceId"));
		item.addProperty("itemTrackerId", path[2]);
		if (before != null) {
			before.remove("deviceId");
		}
		item.add("deviceId", self.get("deviceId"));
		return item;
	}

	JsonArray items(String itemTrackerId) {
		return data.getAsJsonObject("trackers").getAsJsonObject(itemTrackerId).getAsJsonArray("items");
	}

	JsonObject find(String itemTrackerId, String field, JsonElement value) {
		for (JsonElement item : items(itemTrackerId)) {
			if (item.getAsJsonObject().get(field) != null && item.getAsJsonObject().get(field).equals(value)) {
				return item.getAsJsonObject();
			}
		}
		return null;
	}
}
