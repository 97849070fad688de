package com.mirevel.installer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;

public class StubView extends GLSurfaceView {


    // Class constructor
    public StubView(Context context, Handler eventsHandler){
        super(context);

        // Set the Renderer for drawing on the GLSurfaceView
        setRenderer(new StubRenderer(eventsHandler));
    }

}
