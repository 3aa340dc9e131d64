/*
 * Exercises the login module end to end: JASPIC registration points Tomcat at it, the Application
 * servlet stands in for the web application, and get() drives requests over HTTP while carrying
 * one session cookie between calls. The static tomcat and cookie are shared by all tests, so each
 * HTTP test clears cookie first to start a new session. The last test calls the module directly to
 * check how a callback handler's failure surfaces.
 */
package com.telbetix.sam2.servlet.telbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telbetix.sam2.servlet.telbetix.auth.Group;
import com.telbetix.sam2.servlet.telbetix.auth.User;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.config.AuthConfigFactory;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.authenticator.NonLoginAuthenticator;
import org.apache.catalina.authenticator.jaspic.MessageInfoImpl;
import org.apache.catalina.authenticator.jaspic.SimpleAuthConfigProvider;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the module in embedded Tomcat 9, registered as conf/jaspic-providers.xml does, behind a
 * servlet that plays the web application.
 */
public class TelbetixLoginModuleTest {

	private static Tomcat tomcat;
	/**
	 * Only the name=value part of the last Set-Cookie; null makes the next request open a new
	 * session.
	 */
	private static String cookie;

	/** The web application's user: "alice" in groups "admins" and "users". */
	static class Alice implements User {
		public String getName() {
			return "alice";
		}

		public Set<Group> getGroups() {
			// Each group is a lambda giving its name, so the module can map groups to roles.
			return new HashSet<>(Arrays.<Group>asList(() -> "admins", () -> "users"));
		}
	}

	/** ?signin stores Alice, ?signout removes her; answers the caller and each role in ?roles. */
	static class Application extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			if (req.getParameter("signin") != null) {
				req.getSession().setAttribute(TelbetixLoginModule.AUTHENTICATED_USER_KEY, new Alice());
			} else if (req.getParameter("signout") != null) {
				req.getSession().removeAttribute(TelbetixLoginModule.AUTHENTICATED_USER_KEY);
			}
			String answer = req.getRemoteUser();
			// Every request must carry ?roles, so "roles=admins,public" for a signed-out session
			// yields "anonymous admins=false public=true".
			for (String role : req.getParameter("roles").split(",")) {
				answer += " " + role + "=" + req.isUserInRole(role);
			}
			resp.getWriter().print(answer);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Registered before Tomcat starts, for the HttpServlet layer and every application
		// context, so the authenticator finds the module on each request.
		AuthConfigFactory.getFactory().registerConfigProvider(new SimpleAuthConfigProvider(
				Collections.singletonMap("org.apache.catalina.authenticator.jaspic.ServerAuthModule.1",
						TelbetixLoginModule.class.getName()), null), "HttpServlet", null, "test");
		tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat");
		// Port 0 takes any free port; get() reads the real one back through getLocalPort().
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context context = tomcat.addContext("", null);
		// An authenticator valve has to be in the pipeline for Tomcat to consult the provider; the
		// context has no login configuration, hence NonLoginAuthenticator.
		context.getPipeline().addValve(new NonLoginAuthenticator());
		Tomcat.addServlet(context, "application", new Application()).addMapping("/");
		tomcat.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	/** Sends ?query with the session cookie, if any, keeps the cookie the response sets. */
	private static String get(String query) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ tomcat.getConnector().getLocalPort() + "/?" + query).openConnection();
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		// Opening the input stream sends the request, so the response headers can be read after
		// it.
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			String setCookie = c.getHeaderField("Set-Cookie");
			if (setCookie != null) {
				// Drops attributes such as Path so the value can be sent back as it is.
				cookie = setCookie.split(";")[0];
			}
			// Delimiting on the start of input makes next() return the whole body.
			return s.useDelimiter("\\A").next();
		}
	}

	@Test
	public void anonymousRequestGetsRegisteredSession() throws IOException {
		cookie = null;
		assertEquals("anonymous public=true", get("roles=public"));
		// Even with no user, the response must set a session cookie.
		assertTrue(cookie.startsWith("JSESSIONID="));
	}

	@Test
	public void signedInUserIsCallerInGroupRoles() throws IOException {
		cookie = null;
		get("signin&roles=public");
		// Sign-in happened on the previous request; the same session now yields alice with a role
		// for each of her groups, but not public.
		assertEquals("alice admins=true users=true public=false", get("roles=admins,users,public"));
	}

	@Test
	public void signingOutMakesSessionAnonymous() throws IOException {
		cookie = null;
		get("signin&roles=public");
		get("signout&roles=public");
		// The session survives sign-out but its caller reverts to anonymous.
		assertEquals("anonymous admins=false public=true", get("roles=admins,public"));
	}

	@Test
	public void callbackHandlerFailureBecomesAuthException() {
		IOException failure = new IOException("handler failed");
		TelbetixLoginModule module = new TelbetixLoginModule();
		module.setHandler(callbacks -> {
			throw failure;
		});
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> null);
		AuthException e = assertThrows(AuthException.class,
				() -> module.validateRequest(new MessageInfoImpl(request, null, false), new Subject(), null));
		// The handler's own IOException must be the cause, not a copy.
		assertSame(failure, e.getCause());
	}

}
