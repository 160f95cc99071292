/*
 * Per-channel state for one socket. submit copies data into a 512-chunk queue without blocking,
 * and a full queue makes the mux close this channel. close sets closed, queues an empty chunk as a
 * wake-up marker and closes the socket; submits after that are ignored.
 */
package app.aoa;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

import app.log.Log2;

public final class AoaSecondaryChannel {
    public final int channelId; public final Socket socket;
    public final AoaMux mux;
    public final ArrayBlockingQueue<byte[]> queue;
    public Thread thread;
    public volatile boolean closed;

    public AoaSecondaryChannel(AoaMux mux,int channelId,Socket socket){
        this.mux=mux; queue=new ArrayBlockingQueue<>(512);
        this.channelId=channelId; this.socket=socket;
    }
    public void submit(byte[] data,int length){
        if(closed) return;
        byte[] copy=new byte[length];
        System.arraycopy(data,0,copy,0,length);
        if(!queue.offer(copy)){
            Log2.warn(null,"AoaMux","secondary channel "+channelId+" too slow; dropping");
            mux.closeSecondary(channelId);
        }
    }
    public void close(){
        closed=true; queue.offer(new byte[0]);
        if(socket!=null) try{socket.close();}catch(IOException ignored){}
    }
}
