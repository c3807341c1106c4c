/*
 * Static bridge that lets browser-hosted widget code reach the community, people and persistent
 * chat services of the client. Work that resolves a user name runs in a background Eclipse Job,
 * and the UI part (dialogs, conversations, callbacks) is handed to the SWT UI thread with
 * Display.asyncExec. Results travel back to the page by reflection: handleCallback calls a
 * handleEvent(Object) method on whatever callback object the page supplied. Shared static state
 * includes the persistent chat handler, the window callback map and the window listener list, and
 * registerWindowCallback or setPersistentChat must be called before the matching
 * callWindowCallback or chat methods have any effect.
 */
package com.ibm.rtc.web.utils;

import com.ibm.collaboration.realtime.addpartnerwizard.AddPartnerToGroupDialog;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityServiceInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleService;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Static helper methods through which the client widgets reach the community,
 * people and persistent chat services.
 */
public class JSServiceBridge extends JSServiceBridgeUtils {

    /**
     * Optional handler for persistent chat actions; while it is null every forwarding method below
     * does nothing and openChat returns false.
     */
    private static JSServiceBridgePersistentChat persChatSvc=null;
    
    /**
     * sets the implementation class to handle persistent chat actions
     * @param pcsvc
     */
    public static void setPersistentChat(JSServiceBridgePersistentChat pcsvc) {
        persChatSvc = pcsvc;
    }
    
    /**
     * Each of the four server folder methods forwards its arguments unchanged to the registered
     * handler, so a missing handler makes the notification a no-op.
     */
    public static void chatAddedToServerFolder(String strChatID, String strParentFolderID) {
        if (persChatSvc != null)
            persChatSvc.chatAddedToServerFolder(strChatID, strParentFolderID);
    } 
    
    public static void chatRemovedFromServerFolder(String strChatID) {
        if (persChatSvc != null)
            persChatSvc.chatRemovedFromServerFolder(strChatID);
    } 
    
    public static void folderAddedToServerFolder(String strFolderID, String strFolderTitle, String strParentFolderID) {
        if (persChatSvc != null)
        	persChatSvc.folderAddedToServerFolder(strFolderID, strFolderTitle, strParentFolderID);
    } 
    
    public static void folderRemovedFromServerFolder(String strFolderID) {
        if (persChatSvc != null)
        	persChatSvc.folderRemovedFromServerFolder(strFolderID);
    } 
    
    /**
     * A null callback unregisters the uid, and a second registration under the same uid replaces
     * the earlier callback.
     */
    public static void registerWindowCallback(String windowUID, Object callback) {
        if(callback == null)
            windowCallbacks.remove(windowUID);
        else
            windowCallbacks.put(windowUID,callback);
    }
    
