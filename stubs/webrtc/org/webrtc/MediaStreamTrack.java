/*
 * Stand-in for the WebRTC engine (org.webrtc) and its audio device, which cannot run here: no
 * media flows. See PeerConnection for what it does.
 */
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
