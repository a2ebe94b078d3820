/*
 * Builds, on first request, one Retrofit client for the item tracker and component endpoints, with
 * Gson converting request and response bodies. baseUrl must be set before the first getAppackAPI
 * call, and the client keeps using that URL afterwards.
 */
package de.lorvenix.de.appack.api.chat;

import com.google.gson.JsonElement;

import de.lorvenix.portal.dto.component.itemtracker.TrackedItem;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** Client of the Appack server at the string appack_url. */
public class Appack {

	public static String baseUrl;
	private static AppackAPI api;

	public interface AppackAPI {
		@POST("itemtracker/{itemTrackerId}/register")
		Call<TrackedItem> registerToTrackedItem(@Path("itemTrackerId") String itemTrackerId, @Body TrackedItem item);

		@POST("itemtracker/position")
		Call<String> postCurrentPosition(@Body TrackedItem item);

		@GET("itemtracker/{itemTrackerId}/items")
		Call<List<TrackedItem>> loadAllItems(@Path("itemTrackerId") String itemTrackerId);

		@GET("component/{type}/{id}")
		Call<JsonElement> loadComponent(@Path("type") String type, @Path("id") String id);
	}

	/**
	 * Synchronized so that two concurrent first calls build only one client. Because api is
	 * cached, a baseUrl assigned after the first call is never used.
	 */
	public static synchronized AppackAPI getAppackAPI() {
		if (api == null) {
			api = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build()
					.create(AppackAPI.class);
		}
		return api;
	}
}
