/*
 * Resolves a user name to a contact id or display name by getting a LiveName and reading one of
 * its fields. Results are cached in a static map keyed by the HTML-unescaped name. Without a
 * community, the name goes to the LiveNameService resolver. With a community, it goes through that
 * community's directory user lookup. Both calls are asynchronous: a listener stores the result in
 * a ValueHolder, sets its done flag and notifies it, while the calling thread waits on that holder
 * for up to RESOLVE_TIMEOUT milliseconds.
 */
package com.ibm.rtc.web.utils;

import com.ibm.collaboration.realtime.contacts.search.ContactInfo;
import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.contacts.search.DirectoryService;
import com.ibm.collaboration.realtime.contacts.search.DirectoryServiceFactory;
import com.ibm.collaboration.realtime.contacts.search.Lookup;
import com.ibm.collaboration.realtime.contacts.search.LookupEvent;
import com.ibm.collaboration.realtime.contacts.search.LookupListener;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.people.PeopleService;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.servicehub.ServiceException;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.rcp.realtime.livenames.LiveName;
import com.ibm.rcp.realtime.livenames.LiveNameListener;
import com.ibm.rcp.realtime.livenames.LiveNameResolver;
import com.ibm.rcp.realtime.livenames.LiveNameService;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringEscapeUtils;

public class UserNameResolver {
	private static Logger logger = Logger
			.getLogger(UserNameResolver.class.getName());
	/**
	 * Maximum wait per resolution, in milliseconds (10000 means 10 seconds). It is read at each
	 * wait, so setResolveTimeout affects every later call.
	 */
	private static long RESOLVE_TIMEOUT = 10000L;

	/**
	 * Selectors passed to setInfoType: 1 reads the contact id, 2 reads the display name.
	 */
	public static int TYPE_ID = 1;
	public static int TYPE_DISPLAY_NAME = 2;

	// Cache of resolved live names, keyed by the unescaped user name
	private static HashMap advancedUsers = new HashMap(20);

	/**
	 * Object.wait treats 0 as waiting until notified with no time limit, and throws
	 * IllegalArgumentException for a negative value.
	 */
	public static void setResolveTimeout(long timeout){
		RESOLVE_TIMEOUT = timeout;
	}

	public static String resolveUserNameToId(String userName) {
		return resolveUserInfo(userName, TYPE_ID);
	}

	public static String resolveUserNameToDisplayName(String userName, Community community) {
		return resolveUserInfo(userName, community, TYPE_DISPLAY_NAME);
	}
	public static String resolveUserNameToId(String userName, Community community) {
		return resolveUserInfo(userName, community, TYPE_ID);
	}

	public static String resolveUserNameToDisplayName(String userName) {
		return resolveUserInfo(userName, TYPE_DISPLAY_NAME);
	}

