/*
 * Declares GET calls returning geocode and directions JSON as strings; the leading "/" resolves
 * each path from the host root.
 */
package com.altevo.network;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface MapsApi {

    @GET("/maps/api/geocode/json")
    Call<String> geocode(@QueryMap Map<String, String> options);

    @GET("/maps/api/directions/json")
    Call<String> directions(@QueryMap Map<String, String> options);

}
