package net.ixvoro.abuhanzalah.chilat;

/**
 * Stand-in for the ad service's ad listener, which is not part of this build; no ad is ever
 * shown, so it has nothing to hear.
 */
public interface AdListener
{
}
