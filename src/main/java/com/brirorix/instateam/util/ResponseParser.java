/*
 * Reads an OkHttp response body and maps its JSON onto CommonResponse with Gson.
 */
package com.brirorix.instateam.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirorix.instateam.model.CommonResponse;

import java.lang.reflect.Type;

public class ResponseParser {
    public static CommonResponse parseCommonResponse(okhttp3.ResponseBody response){
        try {
            Type type = new TypeToken<CommonResponse>(){}.getType();
            Gson gson = new Gson();
            // Any exception, from reading the body or from malformed JSON, yields null. string()
            // consumes the body, so it cannot be read again afterwards.
            CommonResponse responseObject = gson.fromJson(response.string(),type);
            return  responseObject;
        } catch (Exception e) {
            return null;
        }
    }
}
