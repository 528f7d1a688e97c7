/*
 * Retrofit interface for the 500px photo listing: getPhotos adds the feature and only query
 * parameters to the fixed sort, size and page-size parameters, and the nested classes mirror the
 * JSON response.
 */
package com.weltavo.fiveadvancedconfig.sync;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Query;

public interface FiveHundredPxService {
	@GET("/v1/photos?sort=rating&image_size=5&rpp=40")
	public PhotosResponse getPhotos(@Query("feature") String feature, @Query("only") String only);

	static class PhotosResponse {
		List<Photo> photos;
	}

	static class Photo {
		public int id;
		public String image_url;
		public String name;
		public User user;
		public int height;
		public int width;
		public int category;
		public boolean nsfw;
	}

	static class User {
		public String fullname;
	}
}