    /**
     * handles the callback from the browser window
     * @param windowUID - uid the callback was registered under
     * @param parm - the URL-encoded string returned by the browser window
     */
    public static void callWindowCallback(String windowUID, final String parm) {
        // An unknown uid is ignored, so nothing is decoded or posted to the UI thread.
        final Object callback = windowCallbacks.get(windowUID);
        if(callback!=null) {

            // Decoding and the callback run later on the SWT UI thread, so this method returns
            // before the callback is invoked.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    GenericParms parm2 = new GenericParms();
                    try {
                        // URL decoding turns "%20" and "+" into spaces, e.g. "a%20b+c" becomes "a
                        // b c"; if decoding throws, the warning is logged and the callback is
                        // still invoked with parm2.
                        parm2.mStr = URLDecoder.decode(parm, "UTF-8");
                    }
                    catch (Exception e) {
                	if(logger.isLoggable(Level.WARNING))
                    	logger.log(Level.WARNING,e.getMessage(),e);
                    }
                    handleCallback(callback, parm2);
                }
            });
        }
    }
    
    /**
     * Opens the dialog to add a person to a group of the contact list
     * @param userId
     */
    public static void AddToContacts(final String userId) {
        // Name resolution runs off the UI thread in this job, and only the dialog is opened back
        // on the UI thread.
        final Job job = new Job("resolve add contacts id") {
            protected IStatus run(final IProgressMonitor monitor) {
                final CommunityInternal community = getCommunity();
                    Person person = (Person)UserNameResolver.getLiveName(userId,community);
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            try {
                                PeopleService svc = (PeopleService) ServiceHub.getService(PeopleService.SERVICE_TYPE);
                                // Without a community nothing is opened; an exception inside this
                                // block, such as a failed lookup of the person, is logged rather
                                // than propagated.
                                if(community != null) {
                                    Person p = svc.getPerson(person.getContactId(), community.getId(), false);
                                    // The dialog is parented to the active workbench window's
                                    // shell, so it needs an open workbench window.
                                    Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                                    AddPartnerToGroupDialog dialog = new AddPartnerToGroupDialog(shell, p);
                                    dialog.open();
                                }                                
                            }
                            catch (Exception e) {
                            	if(logger.isLoggable(Level.WARNING))
                                	logger.log(Level.WARNING,e.getMessage(),e);
                            }
                        }});
                    return Status.OK_STATUS;
            }
        };
        // A system job is not shown to the user in the progress views.
        job.setSystem(true);
        job.schedule();
    }
    
    /**
     * launches an instant chat dialog
     * @param userId
     * @return
     */
    public static boolean startChat(final String userId) {
    	if(logger.isLoggable(Level.FINE))
        	logger.log(Level.FINE,"startChat begin");
        // A null userId schedules nothing, yet the method still returns true; the return value
        // does not report whether the chat opened.
        if(userId != null) {
            Job job = new Job("resolve start chat id") {
                protected IStatus run(IProgressMonitor monitor) {
                    final CommunityInternal community = getCommunity();
                    final Person person = (Person)UserNameResolver.getLiveName(userId,community);
                      Display.getDefault().asyncExec(new Runnable() {
                          public void run() {
                            try {
                                PeopleService svc = (PeopleService) ServiceHub.getService(PeopleService.SERVICE_TYPE);
                                // The conversation is created only when both the community and the
                                // people service are available; any Throwable is logged as a
                                // warning.
                                if(community != null && svc != null)
                                    svc.createConversation(person);
                            }
                            catch (Throwable t) {
                            	if(logger.isLoggable(Level.WARNING))
                                	logger.log(Level.WARNING,t.getMessage(),t);
                            }
                         }});
                      return Status.OK_STATUS;
                }
            };
            job.setSystem(true);
            job.schedule();
        }
        return true;
    }

    /**
     * Utility method to obtain the community reference
     * @return
     */
    public static CommunityInternal getCommunity() {
        // The first community registered for mHostCommunityName wins; if the host has none (null
        // or empty array), the default community is used instead.
        CommunityServiceInternal comSvc = CommunityUtil.getCommunityMgr();
        CommunityInternal[] comms = comSvc.getCommunitiesByHost(mHostCommunityName);
        if (comms != null && comms.length > 0) {
	        return comms[0];
        }
	else {
	      	return comSvc.getDefaultCommunityInternal();
	}
    }
    
    /**
     * Only the status value is changed; setStatusText also sets the custom message text.
     */
    public static void setStatus(String status) {
        CommunityInternal community = getCommunity();
        if(community != null)
            community.setStatus(status);
    }
    
    /**
     * Status has two parts, status type and the custom status message text
     * @param status
     * @param text
     */
    public static void setStatusText(String status, String text) {
        CommunityInternal community = getCommunity();
        if(community != null)
            community.setStatus(status, text);
    }
    
    /**
     * Opens the chat through the registered persistent chat handler
     * @param meetingId
     * @param meetingTitle
     * @return false if no handler is registered
     */
    public static boolean openChat(String meetingId, String meetingTitle) {
        // Returns the handler's own result, or false when no handler has been registered.
        if(persChatSvc!=null) 
            return persChatSvc.openChat(meetingId, meetingTitle);
        return false;
    }
    
    /**
     * Utility function to call back into the javascript code
     * @param callback
     * @param param
     */
    static void handleCallback(Object callback, final Object param)  {
        // getMethod finds only a public handleEvent taking exactly Object, looked up on the
        // callback's runtime class; any lookup or invocation failure is discarded, so a bad
        // callback just receives nothing.
        try {
            Method handleE = callback.getClass().getMethod("handleEvent", new Class[] {Object.class});
            handleE.invoke(callback, new Object[] { param } );
        } catch(Exception e) {};
    }
    
    /**
     * Used for registering names and callback to provide names for awareness notifications.
     * A PropertyContainer( {communityId, propName, oldValue, newValue, name} ) is passed back
     * for status and status text values.
     */
    public static void registerNamesForAwareness(final String windowUid, final Object statusCallback,
    		final Object statusTextCallback,
    		final String communityId,
            final String[]names) {
    	if(logger.isLoggable(Level.FINE))
    		logger.log(Level.FINE,"registerNamesForAwareness begin for " + windowUid);
        // A null name array returns at once, so no job is scheduled and no listener is added.
        if (names == null)
            return;
        Job job = new Job("register awareness") {
            protected IStatus run(final IProgressMonitor monitor) {
            	// A null communityId falls back to the current community's id; commId is not used
            	// further in this job.
            	String commId = communityId;
            	if(communityId == null) {
                    final CommunityInternal community = getCommunity();
                    if(community != null)
                    	commId = community.getId();
            	}
                try {
                    // The listener record is added to windowListeners before its persons and names
                    // are filled in at the end of the job, so an event arriving before then finds
                    // no names and is dropped.
                    RegisteredPersonListener rpl = new RegisteredPersonListener();
                    rpl.mWindowUid = windowUid;
                    windowListeners.add(rpl);
                    rpl.mListener = new PropertyChangeListener() {
                        public void propertyChange(final PropertyChangeEvent event) {
                            // Only "status" and "statusText" changes are passed on; every other
                            // property change is ignored.
                            if(event.getPropertyName().equals("status") || event.getPropertyName().equals("statusText")) {
                                Display.getDefault().asyncExec(new Runnable() {
                                    public void run() {
                                        if(event.getSource() instanceof Person) {
                                            Person p = (Person)event.getSource();
                                            String curName = "";
                                            // find the correct empower window based on uid
                                            for (int i=windowListeners.size()-1; i>=0; i--) {
                                            	RegisteredPersonListener rpl = (RegisteredPersonListener) windowListeners.get(i);
                                            	
                                            	if (windowUid.equals(rpl.mWindowUid)) {
                                            		
                                                	// look through this empower windows list of person IDs
                                                	// and find the list index for "p" so we can obtain
                                                	// their display name.
                                                	if (rpl.mPersons != null) {
	                                                    for (int j=0; j<rpl.mPersons.length; j++) {
	                                                    	// if they are the same, assign their
	                                                    	// display name (CN) to curName and
	                                                    	// then break out of the for loop.
	                                                        if(rpl.mPersons[j].getContactId().equals(p.getContactId())) {
	                                                            // mNames is indexed by the position in mPersons: it
	                                                            // holds the names whose person resolved.
	                                                            curName = rpl.mNames[j];
	                                                            // Stops at the first person with a matching contact
	                                                            // id; the break below then ends the outer search
	                                                            // after the first record for this uid, whether or
	                                                            // not the person was found.
	                                                            break;
	                                                        }
	                                                    }
                                                	}
                                                    break;
                                                }
                                            }
                                            // An empty name means the person is not in this
                                            // window's record, so no callback is made.
                                            if(curName.equals("")) return; // abort unless we have their name
                                            PropertyContainer propContainer = new PropertyContainer(
                                            		p.getCommunityId(),
                                                    event.getPropertyName(),
                                                    "" + event.getOldValue(),
                                                    "" + event.getNewValue(),
                                                    curName);
                                            // Status changes go to statusCallback and all other
                                            // passed changes, here statusText, go to
                                            // statusTextCallback.
                                            if(event.getPropertyName().equals("status"))
                                                handleCallback(statusCallback, propContainer);
                                            else
                                                handleCallback(statusTextCallback, propContainer);
                                        }
                                    }});
                            }
                        }};
                    // pers and persNames grow together, so index j means the same person in both;
                    // e.g. names {"a","b"} with only "a" resolving gives pers [Pa] and persNames
                    // ["a"].
                    ArrayList<Person> pers = new ArrayList<Person>();
                    ArrayList<String> persNames = new ArrayList<String>();
                    for (int i=0; i<names.length; i++) {
                        final String curName = names[i];
                        
                        
                        // Each name is resolved against the current community, not against commId.
                        final Person person = (Person)UserNameResolver.getLiveName(curName, getCommunity());
                        if (person != null) {
                            pers.add(person);
                            persNames.add(curName);
                            // The same listener instance is attached to every resolved person of
                            // this window.
                            person.addPropertyChangeListener(rpl.mListener);
                            // Sends the initial state once per resolved person, using "0" and ""
                            // as the old values so the page receives current status and message
                            // before any change event.
                            Display.getDefault().asyncExec(new Runnable() {
                                public void run() {
                                    PropertyContainer propContainer = new PropertyContainer(
                                    		person.getCommunityId(),
                                            "status",
                                            "0",
                                            ""+person.getStatus(),
                                            curName);
                                    handleCallback(statusCallback, propContainer);
                                    propContainer = new PropertyContainer(
                                    		person.getCommunityId(),
                                            "statusText",
                                            "",
                                            person.getStatusMessage(),
                                            curName);
                                    handleCallback(statusTextCallback, propContainer);
                                }});
                        }
                    }
                    // Store the returned persons and their display names (CN)
                    rpl.mPersons = pers.toArray(new Person[0]);
                    // Callers index this array in step with mPersons, so only the names whose
                    // person resolved are stored.
                    rpl.mNames = persNames.toArray(new String[0]);
                    
                }
                catch (Exception se) {
                	if(logger.isLoggable(Level.FINE))
                    	logger.log(Level.FINE,"registerNamesForAwareness exception",se);
                    // Failures are logged at FINE and printed; the job still reports OK, so a
                    // failed registration is not retried.
                    se.printStackTrace();
                }
                return Status.OK_STATUS;
            }};
        job.setSystem(true);
        // The job starts after a delay of 1000 milliseconds, so the initial awareness callbacks
        // arrive at least that late and after this method has returned.
        job.schedule(1000);
        
    	if(logger.isLoggable(Level.FINE))
    		logger.log(Level.FINE,"registerNamesForAwareness end");
    }
    
    /**
     * Creates a firefox browser; relative URLs are resolved against the advanced server base URL
     * @param uid
     * @param strURL
     * @param strTitle
     * @param width
     * @param height
     */
    public static void LaunchShellBrowser(String uid, String strURL, String strTitle, int width, int height) {
    	
    	final String str = strURL.startsWith("http") ? strURL : HTTPUtils.getAdvancedServerBaseUrl()+strURL;
    	
    	// Passes this class to the shared launcher along with the resolved URL.
    	JSServiceBridgeUtils.LaunchShellBrowser(uid, str, strTitle, width, height, JSServiceBridge.class);
    	
    }
    
    /**
     * Closes a firefox xulrunner window
     * @param uid
     */
    public static void closeXULRunnerWindow(String uid) {
    	// Delegates unchanged to the shared utility implementation.
    	JSServiceBridgeUtils.closeXULRunnerWindow(uid);
    }
    
    public static void unregisterNamesForAwareness(String windowUid) { 
    	// Delegates unchanged to the shared implementation for the given window uid.
    	JSServiceBridgeUtils.unregisterNamesForAwareness(windowUid);
    }
    
    /**
     * Sends an email to this person
     * @param userId
     */
    public static void sendEmail(final String userId) {
        // Resolution happens in the job, and the e-mail action runs on the UI thread with the
        // resolved contact id.
        Job job = new Job("resolve email id") {
            protected IStatus run(IProgressMonitor monitor) {
                // A name that cannot be resolved sends no e-mail.
                Person person = (Person)UserNameResolver.getLiveName(userId,getCommunity());
                if (person == null)
                    return Status.OK_STATUS;
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        SingleSendEmailAction sea = new SingleSendEmailAction();
                        // The action is given the contact id of the resolved person rather than
                        // the name passed in.
                        sea.strId = person.getContactId();   
                        sea.run();
                        }});
                return Status.OK_STATUS;
            }
        };
        job.setSystem(true);
        job.schedule();
     }
    
    
} // end of JSServiceBridge class
