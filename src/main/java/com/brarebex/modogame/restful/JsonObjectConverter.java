/*
 * Is a Retrofit Converter that ignores the requested type. Every response body is drained into a
 * UTF-8 string and parsed as a single JSONObject, and every request body is the object's toString
 * sent as UTF-8 JSON.
 */
package com.brarebex.modogame.restful;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Reads response bodies as org.json.JSONObject and writes JSONObject bodies as JSON.
 */
public class JsonObjectConverter implements Converter {

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        try {
            InputStream in = body.in();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // A body that is not one JSON object, such as a top-level array or empty text, throws
            // JSONException, which is wrapped below as a ConversionException.
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        try {
            // Sending toString means a JSONObject goes out as its JSON text.
            return new TypedByteArray("application/json; charset=UTF-8",
                    object.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            // Every Java platform must support UTF-8, so this branch cannot be reached.
            throw new AssertionError(e);
        }
    }
}
