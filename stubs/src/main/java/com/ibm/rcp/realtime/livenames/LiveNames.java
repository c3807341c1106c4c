/*
 * Stand-in for the IM client's live name service (the host program that loads this plug-in; not
 * rebuilt). A resolver resolves a login id, e-mail or dn to the person in the default community
 * (statusChanged) or reports resolveFailed, on its own thread. While the community is signed out
 * (or none is), a name asked gets no answer.
 */
package com.ibm.rcp.realtime.livenames;

import com.ibm.collaboration.realtime.im.community.CommunityImpl;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveNames implements LiveNameService {

	private final Map<String, LiveName> resolved = new ConcurrentHashMap<String, LiveName>();

	public LiveName getResolvedLiveName(String name) {
		return resolved.get(name);
	}

	public LiveNameResolver getLiveNameResolver() {
		return new Resolver();
	}

	private class Resolver implements LiveNameResolver {

		private final List<LiveNameListener> listeners = new CopyOnWriteArrayList<LiveNameListener>();

		public void addLiveNameListener(LiveNameListener listener) {
			listeners.add(listener);
		}

		public void removeLiveNameListener(LiveNameListener listener) {
			listeners.remove(listener);
		}

		public void resolve(final String name) {
			final CommunityImpl community = (CommunityImpl) CommunityUtil.getDefaultCommunity();
			if (community == null || !community.isSignedIn()) {
				return;
			}
			Thread thread = new Thread(() -> answer(name, community.getId()), "live name resolve");
			thread.setDaemon(true);
			thread.start();
		}

		private void answer(String name, String communityId) {
			LiveName liveName = PeopleUtil.getPerson(name, communityId, false);
			if (liveName != null) {
				resolved.put(name, liveName);
			}
			for (LiveNameListener listener : listeners) {
				if (liveName != null) {
					listener.statusChanged(name, liveName);
				} else {
					listener.resolveFailed(name, communityId);
				}
			}
		}

		/** Nothing to stop: a name is not watched once answered. */
		public void ignore(String[] names) {
		}

		public void dispose() {
			listeners.clear();
		}
	}
}
