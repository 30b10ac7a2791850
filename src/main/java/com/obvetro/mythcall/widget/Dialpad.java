/*
 * Builds a phone keypad from an inflated layout and reports each key press as a key code plus a
 * key index. keyMap links each button id to its index and code, and onFinishInflate attaches this
 * view as the click listener of each mapped child it finds. onClick then looks the id up and
 * passes both values to the registered listener. Clicks arriving with no listener set are dropped.
 */
package com.obvetro.mythcall.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obvetro.mythcall.R;

import java.util.HashMap;
import java.util.Map;

public class Dialpad extends FrameLayout implements View.OnClickListener {
    private OnDialKeyListener listener;

    // button id -> {key index, KeyEvent key code}
    @SuppressLint("UseSparseArrays")
    private final static Map<Integer, int[]> keyMap;

    static {
        keyMap = new HashMap<Integer, int[]>();
        // Codes 7 to 16 match KeyEvent.KEYCODE_0 to KEYCODE_9, with 17 and 18 for star and pound;
        // star takes index 10 and pound 11.
        keyMap.put(R.id.button0, new int[]{0, 7});
        keyMap.put(R.id.button1, new int[]{1, 8});
        keyMap.put(R.id.button2, new int[]{2, 9});
        keyMap.put(R.id.button3, new int[]{3, 10});
        keyMap.put(R.id.button4, new int[]{4, 11});
        keyMap.put(R.id.button5, new int[]{5, 12});
        keyMap.put(R.id.button6, new int[]{6, 13});
        keyMap.put(R.id.button7, new int[]{7, 14});
        keyMap.put(R.id.button8, new int[]{8, 15});
        keyMap.put(R.id.button9, new int[]{9, 16});

        keyMap.put(R.id.buttonpound, new int[]{11, 18});
        keyMap.put(R.id.buttonstar, new int[]{10, 17});

    }

    public Dialpad(Context context) {
        super(context);
        inflateLayout(context);
        onFinishInflate();

    }

    private void dispatchKey(int id) {
        if (listener != null && keyMap.containsKey(id)) {
            int[] data = keyMap.get(id);
            // The listener receives the key code first and the index second, the reverse of the
            // array's order.
            listener.onDialKey(data[1], data[0]);
        }
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.dialpad, this, true);
    }

    @Override
    protected void onFinishInflate() {
        // Runs when this view itself is inflated from XML, and is called directly by the
        // one-argument constructor; in both cases the children added by
        // inflateLayout exist. Each mapped id must be a LinearLayout, or the cast fails.
        super.onFinishInflate();
        for (Integer id : keyMap.keySet()) {
            LinearLayout layout = (LinearLayout) findViewById(id);
            // A mapped id missing from the layout is skipped instead of causing a failure.
            if(layout!=null)
                layout.setOnClickListener(this);
        }

    }


    public interface OnDialKeyListener {
        void onDialKey(int keyCode, int keyIndex);
    }

    boolean forceWidth=false;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With forceWidth on, the width is the spec's size whatever its mode, while the height
        // stays as FrameLayout measured it.
        if(forceWidth){
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getMeasuredHeight());
        }
    }

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    @Override
    public void onClick(View v) {
        dispatchKey(v.getId());
    }

    public void setForceWidth(boolean forceWidth) {
        this.forceWidth = forceWidth;
    }

    public void setOnDialKeyListener(OnDialKeyListener listener) {
        this.listener = listener;
    }

}
