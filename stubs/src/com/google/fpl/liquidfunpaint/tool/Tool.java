/*
 * Stand-in for LiquidFun Paint's tools: a touch pours particles of the tool's colour into the Renderer's world.
 */
package com.google.fpl.liquidfunpaint.tool;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.fpl.liquidfunpaint.Renderer;

import java.util.EnumMap;

public class Tool {

    private static final String TAG = Tool.class.getSimpleName();
    private static final EnumMap<ToolType, Tool> sTools = new EnumMap<ToolType, Tool>(ToolType.class);
    private int mColor;

    public enum ToolType {
        WATER
    }

    static {
        for (ToolType type : ToolType.values()) {
            sTools.put(type, new Tool());
        }
    }

    public static Tool getTool(ToolType type) {
        return sTools.get(type);
    }

    public void setColor(int color) {
        mColor = color;
    }

    // Pour a particle where the screen is touched :
    public void onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int count = Renderer.getInstance().addParticle(mColor, event.getX(), event.getY());
            Log.i(TAG, String.format("poured #%08x at %.0f,%.0f: %d particles", mColor, event.getX(), event.getY(), count));
        }
    }
}
