package net.ixvoro.abuhanzalah.chilat;

/**
 * Shared instance, created through {@link AccessTokenHolder}.
 */
@SuppressWarnings("UnusedDeclaration")
public final class AccessToken
{
	private AccessToken()
	{
	}

	/**
	 * The byte parameter gives the holder a package-visible constructor while the no-argument one
	 * stays private.
	 */
	AccessToken(byte unused)
	{
		this();
	}
}
