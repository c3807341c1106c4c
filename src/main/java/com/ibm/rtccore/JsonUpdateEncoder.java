package com.ibm.rtccore;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonUpdateEncoder implements UpdateEncoder {
	/**
	 * Encoding is not supported by this encoder.
	 * 
	 * @param update The <code>Update</code> being encoded.
	 * 
	 * @return Always <code>null</code>.
	 * 
	 * @throws IOException If an error occurred while encoding the update.
	 */
	public String encode(final Update update) throws IOException {
		return null;
	}
	
	/**
	 * Takes an encoded update string and converts it into a format that can be used
	 * by the client.
	 * 
	 * @param updateString The JSON update string returned by the server.
	 * 
	 * @return A list of <code>Update</code> objects, one for each space in the update string.
	 * 
	 * @throws IOException If an error occurred while decoding the update from the string.
	 */
	public List decode(final String updateString) throws IOException {
		/**
		 * First create the list of the individual containers that have been changed.
		 * These are grouped together by space.
		 */
		final Map updatesBySpace = new HashMap();
		// Expects an object with an "update" array; if that key is missing, the code below throws
		// NullPointerException rather than IOException.
		JSONObject json = JSONObject.parse(updateString);
		final JSONArray operationList = (JSONArray) json.get("update");
		final Iterator iterator = operationList.iterator();
		while (iterator.hasNext()) {
			final JSONObject operation = (JSONObject) iterator.next();

			final String spaceName = (String) operation.get("sid");
			final String containerName = (String) operation.get("cn");
			final String containerType = (String) operation.get("type");
			final String operationName = (String) operation.get("op");
			final String key = (String) operation.get("key");
			
			// -1 marks an unknown time, both when "time" is absent and when it is null.
			long time = -1;
			final boolean hasTime = operation.containsKey("time");
			if (hasTime) {
				final Object temp = operation.get("time");
				if (temp != null) {
					time = (Long) temp;
				}
			}

			Object tempValue = operation.get("value");
			// Object values are serialized back into JSON text so that every operation stores a
			// string; an operation without a value, such as a removal, stores null.
			if (tempValue instanceof JSONObject) {
				final JSONObject value = (JSONObject) tempValue;
				tempValue = value.serialize();
			}
			/**
			 * Now we want to get the update for this space and add this change to the list of the operations.
			 */
			final DefaultUpdate update = getUpdateForSpace(updatesBySpace, spaceName);
			update.addOperation(new OperationMemento(containerName, containerType, operationName, key, 
					tempValue == null ? null : tempValue.toString(), time));
		}
		
		// One Update per space, in HashMap order rather than in the order the server sent them.
		return new ArrayList(updatesBySpace.values());
	}
	
	/**
	 * Returns the space's Update from the map, creating and storing it the first time the space is
	 * seen.
	 */
	protected DefaultUpdate getUpdateForSpace(final Map updatesBySpace, final String spaceName) {
		DefaultUpdate update = (DefaultUpdate) updatesBySpace.get(spaceName);
		if (update == null) {
			update = new DefaultUpdate(spaceName);
			updatesBySpace.put(spaceName, update);
		}
		return update;
	}
}
