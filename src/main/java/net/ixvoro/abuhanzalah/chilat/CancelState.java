/*
 * Declares four load or save states; no logic here orders them.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Progress of a playlist file's load or save, which the main thread may cancel.
 */
public enum CancelState {
    PENDING, RUNNING, FINISHED, CANCELLED
}
