package com.ibm.rtc.web.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HTTPRequestResponse {
	///////////////////////////////////////////////////////////////////////////
	///// INSTANCE VARIABLES
	///////////////////////////////////////////////////////////////////////////	
	public InputStream			mIS				= null;
	/**
	 * These fields are public and assigned by the code that builds the response. mStatusCodeVal
	 * stays 0 until it is set.
	 */
	public String				mStatusCode		= null;
	public String				mStatusMessage	= null;
	public int					mStatusCodeVal	= 0;

	///////////////////////////////////////////////////////////////////////////
	///// CLASS VARIABLES
	///////////////////////////////////////////////////////////////////////////	
	private final static Logger logger = Logger.getLogger(HTTPRequestResponse.class.getName());

	///////////////////////////////////////////////////////////////////////////
	///// CLASS METHODS
	///////////////////////////////////////////////////////////////////////////	

	//on open or read exception, returns whatever was read so far ("" if nothing)
	public String readStreamToString(String strFormat) {
		String strOut = ""; //$NON-NLS-1$
		if (mIS != null) {
			try {
				InputStreamReader rdr = null;
				if ((strFormat == null) || (strFormat.length() == 0)) {
	// If no encoding is specified, the stream is read
	// using the platform's default encoding.
					rdr = new InputStreamReader(mIS);
				} else {
					// An unsupported encoding name throws here, and the method then returns an
					// empty string.
					rdr = new InputStreamReader(mIS, strFormat);
				}
				BufferedReader in = new BufferedReader(rdr);
				String line = null;
				while ((line = in.readLine()) != null) {
					// readLine strips line terminators, so lines are joined without separators.
					strOut += line;
				}
			} catch (Exception e) {
				// Exceptions are only logged, so a caller cannot tell a failed read from an empty
				// body.
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Stream exception ", e); //$NON-NLS-1$
				}
			}
		}
		return strOut;
	}

}
