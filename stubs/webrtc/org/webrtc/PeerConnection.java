/*
 * Stand-in for the WebRTC engine (org.webrtc) and its audio device, which cannot run here: no
 * media flows. It keeps the signalling the app relies on. Offers and answers are written from the
 * tracks, constraints and remote offer of this connection; descriptions are checked before they
 * are set; once the local one is set, ICE candidates are reported (a host candidate unless the
 * policy is RELAY, and a relay candidate for each TURN url); once both are set, the connection
 * reports CHECKING then CONNECTED, and CLOSED when closed. Every operation runs, and every
 * callback arrives, on the connection's own thread, as with the real engine.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });
    private final List<String> msids = new ArrayList<>();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final String iceUfrag = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36).substring(0, 4);
    private final String icePwd = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36) + Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
    private int sessionVersion;
    private SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private volatile boolean closed;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        thread.execute(() -> {
            for (String streamId : streamIds) msids.add(streamId + " " + track.id());
        });
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        thread.execute(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            boolean send = !msids.isEmpty();
            // Only OfferToReceiveAudio is read from the constraints; the real engine also honours
            // other keys such as OfferToReceiveVideo.
            boolean receive = send || (constraints != null && constraints.isTrue("OfferToReceiveAudio"));
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(send, receive, "actpass")));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        thread.execute(() -> {
            SessionDescription offer = remoteDescription;
            if (closed || offer == null || offer.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
                return;
            }
            String remote = offer.description;
            boolean remoteSends = remote.contains("a=sendrecv") || remote.contains("a=sendonly");
            boolean remoteReceives = remote.contains("a=sendrecv") || remote.contains("a=recvonly");
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                    describe(!msids.isEmpty() && remoteReceives, remoteSends, "active")));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        thread.execute(() -> {
            String error = check(sdp, remoteDescription);
            if (error != null) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type + ": " + error);
                return;
            }
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            gatherCandidates();
            connectIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        thread.execute(() -> {
            String error = check(sdp, localDescription);
            if (error != null) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type + ": " + error);
                return;
            }
            remoteDescription = sdp;
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    /**
     * Accepted once a remote description is set; no media flows, so the candidate is not used.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return !closed && remoteDescription != null && candidate.sdp != null;
    }

    public void close() {
        if (closed) return;
        closed = true;
        thread.execute(() -> setIceState(IceConnectionState.CLOSED));
    }

    public void dispose() {
        close();
        // Shutting the thread down here stands in for the real dispose, which frees the native
        // connection; any call that queues work afterwards is rejected by the executor.
        thread.shutdown();
    }

    private String check(SessionDescription sdp, SessionDescription other) {
        if (closed) return "PeerConnection is closed.";
        if (sdp.description == null || !sdp.description.startsWith("v=0")) return "Failed to parse SessionDescription.";
        if (sdp.type == SessionDescription.Type.ANSWER && (other == null || other.type != SessionDescription.Type.OFFER)) {
            return "Called in wrong state: there is no offer to answer.";
        }
        return null;
    }

    private String describe(boolean send, boolean receive, String setup) {
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(++sessionVersion).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n")
                .append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                .append("a=ice-pwd:").append(icePwd).append("\r\n")
                .append("a=setup:").append(setup).append("\r\na=mid:0\r\n")
                .append(send && receive ? "a=sendrecv" : send ? "a=sendonly" : receive ? "a=recvonly" : "a=inactive").append("\r\n");
        if (send) {
            for (String msid : msids) sdp.append("a=msid:").append(msid).append("\r\n");
        }
        return sdp.append("a=rtcp-mux\r\na=rtpmap:111 opus/48000/2\r\n").toString();
    }

    private void gatherCandidates() {
        int foundation = 1;
        // Unlike the real engine, which reports no host candidate under NOHOST and gathers nothing
        // under NONE, this stub skips the host candidate only for RELAY and reports relay
        // candidates under every policy.
        if (configuration.iceTransportsType != IceTransportsType.RELAY) {
            report(foundation++, "2122260223 127.0.0.1 " + (49152 + RANDOM.nextInt(16383)) + " typ host");
        }
        for (IceServer server : configuration.iceServers) {
            for (String url : server.urls) {
                // STUN urls are skipped, so no server-reflexive candidate is ever reported, unlike
                // the real engine.
                if (!url.startsWith("turn:") && !url.startsWith("turns:")) continue;
                String[] hostPort = url.substring(url.indexOf(':') + 1).split("\\?")[0].split(":");
                String port = hostPort.length > 1 ? hostPort[1] : "3478";
                report(foundation++, "41885439 " + hostPort[0] + " " + port + " typ relay raddr 0.0.0.0 rport 0");
            }
        }
    }

    private void report(int foundation, String rest) {
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + foundation + " 1 udp " + rest));
    }

    private void connectIfReady() {
        // No connectivity checks run, so the state never becomes COMPLETED, FAILED or
        // DISCONNECTED, which the real engine can report.
        if (localDescription != null && remoteDescription != null && iceState == IceConnectionState.NEW) {
            setIceState(IceConnectionState.CHECKING);
            setIceState(IceConnectionState.CONNECTED);
        }
    }

    private void setIceState(IceConnectionState state) {
        if (iceState == state) return;
        iceState = state;
        observer.onIceConnectionChange(state);
    }
}
