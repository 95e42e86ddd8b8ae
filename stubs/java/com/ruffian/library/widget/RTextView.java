// Stand-in for the unserved library "RWidgetHelper" (com.ruffian.library.widget): a small working
// replacement on AppCompatTextView, written from this app's calls (plain TextView behaviour).
package com.ruffian.library.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RTextView extends AppCompatTextView {
    /**
     * Only the inflation constructor exists here. The corner, border and state-colour attributes
     * that RTextView draws are ignored.
     */
    public RTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
