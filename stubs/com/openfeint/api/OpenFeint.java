/*
 * Stand-in for the OpenFeint SDK, which the game brings: not the real SDK, only
 * what the pay dialog calls, plus initialising it with an app id and signing a
 * user in. Left out of the library's jar.
 */
package com.openfeint.api;

import com.openfeint.internal.OpenFeintInternal;

public class OpenFeint {
	private static User currentUser;

	/** Initialises OpenFeint for the game's app id; a null id leaves it uninitialised. */
	public static void initialize(String appID) {
		OpenFeintInternal.initialize(appID);
	}

	/** Signs the user with this id in, or signs out with null. */
	public static void login(String userID) {
		currentUser = userID == null ? null : new User(userID);
	}

	public static boolean isUserLoggedIn() {
		return currentUser != null;
	}

	public static User getCurrentUser() {
		return currentUser;
	}

	public static class User {
		private final String userID;

		User(String userID) {
			this.userID = userID;
		}

		public String userID() {
			return userID;
		}
	}
}
