/*
 * Declares a single callback that a chooser asks before it acts on a selected activity.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Told when an activity is chosen from an {@link ActivityHistory}; returning true consumes the
 * choice, and no history is recorded.
 */
interface ActivityChooseListener {

    boolean onActivityChosen();
}
