package com.brirorix.instateam.util;

import com.google.gson.Gson;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Request bodies built from plain maps.
 */
public class RequestUtils {

    /** The map as a JSON object body. */
    public static RequestBody toRequestBody(Map<?, ?> map) {
        return RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), new Gson().toJson(map));
    }
}
