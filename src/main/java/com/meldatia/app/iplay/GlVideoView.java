package com.meldatia.app.iplay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the frames of a MediaPlayer through OpenGL ES 2.0.
 */
@SuppressWarnings({"deprecation", "RedundantSuppression"})
@SuppressLint("ViewConstructor")
class GlVideoView extends GLSurfaceView
{
    // Static fields hold the most recently created view and player. Each new instance replaces
    // them.
    public static MediaPlayer player;
    public static GlVideoView instance;
    VideoRenderer renderer;

    @SuppressWarnings("ConstantConditions")
    public GlVideoView (Context context, MediaPlayer player, boolean normalToSbs, boolean swapLeftRight, float leftMargin, float rightMargin)
    {
        super(context);
        instance = this;

        // OpenGL ES 2.0 context
        setEGLContextClientVersion(2);
        GlVideoView.player = player;
        renderer = new VideoRenderer(context, normalToSbs, swapLeftRight, leftMargin, rightMargin);
        renderer.setPlayer(GlVideoView.player);
        setRenderer(renderer);
    }

    @Override
    public void onResume()
    {
        // Sets the player on the GL thread, the same thread where onSurfaceCreated uses it.
        queueEvent (new Runnable()
        {
            @Override
            public void run()
            {
                renderer.setPlayer(player);
            }
        });
        super.onResume();
    }

    /**
     * Draws the player's video frames, received through a SurfaceTexture.
     */
    private static class VideoRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener
    {
        private SurfaceTexture surfaceTexture;
        private MediaPlayer mediaPlayer;
        private boolean frameAvailable = false;

        private VideoScene scene;

        public VideoRenderer (Context context, boolean normalToSbs, boolean swapLeftRight, float leftMargin, float rightMargin)
        {
            scene = new VideoScene (normalToSbs, swapLeftRight, leftMargin, rightMargin);
        }

        public void setPlayer (MediaPlayer mediaPlayer)
        {
            this.mediaPlayer = mediaPlayer;
        }

        @Override
        public void onDrawFrame (GL10 glUnused)
        {
            // update texture image when a new frame is available
            synchronized (this)
            {
                if (frameAvailable)
                {
                    // Latches the newest frame into the texture. It runs on the GL thread and only
                    // once per signalled frame.
                    surfaceTexture.updateTexImage();
                    frameAvailable = false;
                }
            }
            // Draws on every call, repeating the last image when no new frame arrived.
            scene.draw(surfaceTexture); //draw the new texture
        }

        @Override
        public synchronized void onFrameAvailable (SurfaceTexture surface)
        {
            frameAvailable = true;
        }

        @Override
        public void onSurfaceCreated (GL10 unused, EGLConfig config)
        {
            // attach the texture to a surface used as the player's output
            scene.setup();
            // The texture from setup needs a live GL context, so it is made here and made again
            // whenever the surface is recreated. The previous texture is released once the player
            // has moved to the new one.
            SurfaceTexture previousTexture = surfaceTexture;
            surfaceTexture = new SurfaceTexture(scene.getTextureId());
            surfaceTexture.setOnFrameAvailableListener(this);

            Surface surface = new Surface(surfaceTexture);
            // mediaPlayer must already be set. The constructor calls setPlayer before setRenderer
            // for this reason.
            mediaPlayer.setSurface(surface);
            if (previousTexture != null)
                previousTexture.release();
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.start();

            // release the temporary Surface wrapper
            surface.release();

            // refresh
            synchronized (this)
            {
                // Any frame signal that arrived during setup is discarded.
                frameAvailable = false;
            }
        }

        @Override
        public void onSurfaceChanged (GL10 unused, int width, int height)
        {
        }
    }
}
