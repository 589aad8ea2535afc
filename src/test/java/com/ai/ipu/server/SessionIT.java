/*
 * Runs one web app for the class with login, context and put entries on the test bean. login
 * answers a SESSION_ID, which later requests send inside their data. context answers what the bean
 * sees in its context data, and put stores VALUE there. The tests check that sessions stay apart,
 * that sub contexts keep their own data, and how unknown or absent ids are answered.
 */
package com.ai.ipu.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ailk.common.data.IData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sessions through ServletEngine: login, context data from the session, write-back, sub contexts. */
public class SessionIT {
	private static final String BEAN = "com.ai.ipu.server.beans.TestBean";
	/**
	 * The message expected for any unknown session or sub context id.
	 */
	private static final String TIMEOUT = "登陆超时,请重新登录";
	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebApp(WebApp.CLASSES + "server-data.xml", WebApp.dataXml(
				"<data name='login' class='" + BEAN + "' method='login'/>",
				"<data name='context' class='" + BEAN + "' method='context'/>",
				"<data name='put' class='" + BEAN + "' method='put'/>"));
	}

	@AfterClass
	public static void stop() throws Exception {
		app.close();
	}

	private static String login(String user) throws Exception {
		// The JSON is built by concatenation, so a user name must not hold quotes.
		return app.action("login", "{\"USER_NAME\":\"" + user + "\"}").getString("SESSION_ID");
	}

	private static IData call(String action, String sessionId, String value) throws Exception {
		// An empty value still sends VALUE as "".
		return app.action(action, "{\"SESSION_ID\":\"" + sessionId + "\",\"VALUE\":\"" + value + "\"}");
	}

	@Test
	public void sessionCarriesContextDataBetweenRequests() throws Exception {
		String alice = login("alice");
		String bob = login("bob");
		assertEquals("alice", call("context", alice, "").getString("USER_NAME"));
		call("put", alice, "x1");
		// A value put in one request is seen in the next request with the same session, but not in
		// bob's.
		assertEquals("x1", call("context", alice, "").getString("VALUE"));
		IData other = call("context", bob, "");
		assertEquals("bob", other.getString("USER_NAME"));
		assertNull(other.getString("VALUE"));
	}

	@Test
	public void subContextKeepsItsOwnData() throws Exception {
		String session = login("carol");
		// createSubContextData comes from the shipped config; its id is the session id, an
		// underscore and more.
		String sub = call("createSubContextData", session, "").getString("SUB_CONTEXT_ID");
		assertTrue(sub.startsWith(session + "_"));
		call("put", sub, "inSub");
		assertEquals("inSub", call("context", sub, "").getString("VALUE"));
		IData main = call("context", session, "");
		assertEquals("carol", main.getString("USER_NAME"));
		assertNull(main.getString("VALUE"));
		// Asked without a session, it answers the timeout message.
		assertEquals(TIMEOUT, app.action("createSubContextData", "{}").getString("X_RESULTINFO"));
	}

	@Test
	public void unknownSessionTimesOutAndNoneIsAnonymous() throws Exception {
		IData unknown = call("context", "nosuchsession", "");
		assertEquals("-1", unknown.getString("X_RESULTCODE"));
		assertEquals(TIMEOUT, unknown.getString("X_RESULTINFO"));
		// A real session id with an unknown suffix also times out.
		assertEquals(TIMEOUT, call("context", login("dave") + "_nosuchapp", "").getString("X_RESULTINFO"));
		// Sending no SESSION_ID at all is anonymous, with code 0 and no user.
		IData anonymous = app.action("context", "{}");
		assertEquals("0", anonymous.getString("X_RESULTCODE"));
		assertNull(anonymous.getString("USER_NAME"));
	}

	@Test
	public void pooledThreadsDoNotSeeTheLastRequest() throws Exception {
		String session = login("erin");
		// A session request alternates with an anonymous one twenty times; any context left on a
		// reused thread would show erin's name.
		for (int i = 0; i < 20; i++) {
			call("context", session, "");
			IData next = app.action("context", "{}");
			assertNull(next.getString("USER_NAME"));
		}
	}
}
