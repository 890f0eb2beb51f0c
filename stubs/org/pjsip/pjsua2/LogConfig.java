// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

public class LogConfig {
    private long consoleLevel;
    public long getConsoleLevel() { return consoleLevel; }
    public void setConsoleLevel(long v) { consoleLevel = v; }
    private long level;
    public long getLevel() { return level; }
    public void setLevel(long v) { level = v; }
}
