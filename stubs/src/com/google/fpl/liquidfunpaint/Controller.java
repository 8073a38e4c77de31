/*
 * Stand-in for LiquidFun Paint's Controller: it hands the touches on the world view to the tool that is set.
 */
package com.google.fpl.liquidfunpaint;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.google.fpl.liquidfunpaint.tool.Tool;

public class Controller implements View.OnTouchListener {

    private Tool mTool;

    public Controller(Activity activity) {
    }

    // Set the tool that touches use, null for none :
    public void setTool(Tool.ToolType type) {
        mTool = (type == null) ? null : Tool.getTool(type);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mTool != null) {
            mTool.onTouch(v, event);
        }
        return true;
    }

    // A pour lasts one touch event here, so reset, pause and resume have nothing to end or hold :
    public void reset() {
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
