/*
 * Tests UserNameResolver against the host that UtilsHost.start sets up once, where the IM
 * community is signed in as alice. Each test sets the resolve timeout before it looks anything up.
 * A test changes the shared host state in one of two ways: it takes the live name service out of
 * ServiceHub, or it signs the community out. It restores that state in a finally block, so later
 * tests see the host as it was. After each test the RTC dispatchers are stopped, so no session
 * opened by a test outlasts it.
 */
package com.ibm.rtc.web.utils;

import static com.ibm.rtc.web.utils.UtilsHost.*;
import static org.junit.Assert.*;

import com.ibm.collaboration.realtime.im.community.CommunityImpl;
import com.ibm.collaboration.realtime.people.PersonImpl;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.rcp.realtime.livenames.LiveNameService;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** User name resolution. Resolved names are kept for the run, so each test asks its own. */
public class UserNameResolverTest {

	@BeforeClass
	public static void host() throws Exception {
		// start is synchronized and does nothing once its server exists, so every test class that
		// calls it shares one host.
		start();
	}

	@After
	public void stopSession() {
		// Stops the dispatchers that session(...) or an earlier lookup started, so the next test
		// begins without them.
		HTTPUtils.stopRtcDispatchers();
	}

	@Test
	public void resolvesByLiveNameAndDirectory() {
		UserNameResolver.setResolveTimeout(3000);
		assertEquals("CN=Alice Adams/O=Example", UserNameResolver.resolveUserNameToId("alice"));
		assertEquals("Bob Brown", UserNameResolver.resolveUserNameToDisplayName("bob@example.com"));
		assertEquals("CN=Carole King/O=Example", UserNameResolver.resolveUserNameToId("carole@example.com", community));
		// "carol" is in Carole King's and Carol Clark's names: the advanced server's search decides
		session(direct("alice", "alicepw"));
		assertEquals("Carol Clark", UserNameResolver.resolveUserNameToDisplayName("carol", community));
		// and she gets the directory info of her own hit, not of the first
		PersonImpl carol = (PersonImpl) UserNameResolver.getLiveName("carol", community);
		assertEquals("carol@example.com", carol.getDirectoryInfo().email);
	}

	@Test
	public void unknownNameComesBackAsGiven() throws Exception {
		UserNameResolver.setResolveTimeout(500);
		// With a 500 ms timeout, a name no lookup knows is returned unchanged rather than as null.
		assertEquals("nobody", UserNameResolver.resolveUserNameToId("nobody"));
		assertEquals("zed", UserNameResolver.resolveUserNameToDisplayName("zed", community));
		// and so without the client's live name service
		Field field = ServiceHub.class.getDeclaredField("services");
		// The services field is read by reflection; setAccessible lets get read it whatever its
		// access modifier.
		field.setAccessible(true);
		Map services = (Map) field.get(null);
		// remove hands back the registered service, which finally puts back; without that, every
		// later lookup would run without live names.
		Object liveNames = services.remove(LiveNameService.SERVICE_TYPE);
		try {
			assertEquals("dave", UserNameResolver.resolveUserNameToId("dave"));
		} finally {
			services.put(LiveNameService.SERVICE_TYPE, liveNames);
		}
	}

	@Test
	public void unansweredLookupTimesOutButKnownNamesStay() {
		UserNameResolver.setResolveTimeout(500);
		// Resolving this address while signed in makes it a known name; the last assertion needs
		// it after sign-out.
		assertNotNull(UserNameResolver.getLiveName("carol@example.com"));
		((CommunityImpl) community).setSignedIn(false);
		try {
			long started = System.currentTimeMillis();
			// Signed out, bob's lookup gets no answer, so getLiveName gives null only after
			// waiting out the whole 500 ms timeout.
			assertNull(UserNameResolver.getLiveName("bob", community));
			assertTrue(System.currentTimeMillis() - started >= 500);
			assertEquals("Carol Clark", UserNameResolver.getLiveName("carol@example.com", community).getDisplayName());
		} finally {
			((CommunityImpl) community).setSignedIn(true);
		}
	}
}
