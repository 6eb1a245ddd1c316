/*
 * STAND-IN for the WebRTC library (org.webrtc, the old Android API that the code was written
 * against). No served package holds that API, so stubs/webrtc carries the classes and members the
 * code calls. There is no EGL here: the context is a plain token that the renderers and the
 * factory are handed, as the real one is shared between them.
 */
package org.webrtc;

public abstract class EglBase {

    /** The EGL context shared by renderers and video codecs; a token in the stand-in. */
    public interface Context {
    }

    public static EglBase create() {
        return new EglBase() {
            private final Context context = new Context() {
            };

            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
                // No EGL here: the token holds nothing to free.
            }
        };
    }

    public abstract Context getEglBaseContext();

    public abstract void release();
}
