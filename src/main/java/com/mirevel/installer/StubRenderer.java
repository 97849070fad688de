/*
 * Reads the GL vendor and renderer strings when its surface is created and sends them, in a
 * HashMap under VENDOR and RENDERER, as a GPU_TYPE_QUERY_FINISHED message to the handler it was
 * built with. onSurfaceCreated runs on the GL thread, so sendMessage moves the result to the
 * handler's own thread; it runs again whenever the surface is recreated, sending another message.
 */
package com.mirevel.installer;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mirevel.downloader.Downloader;

import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class StubRenderer implements GLSurfaceView.Renderer {

    private Handler eventsHandler;

    public StubRenderer(Handler handler){
        eventsHandler = handler;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config){

        Message newMessage = Message.obtain();

        HashMap<String,String> gpuType = new HashMap<String,String>();
        gpuType.put("VENDOR", gl.glGetString(GL10.GL_VENDOR));
        gpuType.put("RENDERER", gl.glGetString(GL10.GL_RENDERER));

        newMessage.obj = gpuType;
        newMessage.what = Downloader.GPU_TYPE_QUERY_FINISHED;

        Log.i("Installer StubView","Video driver returned GPU VENDOR: " + gpuType.get("VENDOR"));
        Log.i("Installer StubView","Video driver returned GPU RENDERER: " + gpuType.get("RENDERER"));
        eventsHandler.sendMessage(newMessage);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 unused) {

    }
}
