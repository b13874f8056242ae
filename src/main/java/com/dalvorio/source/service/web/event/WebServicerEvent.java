/*
 * Carries a start flag and a host address, both set by the only constructor, which overwrites the
 * field initializers, and changeable later through setters.
 */
package com.dalvorio.source.service.web.event;

public class WebServicerEvent {

    private boolean start = true;

    private String hostAddress = "";

    public WebServicerEvent(boolean start, String hostAddress) {
        this.start = start;
        this.hostAddress = hostAddress;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public boolean isStart() {
        return start;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public void setStart(boolean start) {
        this.start = start;
    }
}
