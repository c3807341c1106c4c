/*
 * Stand-in for the IM client's user directory (the host program that loads this plug-in; not
 * rebuilt). A lookup finds every user of stubs/users.txt whose login id, display name or e-mail
 * contains the looked-up text, ignoring case, and answers on its own thread. A lookup asked while
 * the community is signed out gets no answer.
 */
package com.ibm.collaboration.realtime.contacts.search;

import com.ibm.collaboration.realtime.im.community.CommunityImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.Users;

public class Directory implements DirectoryServiceFactory, DirectoryService {

	private final CommunityImpl community;

	/** The factory a community hands out. */
	public Directory() {
		this(null);
	}

	private Directory(CommunityImpl community) {
		this.community = community;
	}

	public DirectoryService getDirectoryService(Object rtcSession) {
		return new Directory((CommunityImpl) rtcSession);
	}

	public Lookup createUserLookup() {
		return new UserLookup(community);
	}

	private static class UserLookup implements Lookup {

		private final CommunityImpl community;
		private final List<LookupListener> listeners = new CopyOnWriteArrayList<LookupListener>();

		UserLookup(CommunityImpl community) {
			this.community = community;
		}

		public void addLookupListener(LookupListener listener) {
			listeners.add(listener);
		}

		public void removeLookupListener(LookupListener listener) {
			listeners.remove(listener);
		}

		public void lookup(final String name) {
			if (!community.isSignedIn()) {
				return;
			}
			Thread thread = new Thread(() -> answer(name), "directory lookup");
			thread.setDaemon(true);
			thread.start();
		}

		private void answer(String name) {
			String text = name.toLowerCase(Locale.ROOT);
			List<ContactInfo> hits = new ArrayList<ContactInfo>();
			for (Users.User user : Users.all()) {
				if (user.loginId.toLowerCase(Locale.ROOT).contains(text)
						|| user.displayName.toLowerCase(Locale.ROOT).contains(text)
						|| user.email.toLowerCase(Locale.ROOT).contains(text)) {
					hits.add(new ContactInfo(user.dn, community.getId(), new DirectoryInfo(user.email)));
				}
			}
			LookupEvent event = hits.isEmpty() ? new LookupEvent(name, null, new String[] { name })
					: new LookupEvent(name, hits.toArray(new ContactInfo[0]), null);
			for (LookupListener listener : listeners) {
				listener.handleLookupEvent(event);
			}
		}
	}
}
