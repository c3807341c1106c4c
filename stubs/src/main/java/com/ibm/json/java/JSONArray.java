/*
 * Stand-in for the JSON4J library's JSONArray (the maker's own library, not fetched): the list
 * that JSONObject.parse builds for a JSON array.
 */
package com.ibm.json.java;

import java.util.ArrayList;

public class JSONArray extends ArrayList {
}
