/*
 * Static helpers over a response: read its body as text, parse a string with the JSON library, or
 * test whether a string parses to a non-null object.
 */
package com.ibm.rtccore.connection;

import com.ibm.json.java.JSONObject;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Reads response bodies as text or JSON.
 */
public class HttpClientUtils {

	public static String getResponseAsString(HttpMethod method) throws IOException {
		return method.getResponseBodyAsString();
	}

	public static boolean isValidJson(String data) {
		try {
			// A null string is refused before parsing, and a parse failure turns into false.
			return data != null && getResponseAsJson(data) != null;
		} catch (IOException e) {
			return false;
		}
	}

	public static JSONObject getResponseAsJson(String data) throws IOException {
		return JSONObject.parse(data);
	}
}
