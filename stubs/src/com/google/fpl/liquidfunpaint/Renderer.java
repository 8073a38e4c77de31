/*
 * Stand-in for LiquidFun Paint's Renderer and the LiquidFun particle world that it simulates (the engine and the
 * OpenGL renderer are not rebuilt here). It draws nothing; its world is the list of the particles poured so far.
 */
package com.google.fpl.liquidfunpaint;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Renderer implements GLSurfaceView.Renderer {

    private static final Renderer sInstance = new Renderer();
    public int totalFrames = 0;
    private final ArrayList<Particle> mParticles = new ArrayList<Particle>();

    private static class Particle {
        private final int color;
        private final float x, y;

        private Particle(int color, float x, float y) {
            this.color = color;
            this.x = x;
            this.y = y;
        }
    }

    public static Renderer getInstance() {
        return sInstance;
    }

    public void init(Activity activity) {
    }

    public void startSimulation() {
    }

    // Empty the world :
    public void reset() {
        mParticles.clear();
    }

    // Add one particle to the world, return how many it holds :
    public int addParticle(int color, float x, float y) {
        mParticles.add(new Particle(color, x, y));
        return mParticles.size();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        totalFrames++;
    }
}
