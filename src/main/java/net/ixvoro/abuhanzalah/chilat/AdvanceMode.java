/*
 * Two-valued enum passed when a playlist advances, for example next(AdvanceMode.MANUAL) from the
 * next button.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Why the playlist moves to another track: the user asked, or a track ended.
 */
public enum AdvanceMode {
    MANUAL, AUTOMATIC
}
