/*
 * STAND-IN for the WebRTC library (org.webrtc, the old Android API): a video track, local (from a
 * VideoSource) or remote (its format read from the remote session description), with the
 * renderers attached to it.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final int[] remoteFormat;
    final List<VideoRenderer> renderers = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source, int[] remoteFormat) {
        super(id, VIDEO_TRACK_KIND);
        this.source = source;
        this.remoteFormat = remoteFormat;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    /** width, height and frame rate of the video this track carries, or null when unknown. */
    int[] format() {
        return source != null ? source.format() : remoteFormat;
    }

    @Override
    public void dispose() {
        renderers.clear();
        super.dispose();
    }
}
