/*
 * Contract for calling back into the web page or opening a URL for a packet.
 */
package com.selraria.aptraderplus;

import com.selraria.aptraderplus.internet.Packet;

public interface IWork {
    public void JSCallback(String command, String param);
    public void openURL(String url, Packet pkt);
}
