/*
 * Stand-in for the JSON4J library's JSONObject (the maker's own library, not fetched). Parsing and
 * writing are handed to json-simple; numbers come back as Long or Double.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONObject extends HashMap {

	private static final ContainerFactory CONTAINERS = new ContainerFactory() {
		public Map createObjectContainer() {
			return new JSONObject();
		}

		public List creatArrayContainer() {
			return new JSONArray();
		}
	};

	/** Parses a JSON object; anything else, or text that is no JSON, throws IOException. */
	public static JSONObject parse(String text) throws IOException {
		try {
			Object parsed = new JSONParser().parse(text, CONTAINERS);
			if (parsed instanceof JSONObject) {
				return (JSONObject) parsed;
			}
		} catch (ParseException | RuntimeException e) {
			throw new IOException("Not a JSON object: " + text, e);
		}
		throw new IOException("Not a JSON object: " + text);
	}

	public String serialize() throws IOException {
		return JSONValue.toJSONString(this);
	}
}
