package bg.market.replication;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.ClassUtils;

/**
 * Who makes a change - taken from the Spring Security context when it is present.
 *
 * <p>Without Spring Security on the class path, {@link #name()} yields {@code null}.
 */
final class CurrentUser {

	/** Whether Spring Security is on the class path. */
	private static final boolean SECURITY_PRESENT = ClassUtils.isPresent(
			"org.springframework.security.core.context.SecurityContextHolder",
			CurrentUser.class.getClassLoader());

	private CurrentUser() {
	}

	/**
	 * The current user's name, or {@code null} without Spring Security or without an
	 * authentication.
	 */
	static String name() {
		// SecurityAccess is loaded only when the guard holds, so its Spring Security references
		// never resolve on a class path without it.
		return SECURITY_PRESENT ? SecurityAccess.name() : null;
	}

	/** Keeps the Spring Security classes from being loaded unless they are present. */
	private static final class SecurityAccess {

		static String name() {
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			if (authentication == null) {
				return null;
			}
			Object principal = authentication.getPrincipal();
			if (principal != null) {
				// The "username" accessor is tried first, then "getUsername". A missing method, a
				// non-string result or a blank value falls through to the next.
				for (String accessor : new String[] {"username", "getUsername"}) {
					try {
						Object username = principal.getClass().getMethod(accessor).invoke(principal);
						if (username instanceof String text && !text.isBlank()) {
							return text;
						}
					} catch (ReflectiveOperationException ignored) {
						// try the next accessor
					}
				}
			}
			String name = authentication.getName();
			// Only the authentication name is cut to 128 characters. A username from the accessors
			// is returned at any length.
			return name != null && name.length() > 128 ? name.substring(0, 128) : name;
		}
	}
}
