/*
 * Depth-first, pre-order searches of a view tree from any root, such as a dialog's decor view.
 */
package com.example.myapplication;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Finds views in a window's tree. */
public final class TestViews {

    private TestViews() {
    }

    public static View findByText(View root, String text) {
        // contentEquals compares characters, so styled or spanned text still matches; the first
        // match in pre-order is returned, or null if none.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects every match in pre-order, the root included, so get(0) in the tests is the first
     * match found from the top.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> out = new ArrayList<T>();
        if (type.isInstance(root)) {
            out.add((T) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }
}
