package net.ixvoro.abuhanzalah.chilat;

/**
 * Stand-in for an ad network of the ad service, which is not part of this build: unavailable, like
 * {@link NullNetwork1}.
 */
final class ZetaNetwork extends AdNetwork
{
}
