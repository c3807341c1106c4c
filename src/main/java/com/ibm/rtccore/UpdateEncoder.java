package com.ibm.rtccore;

import java.io.IOException;
import java.util.List;

/**
 * Converts between the server's update format and <code>Update</code> objects.
 */
public interface UpdateEncoder {
	/**
	 * Turns one Update into the server's update format; decode reads that format back.
	 */
	public String encode(Update update) throws IOException;

	/**
	 * @return A list of <code>Update</code> objects, one for each space in the update string.
	 */
	public List decode(String updateString) throws IOException;
}
