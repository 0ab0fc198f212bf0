/*
 * Stand-in for the WebRTC engine (org.webrtc) and its audio device, which cannot run here: no
 * media flows. See PeerConnection for what it does.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
