// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

/**
 * Settings start at zero or false here, unlike pjsua2, whose constructor loads its media defaults.
 */
public class MediaConfig {
    private boolean hasIoqueue;
    public boolean getHasIoqueue() { return hasIoqueue; }
    public void setHasIoqueue(boolean v) { hasIoqueue = v; }
    private long clockRate;
    public long getClockRate() { return clockRate; }
    public void setClockRate(long v) { clockRate = v; }
    private long quality;
    public long getQuality() { return quality; }
    public void setQuality(long v) { quality = v; }
    private long ecOptions;
    public long getEcOptions() { return ecOptions; }
    public void setEcOptions(long v) { ecOptions = v; }
    private long ecTailLen;
    public long getEcTailLen() { return ecTailLen; }
    public void setEcTailLen(long v) { ecTailLen = v; }
    private long threadCnt;
    public long getThreadCnt() { return threadCnt; }
    public void setThreadCnt(long v) { threadCnt = v; }
}
