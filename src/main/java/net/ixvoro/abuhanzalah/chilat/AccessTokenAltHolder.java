package net.ixvoro.abuhanzalah.chilat;

/**
 * Holds the shared {@link AccessTokenAlt}.
 */
final class AccessTokenAltHolder
{
	@SuppressWarnings("all") public static final AccessTokenAlt token = new AccessTokenAlt((byte) 0);
}
