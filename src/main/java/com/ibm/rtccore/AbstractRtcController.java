/*
 * Keeps a local copy of each space's shared lists and maps and keeps it in step with updates from
 * a server. Decoded updates go through applyUpdate, which checks a refresh against the space's
 * ContainerManager. They are then announced through the NotificationCenter as "Update" events, and
 * join, leave and joined state are announced the same way. A ContainerManager is created per space
 * name on first use, and a new space starts in the refresh-needed state, so its first update is
 * applied as a full snapshot. Subclasses supply getUpdate, which addJoinedSpace starts when the
 * first space is joined.
 */
package com.ibm.rtccore;

import com.ibm.rtccore.event.RtcControllerEvent;
import com.ibm.rtccore.notificationcenter.NotificationCenter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public abstract class AbstractRtcController implements RtcController {

	/* statics */
	private static final Logger logger = Logger.getLogger(AbstractRtcController.class.getName());

	/**
	 * Space name to ContainerManager, filled lazily by getContainerManagerForSpace; this class
	 * never removes entries.
	 */
	private Map containerManagersBySpacename = new HashMap();
	private NotificationCenter notificationCenter = null;
	private UpdateEncoder updateEncoder = null;
	/**
	 * Joined space names stored as name-to-name entries; only keys and size are read.
	 */
	private Map joinedSpaces = new HashMap();
	/**
	 * Last password given to join or rejoin for each space; leave does not clear it.
	 */
	private Map passwordsBySpace = new HashMap();
	private boolean loggedIn = false;
	private boolean governorEnabled = true;

	public AbstractRtcController(NotificationCenter notificationCenter,
			UpdateEncoder updateEncoder) {
		this.notificationCenter = notificationCenter;
		this.updateEncoder = updateEncoder;
	}

	/**
	 * Unlike join, this leaves the space's refresh flag alone, so the state already held is kept
	 * and the next update is handled by its own refresh flag.
	 */
	public void rejoin(String spaceName, String spacePassword) {
		passwordsBySpace.put(spaceName, spacePassword);
		getNotificationCenter().notify(this, "Joining",
				spaceName);
	}

	public void join(String spaceName, String spacePassword) {
		passwordsBySpace.put(spaceName, spacePassword);
		// The next update for this space is then applied as a refresh with no reconciling, and
		// until it arrives createRefreshUpdate returns null, so refresh() delivers nothing.
		getContainerManagerForSpace(spaceName).setRefreshNeeded(true);
		getNotificationCenter().notify(this, "Joining",
				spaceName);
	}

	public void leave(String spaceName) {
		// Only the joined entry is dropped and "Leave" sent; the space's ContainerManager and
		// stored password remain.
		removeJoinedSpace(spaceName);
	}

	protected void applyUpdates(List updateList) {
		Iterator iterator = updateList.iterator();
		// Each decoded element must be a DefaultUpdate, or the cast throws.
		while (iterator.hasNext())
			applyUpdate((DefaultUpdate) iterator.next());
	}

	protected synchronized void applyUpdate(DefaultUpdate update) {
		ContainerManager containerManager = getContainerManagerForSpace(update
				.getSpaceName());

		if (containerManager.isRefreshNeeded()) {
			// force this to be a refresh update until a refresh has been
			// applied.
			update.setRefresh(true);
			containerManager.setRefreshNeeded(false);
		} else {
			// Reconcile an incoming refresh with the current state: entries
			// missing from the refresh are removed and list entries already
			// known are dropped from the update.
			if (update.isRefresh()) {
				// The snapshot is taken before anything from this update is applied; the flag was
				// false above, so it is not null.
				DefaultUpdate currentUpdate = createRefreshUpdate(getContainerManagerForSpace(update
								.getSpaceName()));
				// Order matters: removes are worked out while the update still holds its list
				// adds, so a value present both locally and in the refresh is not removed.
				// Example: local list l holds x and the refresh adds x and y; no remove is made
				// for x, then the add of x is dropped, leaving only add y. A local map key a
				// missing from a refresh that changes b gets a remove, appended after the
				// refresh's own operations.
				createRemoveOperations(currentUpdate, update);
				removeDuplicateListOperations(currentUpdate, update);
			}
		}

		Iterator iterator = update.getOperations().iterator();
		while (iterator.hasNext()) {
			OperationMemento operation = (OperationMemento) iterator.next();
			getContainerManagerForSpace(update.getSpaceName()).applyOperation(
					operation);
		}
	}

	// Adds remove operations for every current entry that the update does not
	// contain.
	protected void createRemoveOperations(DefaultUpdate currentUpdate,
			DefaultUpdate update) {
		// Matching is by container name only: a map entry survives if the update has any operation
		// with that key there, and a list entry survives if any operation there has the same
		// value.
		Iterator iterator = new ArrayList(currentUpdate.getOperations())
				.iterator();
		while (iterator.hasNext()) {
			OperationMemento operation = (OperationMemento) iterator.next();
			String container = operation.getContainerName();
			String key = operation.getKey();
			String value = operation.getValue();

			if (operation.getContainerType().equals(OperationMemento.MAP_TYPE)) {
				if (!update.containsMapUpdate(container, key))
					update.addOperation(new OperationMemento(container,
							OperationMemento.MAP_TYPE,
							OperationMemento.REMOVE_OPERATION, key, value,
							operation.getTimeStamp()));
			} else if (operation.getContainerType().equals(
					OperationMemento.LIST_TYPE)) {
				if (!update.containsListUpdate(container, value))
					update.addOperation(new OperationMemento(container,
							OperationMemento.LIST_TYPE,
							OperationMemento.REMOVE_OPERATION, key,
							value, operation.getTimeStamp()));
			}
		}
	}

	// Removes list operations from the update whose values are already in the
	// current state.
	protected void removeDuplicateListOperations(DefaultUpdate currentUpdate,
			DefaultUpdate update) {
		Iterator iterator = new ArrayList(currentUpdate.getOperations())
				.iterator();
		while (iterator.hasNext()) {
			OperationMemento operation = (OperationMemento) iterator.next();
			// Each current list entry withdraws at most one matching add, so a value held twice
			// locally cancels two adds of it.
			if (operation.getContainerType().equals(OperationMemento.LIST_TYPE))
				update.removeListOperation(operation.getContainerName(),
						operation.getValue());
		}
	}

	protected synchronized DefaultUpdate createRefreshUpdate(
			ContainerManager containerManager) {
		DefaultUpdate update = null;

		// Returns null while a refresh is pending, since local state is then not a valid snapshot;
		// deliverUpdate(Update) ignores null.
		if (!containerManager.isRefreshNeeded()) {
			update = new DefaultUpdate(containerManager.getSpaceName());
			update.setRefresh(true);

			// Lists go first, all as adds, then every map entry as a change, each with its stored
			// timestamp.
			containerManager.addListOperations(update);
			containerManager.addMapOperations(update);
		}

		return update;
	}

	public void refresh(String spaceName) {
		// Re-announces the local snapshot to listeners only; nothing is applied. For a space that
		// has had no update yet, or right after join, nothing is delivered.
		deliverUpdate(createRefreshUpdate(getContainerManagerForSpace(spaceName)));
	}

	protected void deliverUpdate(String updateString) throws IOException {
		logger.finer("Update size " + updateString.length());
		logger.finer("Update " + updateString);
		// May throw IOException. The whole batch is applied before any listener is told, so
		// listeners see the state after all updates.
		List updateList = updateEncoder.decode(updateString);
		applyUpdates(updateList);
		deliverUpdates(updateList);
	}

	protected void deliverUpdates(List updateList) {
		Iterator iterator = updateList.iterator();
		while (iterator.hasNext()) {
			deliverUpdate((DefaultUpdate) iterator.next());
		}
	}

	protected void deliverUpdate(Update update) {
		if (update != null) {
			logger.info(update.toString());
			logger.finer("deliverUpdate - " + System.currentTimeMillis());
			getNotificationCenter().notify(this,
					"Update",
					new RtcControllerEvent(update));
		}
	}

	public NotificationCenter getNotificationCenter() {
		return notificationCenter;
	}

	protected synchronized ContainerManager getContainerManagerForSpace(
			String spaceName) {
		ContainerManager containerManager = (ContainerManager) containerManagersBySpacename
				.get(spaceName);
		if (containerManager == null) {
			containerManager = new ContainerManager(spaceName);
			containerManagersBySpacename.put(spaceName, containerManager);
		}
		return containerManager;
	}

	protected abstract void getUpdate();

	public synchronized void addJoinedSpace(String spaceName) {
		// Adding a name that is already present leaves the map unchanged.
		if (joinedSpaces.get(spaceName) == null)
			joinedSpaces.put(spaceName, spaceName);
		// Checked after the put, so getUpdate starts with the first joined space, and runs again
		// if that same only space is added again.
		if (getJoinedSpaceCount() == 1)
			getUpdate();
	}

	protected synchronized void removeJoinedSpace(String spaceName) {
		joinedSpaces.remove(spaceName);
		// Sends "Leave" even when the space was not joined.
		setJoined(spaceName, false);
	}

	protected synchronized void clearJoinedSpaces() {
		joinedSpaces.clear();
	}

	protected synchronized int getJoinedSpaceCount() {
		return joinedSpaces.size();
	}

	protected synchronized boolean isJoined(String spaceName) {
		if (joinedSpaces.get(spaceName) != null)
			return true;
		return false;
	}

	public void setJoined(String spaceName, boolean joined) {
		if (joined)
			getNotificationCenter().notify(this, "Joined",
					spaceName);
		else
			getNotificationCenter().notify(this, "Leave",
					spaceName);
	}

	// URL-encodes the string, using %20 instead of + for spaces.
	protected static String urlEncode(String unencodedString) {
		// Example: "a b+c" becomes "a+b%2Bc" from URLEncoder, then "a%20b%2Bc"; a literal plus is
		// already %2B, so the replace only touches encoded spaces. Null input returns null.
		String encodedString = null;
		if (unencodedString != null) {
			try {
				encodedString = URLEncoder.encode(unencodedString, "UTF-8");
			} catch (UnsupportedEncodingException encodingException) {
				encodingException.printStackTrace();
			}

			encodedString = encodedString.replaceAll("\\+", "%20");
		}
		return encodedString;
	}

	protected String appendSpacePasswordToUrl(String url, String spaceName) {
		System.out.println();
		String spacePassword = (String) passwordsBySpace.get(spaceName);
		// A null or empty password leaves url unchanged; otherwise it is appended after "&", so
		// url must already have a query string.
		if (spacePassword != null && !spacePassword.isEmpty()) {
			url += "&password=" + urlEncode(spacePassword);
		}
		return url;
	}

	protected String getSpacePassword(String spaceName) {
		return (String) passwordsBySpace.get(spaceName);
	}

	/**
	 * Update requests send governor=false only while this is false.
	 */
	public boolean isGovernorEnabled() {
		return governorEnabled;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}
}
