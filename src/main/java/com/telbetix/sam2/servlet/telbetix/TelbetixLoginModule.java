/*
 * Maps each HTTP request to a caller identity for the container, based on the session.
 * validateRequest reads the User stored under AUTHENTICATED_USER_KEY and hands caller and group
 * principal callbacks to the handler received in initialize. Without a stored user, it reports the
 * caller "anonymous" in group "public". initialize must run first, or getHandler returns null
 * during validation.
 */
package com.telbetix.sam2.servlet.telbetix;

import com.telbetix.sam2.servlet.telbetix.auth.Group;
import com.telbetix.sam2.servlet.telbetix.auth.User;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.MessagePolicy;
import javax.security.auth.message.callback.CallerPrincipalCallback;
import javax.security.auth.message.callback.GroupPrincipalCallback;
import javax.security.auth.message.module.ServerAuthModule;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TelbetixLoginModule implements ServerAuthModule {

	/**
	 * When this map key holds "true", the container is asked to keep the established identity for
	 * the session on later requests.
	 */
	private static final String REGISTER_SESSION = "javax.servlet.http.registerSession";
	
	// Session attribute holding the authenticated User
	public final static String AUTHENTICATED_USER_KEY = "it.zenviro.sam2.telbetix.AUTHENTICATED_USER_KEY";

	private static final Class<?>[] SUPPORTED_MESSAGE_TYPES = new Class[] {
			HttpServletRequest.class, HttpServletResponse.class };
	private CallbackHandler handler;

	public TelbetixLoginModule() {
	}
	
	@Override
	public Class<?>[] getSupportedMessageTypes() {
		return SUPPORTED_MESSAGE_TYPES;
	}

	@Override
	public void initialize(MessagePolicy requestPolicy,
			MessagePolicy responsePolicy, CallbackHandler h, Map options)
			throws AuthException {
		handler = h;
	}

	@Override
	public AuthStatus validateRequest(MessageInfo messageInfo,
			Subject clientSubject, Subject serviceSubject)
			throws AuthException {
		final HttpServletRequest request = (HttpServletRequest) messageInfo.getRequestMessage();
		// Verify session
		HttpSession httpSession = request.getSession(false);
		// getSession(false) avoids creating a session for anonymous requests, so a missing session
		// and a missing attribute both yield no user.
		User u = (null==httpSession) ? null : (User) httpSession.getAttribute(AUTHENTICATED_USER_KEY);
		Callback[] callbacks = null;
		// Registration is requested only when the container's current principal is absent or named
		// differently. For example, right after login the principal is still "anonymous" while u
		// is "alice".
		if (null != u) {
			// user was already authenticated
			callbacks = new Callback[] {
					new CallerPrincipalCallback(clientSubject, u.getName()),
					new GroupPrincipalCallback(clientSubject,
							extractGroups(u.getGroups())) };
			// Register the session, mapping it to a specific HTTP response
			if (null==request.getUserPrincipal() || !u.getName().equals(request.getUserPrincipal().getName())) {
				// User has just authenticated
				messageInfo.getMap().put(REGISTER_SESSION, Boolean.TRUE.toString());
			}
		} else {
			// user is logged-out or not-logged-in yet
			callbacks = new Callback[] {
					new CallerPrincipalCallback(clientSubject, "anonymous"),
					new GroupPrincipalCallback(clientSubject, new String[] { "public" }) };
			// Register the session, mapping it to a specific HTTP response
			if (null==request.getUserPrincipal()) {
				// An anonymous caller is registered only when no principal is set yet.
				messageInfo.getMap().put(REGISTER_SESSION, Boolean.TRUE.toString());
			}
		}
		
		try {
			getHandler().handle(callbacks);
		} catch (IOException | UnsupportedCallbackException e) {
			// The interface only allows AuthException, so the cause is wrapped. initCause returns
			// Throwable, which is why the cast is needed.
			throw (AuthException) new AuthException().initCause(e);
		}
		// No request is rejected here, including anonymous ones.
		return AuthStatus.SUCCESS;
	}

	@Override
	public AuthStatus secureResponse(MessageInfo messageInfo,
			Subject serviceSubject) {
		// The response is passed through unchanged.
		return AuthStatus.SEND_SUCCESS;
	}

	@Override
	public void cleanSubject(MessageInfo messageInfo, Subject subject) {
	}

	/* ********* *
	 * UTILITIES *
	 * ********* */
	
	CallbackHandler getHandler() {
		return handler;
	}

	void setHandler(CallbackHandler handler) {
		this.handler = handler;
	}

	/**
	 * Copies names in the set's iteration order into an array sized to the set. An empty set gives
	 * an empty array.
	 */
	private static String[] extractGroups(final Collection<Group> gs) {
		final String[] groups = new String[gs.size()];
		int i = 0;
		for (final Group g : gs) {
			groups[i++] = g.getName();
		}
		return groups;
	}

}
