package net.ixvoro.abuhanzalah.chilat;

/**
 * Shared instance, created through {@link AccessTokenAltHolder}.
 */
@SuppressWarnings("UnusedDeclaration")
public final class AccessTokenAlt
{
	private AccessTokenAlt()
	{
	}

	AccessTokenAlt(byte unused)
	{
		this();
	}
}
