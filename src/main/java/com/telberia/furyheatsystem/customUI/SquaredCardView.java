package com.telberia.furyheatsystem.customUI;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

/**
 * Custom CardView that has equal width and height through measure in order to
 * have a card perfectly in square
 */
public class SquaredCardView extends CardView {

    public SquaredCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so height is measured under the width's
        // constraints and the card comes out square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
