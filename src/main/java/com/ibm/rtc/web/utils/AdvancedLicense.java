package com.ibm.rtc.web.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class AdvancedLicense {

	public static final int STAGE_NOTSTARTED = 0;
	public static final int STAGE_STARTED = 1;
	public static final int STAGE_FINISHED = 2;
	/**
	 * The synchronized list also serves as the lock for stage, checkLicenseJob and iRetryMins in
	 * resetCheck, checkLicense and the job listener.
	 */
	private static List registrants = Collections.synchronizedList(new ArrayList());
	private static int stage = STAGE_NOTSTARTED;
	private static Map failureMsgShownIds = new HashMap();
	private static Object oMsgLock = new Object();
	private static String strFailureTitle;
	private static String strFailureMsg;
	private static String strServer;
	private static boolean isLicensed = false;
	private static int iRetryMins = 1;
	private static Job checkLicenseJob = null;
	private final static Logger logger = Logger.getLogger(AdvancedLicense.class.getName());

	public static void register(IAdvancedLicense cback) {
		registrants.add(cback);
	}

	public static void unregister(IAdvancedLicense cback) {
		registrants.remove(cback);
	}

	private static class checkLicenseJob extends Job {

		checkLicenseJob() {
			super("check advanced server license"); //$NON-NLS-1$
			setSystem(true);
		}

		@Override
		public IStatus run(IProgressMonitor monitor) {
			// check server license
			String url = strServer;
			url += "/stadvancedapi/api/license/DEFAULT/ALL"; //$NON-NLS-1$
			int rc = 200;
			Preferences ps = Activator.getDefault().getPluginPreferences();
			// With DontLicenseCheck set, no request is made and rc keeps 200, so the job reports
			// licensed.
			if (ps.getBoolean("DontLicenseCheck") == false) { //$NON-NLS-1$
				HTTPRequestResponse resp = HTTPUtils.getInputStreamViaApache(url);
				if (resp != null) {
					rc = resp.mStatusCodeVal;
				} else {
					// A null response maps to rc 0, which falls into the retry branch below.
					rc = 0;
				}
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Advanced Server license API returned=" + rc); //$NON-NLS-1$
				}
			}

			if (rc == 200) { // normal case
				isLicensed = true;
			} else if (rc == 403) { // case when not licensed
				isLicensed = false;
			} else { // case when some other issue on server side
				// Returning CANCEL_STATUS is what the done listener reads as a request to retry.
				// isLicensed keeps its previous value.
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
	}

	public static void resetCheck() {
		synchronized (registrants) {
			// note that if the check was already done, then we can't reset any
			// change in license status.
			// thus, in that case we simply reset it back to be consistent, but
			// its logically
			// not valid once its been done.
			if (stage == STAGE_FINISHED) {
				stage = STAGE_NOTSTARTED;
			} else if (stage == STAGE_STARTED) {
				// Stage goes back to NOTSTARTED before the cancel, so a done event with
				// CANCEL_STATUS finds stage no longer STARTED and does not reschedule.
				stage = STAGE_NOTSTARTED;
				if (checkLicenseJob != null) {
					checkLicenseJob.cancel();
				}
			}
			iRetryMins = 1;
		}
	}

	public static boolean checkLicense() {
		boolean bChecking = false;
		synchronized (registrants) {
			// A check starts only once per reset, and only when a server is set and connection
			// properties exist. Otherwise false is returned and nothing is scheduled.
			if ((stage == STAGE_NOTSTARTED) && (strServer != null) && (HTTPUtils.hasConnectionProperties())) {
				stage = STAGE_STARTED;
				checkLicenseJob = new checkLicenseJob();
				checkLicenseJob.addJobChangeListener(new JobChangeAdapter() {
					public void done(IJobChangeEvent event) {
						synchronized (registrants) {
							// Results are compared by identity with the shared Status constants
							// returned by run.
							if (event.getResult() == Status.CANCEL_STATUS) {
								// schedule retry
								if (stage == STAGE_STARTED) { // only retry if
																// not completed
																// yet
									if (logger.isLoggable(Level.FINE)) {
										logger.log(Level.FINE, "Retry license API in mins=" + iRetryMins); //$NON-NLS-1$
									}
									// The delay grows 1, 6, 11, ... minutes and is capped at 60.
									// The largest value, 60 * 60000 = 3,600,000 ms, fits in an
									// int.
									checkLicenseJob.schedule(iRetryMins * 60000); // be
																					// careful
																					// with
																					// this
																					// method.
																					// 1st
																					// param
																					// is
																					// long
																					// milliseconds
									iRetryMins += 5;
									if (iRetryMins > 60) {
										iRetryMins = 60;
									}
								}
							} else if (event.getResult() == Status.OK_STATUS) {
								// Stage is FINISHED before callbacks run, so a callback that calls
								// getStage sees the check as complete.
								stage = STAGE_FINISHED;
								// tell each of our registrants that we are done
								Iterator iter = registrants.iterator();
								while (iter.hasNext()) {
									IAdvancedLicense cback = (IAdvancedLicense) iter.next();
									// Callbacks run while the registrants lock is held. Exceptions
									// are swallowed so one failing registrant does not stop the
									// others.
									try {
										cback.licenseCheckComplete();
									} catch (Exception e) {
									}
								}
								iRetryMins = 1;
								checkLicenseJob = null;
							}
						}
					}
				});
				// The first run starts after a 500 ms delay.
				checkLicenseJob.schedule(500);
				bChecking = true;
			}
		}
		return bChecking;
	}

	public static void displayFailureMessage() {
		synchronized (oMsgLock) {
			if ((strFailureTitle != null) && (strFailureMsg != null)) {
				// have we already shown this?
				String id = HTTPUtils.getFullAdvancedServerUrl() + HTTPUtils.getUser();
				// The message is shown at most once for each server URL and user pair.
				if (failureMsgShownIds.get(id) == null) {
					failureMsgShownIds.put(id, id);
					// The dialog is posted to the UI thread, because this method may be called
					// from other threads.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							MessageDialog.openError(Display.getDefault().getActiveShell(), strFailureTitle, strFailureMsg);
						}
					});
				}
			}
		}

	}

	/**
	 * @return the strFailureMsg
	 */
	public static String getFailureMsg() {
		return strFailureMsg;
	}

	/**
	 * @param strFailureMsg
	 *            the strFailureMsg to set
	 */
	public static void setFailureMsg(String strFailureMsg) {
		AdvancedLicense.strFailureMsg = strFailureMsg;
	}

	/**
	 * @return the strFailureTitle
	 */
	public static String getFailureTitle() {
		return strFailureTitle;
	}

	/**
	 * @param strFailureTitle
	 *            the strFailureTitle to set
	 */
	public static void setFailureTitle(String strFailureTitle) {
		AdvancedLicense.strFailureTitle = strFailureTitle;
	}

	/**
	 * @return the isLicensed
	 */
	public static boolean isLicensed() {
		return isLicensed;
	}

	/**
	 * @return the strServer
	 */
	public static String getServer() {
		return strServer;
	}

	/**
	 * @param strServer
	 *            the strServer to set
	 */
	public static void setServer(String strServer) {
		AdvancedLicense.strServer = strServer;
	}

	/**
	 * @return the stage
	 */
	public static int getStage() {
		return stage;
	}

}
