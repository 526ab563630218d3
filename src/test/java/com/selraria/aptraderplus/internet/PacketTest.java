package com.selraria.aptraderplus.internet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketTest {
    @Test
    public void readsFieldsAndWritesThemBackInOrder() {
        Packet pkt = new Packet("https://talk.chatservice.example/apt/<PKT><GBN>9000</GBN><CMD>20</CMD><URL>/room?id=7</URL></PKT>");
        assertEquals(0x2328, pkt.Gbn());
        assertEquals(20, pkt.getV("CMD"));
        assertEquals("/room?id=7", pkt.get("URL"));
        assertEquals("<PKT><GBN>9000</GBN><CMD>20</CMD><URL>/room?id=7</URL></PKT>", pkt.toString());

        assertEquals("", pkt.get("HIDE"));
        assertEquals(0, pkt.getV("HIDE"));
        assertEquals(0, pkt.getV("URL"));

        Packet token = new Packet(0x0011);
        token.add("TOKEN", "abc");
        assertEquals("<PKT><GBN>17</GBN><TOKEN>abc</TOKEN></PKT>", token.toJS());
    }
}
