/*
 * Its single method returns an array of class names, resolved with a Context.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.Context;

/**
 * Gives the simple class names of the screens a dashboard opens.
 */
public interface ClassNamesProvider {
    String[] getClassNamesArray(Context context);
}
