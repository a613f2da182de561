package net.ixvoro.abuhanzalah.chilat;

/**
 * Holds the shared {@link AccessToken}.
 */
final class AccessTokenHolder
{
	/**
	 * Created once, when this holder class is first initialized.
	 */
	@SuppressWarnings("all") public static final AccessToken token = new AccessToken((byte) 0);
}