	/**
	 * A null community delegates to the service-hub path. A null userName, a missing directory
	 * factory, a timeout, a failed lookup or an interrupt all yield null.
	 */
	public static LiveName getLiveName(String userName, Community community){
		if (community == null) {
			return getLiveName(userName);
		}
		if (userName != null) {
			userName = StringEscapeUtils.unescapeHtml(userName);
			// The cache is keyed only by name, so an entry stored by either getLiveName variant is
			// returned here whatever the community.
			LiveName ln = (LiveName) advancedUsers.get(userName);
			if(ln != null) {
				return ln;
			} else {
				DirectoryServiceFactory dirFactory = null;

				// Any failure to get the factory is swallowed. dirFactory stays null and the
				// method falls through to return null.
				try{
					dirFactory = (DirectoryServiceFactory) community.getService(DirectoryServiceFactory.SERVICE_TYPE);
				}catch(Exception ex){

				}
				if(dirFactory != null){
					DirectoryService dirSvc = dirFactory.getDirectoryService(community.getRtcSession());
					Lookup lookup = dirSvc.createUserLookup();
					// One holder serves as both the result slot and the monitor that the listener
					// notifies. The listener is registered before lookup is called so that no
					// event can be missed.
					final ValueHolder valueHolderAndMutex = new ValueHolder();
					LookupListener listener = getLookupListener(valueHolderAndMutex, lookup);
					lookup.addLookupListener(listener);
					lookup.lookup(userName);
					try {
						// If the listener already ran during lookup, the result is used without
						// locking or waiting.
						if (valueHolderAndMutex.liveName == null) {
							synchronized (valueHolderAndMutex) {
								// The done flag is set under the same monitor before notify.
								// Checking it here prevents waiting a full timeout when the
								// notification came between the check above and this lock.
								if (!valueHolderAndMutex.done)
									valueHolderAndMutex.wait(RESOLVE_TIMEOUT);
								// liveName is still null after a timeout, or after a lookup that
								// completed with no contacts.
								if(valueHolderAndMutex.liveName == null) {
									if (logger.isLoggable(Level.FINE)) {
										logger.fine("resolveUserInfo: Timed out waiting to lookup contact id for " + userName);
									}
									return null;
								} else {
									advancedUsers.put(userName, valueHolderAndMutex.liveName);
									return valueHolderAndMutex.liveName;
								}
							}
						} else {
							advancedUsers.put(userName, valueHolderAndMutex.liveName);
							return valueHolderAndMutex.liveName;
						}						
					} catch (InterruptedException e) {
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("resolveUserInfo: Failed to retrieve contact id for " + userName);
						}
						// The interrupt flag is restored so that callers can still see it. The
						// method then returns null.
						Thread.currentThread().interrupt();
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Returns an already resolved LiveName from the service when one exists. Otherwise it
	 * registers a resolver listener, calls resolve, and waits as the community variant does. A
	 * ServiceException when getting the service is logged and yields null.
	 */
	public static LiveName getLiveName(String userName){
		if (userName != null) {
			// Unescaping makes "Smith &amp; Co" and "Smith & Co" share one cache entry, "Smith &
			// Co".
			userName = StringEscapeUtils.unescapeHtml(userName);
			LiveName ln = (LiveName) advancedUsers.get(userName);
			if(ln != null) {
				return ln;
			} else {
				LiveNameService liveNameSvc = null;
				try {
					liveNameSvc = (LiveNameService) ServiceHub
					.getService(LiveNameService.SERVICE_TYPE);
				} catch (ServiceException e) {
					if (logger.isLoggable(Level.WARNING)) {
						logger.log(Level.WARNING, e.getMessage(), e);
					}
					return null;
				}
				LiveName liveName = liveNameSvc.getResolvedLiveName(userName);
				if(liveName != null) {
					advancedUsers.put(userName, liveName);
					return liveName;
				} else {
					final ValueHolder valueHolderAndMutex = new ValueHolder();
					LiveNameResolver resolver = liveNameSvc.getLiveNameResolver();
					// The listener disposes this resolver when it fires, so each call uses a fresh
					// resolver from the service.
					resolver.addLiveNameListener(getListener(valueHolderAndMutex, resolver));
					resolver.resolve(userName);
					try {
						if (valueHolderAndMutex.liveName == null) {
							synchronized (valueHolderAndMutex) {
								if (!valueHolderAndMutex.done)
									valueHolderAndMutex.wait(RESOLVE_TIMEOUT);
								if(valueHolderAndMutex.liveName == null) {
									if (logger.isLoggable(Level.FINE)) {
										logger.fine("resolveUserInfo: Timed out waiting to resolve contact id for " + userName);
									}
									return null;
								} else {
									advancedUsers.put(userName, valueHolderAndMutex.liveName);
									return valueHolderAndMutex.liveName;
								}
							}
						} else {
							advancedUsers.put(userName, valueHolderAndMutex.liveName);
							return valueHolderAndMutex.liveName;
						}						
					} catch (InterruptedException e) {
						if (logger.isLoggable(Level.FINE))
							logger.fine("resolveUserInfo: Failed to retrieve contact id for " + userName);
						Thread.currentThread().interrupt();
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * On failure this returns the caller's original userName, not the unescaped form, so callers
	 * always get a usable string. It also logs and prints the current stack trace to standard
	 * error.
	 */
	private static String resolveUserInfo(String userName, int type){
		StringBuffer resolvedUserInfo = new StringBuffer();

		LiveName liveName = getLiveName(userName);
		if (liveName == null) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info("resolveUserInfo: couldn't resolve user info for " + userName);
			}
			Thread.dumpStack();
			return userName;
		}
		setInfoType(type, resolvedUserInfo, liveName);
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("resolveUserInfo: Retrieved user info " + resolvedUserInfo + " for " + userName);
		}		
		return resolvedUserInfo.toString();
	}
	
	/**
	 * Same as the overload above, but resolution goes through getLiveName with the given
	 * community.
	 */
	private static String resolveUserInfo(String userName, Community community, int type){
		StringBuffer resolvedUserInfo = new StringBuffer();

		LiveName liveName = getLiveName(userName, community);
		if (liveName == null) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info("resolveUserInfo community: couldn't resolve user info for " + userName);
			}
			Thread.dumpStack();
			return userName;
		}
		setInfoType(type, resolvedUserInfo, liveName);
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("resolveUserInfo community: Retrieved user info " + resolvedUserInfo + " for " + userName);
		}		
		return resolvedUserInfo.toString();
	}
	
	/**
	 * Appends the contact id for TYPE_ID and the display name for TYPE_DISPLAY_NAME. Any other
	 * type appends nothing, so the caller returns an empty string.
	 */
	private static void setInfoType(int type, StringBuffer resolvedUserInfo,
			LiveName liveName) {
		if(type == TYPE_ID){
			resolvedUserInfo.append(liveName.getContactId());
		} else if (type == TYPE_DISPLAY_NAME) {
			resolvedUserInfo.append(liveName.getDisplayName());
		}
	}
	
	/**
	 * resolveFailed leaves liveName null, so the waiting caller returns null. statusChanged stores
	 * the resolved name first and then releases the waiter.
	 */
	private static LiveNameListener getListener(final ValueHolder valueHolderAndMutex, final LiveNameResolver liveNameResolver) {
		return new LiveNameListener() {
			public void resolveFailed(String lookupName, String communityId){
				if (logger.isLoggable(Level.INFO))
					logger.info("resolveFailed: lookupName: " + lookupName);
				cleanAndUnlock(valueHolderAndMutex, lookupName, liveNameResolver);
			}

			public void statusChanged(String lookupName, LiveName liveName){
				valueHolderAndMutex.liveName = liveName;
				cleanAndUnlock(valueHolderAndMutex, lookupName, liveNameResolver);
			}
			
			// Detaches from the resolver, stops tracking the name and disposes the resolver before
			// waking the waiter. This makes the listener fire at most once per resolver.
			private void cleanAndUnlock(Object mutex, String lookupName, LiveNameResolver liveNameResolver){
				liveNameResolver.removeLiveNameListener(this);
				liveNameResolver.ignore(new String[]{lookupName});
				liveNameResolver.dispose();
				synchronized (mutex) {
					valueHolderAndMutex.done = true;
					mutex.notify();
				}				
			}
		};
	}
	
	/**
	 * Handles one lookup event: it chooses one contact, turns it into a watched person and stores
	 * that person as the result. Done is set on every event, including one with no contacts.
	 */
	private static LookupListener getLookupListener(final ValueHolder valueHolderAndMutex, final Lookup lookup) {
		return new LookupListener() {

			public void handleLookupEvent(LookupEvent event) {
				ContactInfo[] infos = event.getContactInfos();
				if (infos != null && infos.length > 0) {
					ContactInfo oneInfo = null;
					// Matching is attempted only when the directory returns more than one contact.
					if (infos.length > 1) {
						oneInfo = matchLookupToResults(event.getLookupName(), infos);
					}
					// If there is one result, or no result matches, the first contact is used. For
					// example, with three results and no match, infos[0] is chosen.
					if (oneInfo == null) {
						oneInfo = infos[0];
					}
					PersonInternal onePerson = PeopleUtil.getPerson(oneInfo.getId(), oneInfo.getCommunityId(), false, true);
					if (logger.isLoggable(Level.INFO)) {
						logger.info("found user: " + event.getLookupName() + " is " + onePerson.getContactId());
					}
					PeopleService service = PeopleUtil.getPeopleService();
					service.refreshWatch(onePerson);
					// Directory info comes from the result that was picked.
					DirectoryInfo dirInfo = oneInfo.getDirectoryInfo();
					if (dirInfo != null)
						onePerson.setDirectoryInfo(dirInfo);
					valueHolderAndMutex.liveName = onePerson;
				}else if(infos == null && event.getFailedNames() != null){
					if (logger.isLoggable(Level.INFO)) {
						logger.info("lookup failed for " + event.getLookupName());
					}
				}
				cleanAndUnlock(valueHolderAndMutex, event.getLookupName(), lookup);
			}

			private void cleanAndUnlock(Object mutex, String lookupName, Lookup lookup){
				lookup.removeLookupListener(this);
				synchronized (mutex) {
					valueHolderAndMutex.done = true;
					mutex.notify();
				}				
			}
			
		};
	}
	
	/**
	 * Looks up an id attribute for the login name through HTTPUtils and returns the first contact
	 * whose person contact id equals it, ignoring case. For example, with three contacts where
	 * only the second matches, the second is returned. If the attribute is null or nothing
	 * matches, the method returns null.
	 */
	private static ContactInfo matchLookupToResults(
			String loginName,
			ContactInfo[] contacts) {
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "Entering matchLookupToResults({0})", loginName);
		}
		ContactInfo user = null;
		if (contacts != null && contacts.length > 0) {
			String lookupdn = HTTPUtils.getUserAttributeFromAdvanced(loginName, HTTPUtils.getSametimeIdAttribute());
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "matchLookupToResults: Advanced server lookup returned {0}", lookupdn);
			}
			if (lookupdn != null) {
				for (int i=0; i< contacts.length; i++) {
					PersonInternal p = PeopleUtil.getPerson(contacts[i].getId(), contacts[i].getCommunityId(), false, true);
					// A contact whose person cannot be obtained is skipped rather than stopping
					// the search.
					if (p != null && lookupdn.equalsIgnoreCase(p.getContactId())) {
						user = contacts[i];
						if (logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, "matchLookupToResults: found user {0}", p);
						}
						break;
					}
				}
			}
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "Exiting matchLookupToResults({0})", user);
		}
		return user;
	}
}
