package com.selraria.aptraderplus.internet;

import android.os.Handler;
import android.util.Log;

import com.selraria.aptraderplus.Defines;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/** 대화 서버 연결: 패킷은 UTF-8 텍스트로 하나씩 이어지며 각각 &lt;/PKT&gt; 로 끝난다. */
public class ConnectSocket extends Thread {
    private static final String END = "</PKT>";
    private final String host;
    private final int port;
    private final Handler handler;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile Socket socket = null;
    private volatile boolean aborted = false;

    public ConnectSocket(String host, int port, Handler handler) {
        this.host = host;
        this.port = port;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            socket = new Socket(host, port);
            handler.obtainMessage(Defines.CONNECTED).sendToTarget();
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder buf = new StringBuilder();
            for (int c; !aborted && (c = in.read()) != -1; ) {
                buf.append((char) c);
                if (c == '>' && buf.indexOf(END, buf.length() - END.length()) >= 0) {
                    handler.obtainMessage(Defines.RECV_MESSAGE, new Packet(buf.toString())).sendToTarget();
                    buf.setLength(0);
                }
            }
        } catch (IOException e) {
            Log.w("ConnectSocket", e);
        }
        close();
        if (!aborted) {
            handler.obtainMessage(Defines.DISCONNECTED).sendToTarget();
        }
    }

    /** 패킷을 UI 스레드 밖에서 보낸다. */
    public void send(Packet pkt) throws IOException {
        final Socket target = socket;
        if (target == null) {
            throw new IOException("not connected");
        }
        final byte[] data = pkt.toString().getBytes(StandardCharsets.UTF_8);
        try {
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        target.getOutputStream().write(data);
                    } catch (IOException e) {
                        Log.w("ConnectSocket", e);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            throw new IOException("link closed", e);
        }
    }

    public void abort() {
        aborted = true;
        close();
    }

    private void close() {
        writer.shutdown();
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.w("ConnectSocket", e);
        }
    }
}
