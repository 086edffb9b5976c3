/*
 * Draws its text in white whose opacity falls as a seek fraction rises, and swaps the drop shadow
 * colour at the halfway point. Both constructors start fully opaque by seeking to 0.
 */
package com.brarebex.modogame.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brarebex.modogame.R;

public class AlphaTextView extends TextView {

    private static final int COLOR_LIMIT = 0xFF;

    public AlphaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AlphaTextView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setSeek(0);
    }

    public void setSeek(float currAlpha) {
        setSeek(currAlpha, true);
    }

    public void setSeek(float currAlpha, boolean isContainTextColor) {
        // The fraction maps inversely to alpha, is truncated, then reshaped. For example, 0 gives
        // 255; 0.5 gives 127, then 95 after the three-quarter scaling; 0.97 gives 7, which snaps
        // to 0; and negative input clamps to 255.
        int alpha = (int) ((1 - currAlpha) * COLOR_LIMIT);
        // 当alpha大于255或小于10时，将alpha合理限定边界
        if (alpha > COLOR_LIMIT) {
            alpha = COLOR_LIMIT;
        } else if (alpha < 10) {
            alpha = 0;
        } else if (alpha < 200) {
            alpha = alpha * 3 / 4;
        }
        if (currAlpha < 0.5f) {
            setShadowLayer(1, 1.0f, 0.5f, getResources().getColor(R.color.preview_shadow_color));
        } else {
            setShadowLayer(1, 1.0f, 0.5f, getResources().getColor(R.color.preview_shadow2_color));
        }
        if (isContainTextColor) {
            setTextColor(Color.argb(alpha, COLOR_LIMIT, COLOR_LIMIT, COLOR_LIMIT));
        }
    }

}
