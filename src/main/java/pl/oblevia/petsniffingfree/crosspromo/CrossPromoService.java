/*
 * Retrofit endpoint for the set JSON at /{appId}/data.json under the configured endpoint, either
 * with a callback or as a blocking call.
 */
package pl.oblevia.petsniffingfree.crosspromo;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public interface CrossPromoService {

	@GET("/{appId}/data.json")
	void crossPromoAsync(@Path("appId") String appId,
			Callback<CrossPromoSet> cb);

	@GET("/{appId}/data.json")
	CrossPromoSet crossPromoSync(@Path("appId") String appId);

}
