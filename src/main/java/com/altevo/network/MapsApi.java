package com.altevo.network;

import b.b_2;
import b.b.f;
import b.b.t;

import java.util.Map;

/**
 * Responses come back as raw String, so callers parse the JSON themselves.
 */
public interface MapsApi {

    @f(a = "/maps/api/geocode/json")
    b_2<String> geocode(@t Map<String, String> options);

    @f(a = "/maps/api/directions/json")
    b_2<String> directions(@t Map<String, String> options);

}
