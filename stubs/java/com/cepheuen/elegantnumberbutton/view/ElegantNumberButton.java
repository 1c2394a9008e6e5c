// Stand-in for ElegantNumberButton (which no registry serves), written for this app's calls.
package com.cepheuen.elegantnumberbutton.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A "-" button, a number and a "+" button in a row; the buttons step the number between 1 and Integer.MAX_VALUE. */
public class ElegantNumberButton extends LinearLayout {

    private static final int MIN = 1;
    private static final int MAX = Integer.MAX_VALUE;

    private final TextView numberView;
    private int number = MIN;

    /**
     * Only LinearLayout reads attrs here. The library's own attributes, such as initialNumber and
     * finalNumber, are ignored, so the range stays fixed.
     */
    public ElegantNumberButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        Button minus = new Button(context);
        minus.setText("-");
        numberView = new TextView(context);
        numberView.setGravity(Gravity.CENTER);
        Button plus = new Button(context);
        plus.setText("+");
        addView(minus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(numberView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(plus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                show(number - 1);
            }
        });
        plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                show(number + 1);
            }
        });
        show(number);
    }

    /** The number shown, as text. */
    public String getNumber() {
        return String.valueOf(number);
    }

    private void show(long value) {
        number = (int) Math.max(MIN, Math.min(MAX, value));
        numberView.setText(String.valueOf(number));
    }
}
