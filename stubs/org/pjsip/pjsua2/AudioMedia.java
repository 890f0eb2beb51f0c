// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A conference-bridge port; transmits to the ports it was started towards. */
public class AudioMedia {
    final List<AudioMedia> sinks = new CopyOnWriteArrayList<>();
    public void startTransmit(AudioMedia sink) { if (!sinks.contains(sink)) sinks.add(sink); }
    public void stopTransmit(AudioMedia sink) { sinks.remove(sink); }
}
