// Stand-in for Better Pickers' RadialPickerLayout; only its type is used (the time listener's first argument).
package com.doomonafireball.betterpickers.radialtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RadialPickerLayout extends FrameLayout {

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
