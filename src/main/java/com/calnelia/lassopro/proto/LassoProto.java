/*
 * Wraps a client socket that exchanges LPCommandBlock messages. send_block writes a header and
 * then its payload, read_block fills a block from the stream, and log_message prints a line
 * locally and sends it as a cmdLogMsg block. Both directions use the socket's own streams
 * directly.
 */
package com.calnelia.lassopro.proto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class LassoProto extends Socket
{
    public static final int READ_TIMEOUT = 0;
    public static final int READ_OK = 1;
    public static final int READ_ERROR = 2;
    
    public LassoProto(String host, int port) throws UnknownHostException, IOException {
        super(host, port);
    }
    
    public LassoProto(String host, int port, int timeout) throws IllegalArgumentException, IOException {
        InetSocketAddress addr = new InetSocketAddress(host, port);
        // An unresolved host leaves the socket unconnected without throwing; a timeout of 0 waits
        // without limit.
        if (addr != null && ! addr.isUnresolved()) {
            connect(addr, timeout);
        }
    }
    
    public boolean send_block(LPCommandBlock block, byte[] data) {
        try {
            OutputStream out = getOutputStream();
            out.write(block.getBytes());
            out.flush();
            // The whole array is written, so the caller must set the header size to data.length.
            if (data != null && block.getDataSize() > 0 && data.length > 0) {
                out.write(data);
                out.flush();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }
    
    public int read_block(LPCommandBlock block) {
        byte[] data = null;
        int done = 0; // assume it fails
        int len;
        try {
            InputStream in = this.getInputStream();
            data = new byte[LPCommandBlock.BLOCK_SIZE];
            // Reads until the whole 20-byte header is in; a stream that ends before it is an error.
            int l = in.readNBytes(data, 0, LPCommandBlock.BLOCK_SIZE);
            if (l != LPCommandBlock.BLOCK_SIZE)
                return READ_ERROR;
            block.setHead(data);
            l = block.getDataSize();
            if (l < 0 || l > LPCommandBlock.MAX_DATA_SIZE)
                return READ_ERROR;
            int i =0;
            data = new byte[l];
            // Loops until all l bytes arrive or the stream ends; a size of 0 calls read(data, 0,
            // 0), which returns 0, so an empty payload is READ_OK.
            do {
                len = in.read(data, i, l - i);
                if (len > -1)
                    i += len;
            } while (len > -1 && i < l);
            if (i == l) {
                block.setData(data);
                done = READ_OK;
            } else
                done = READ_ERROR;
        } catch (IOException e) {
            done = READ_ERROR;
            System.out.println("[lasso] error in read_block");
            e.printStackTrace();
        }
        return done;
    }
    
    public boolean log_message(String message) {
        // log message locally
        System.out.println("[lasso] " + message);
        
        // send message and let it fall by the wayside
        byte[] data = message.getBytes();
        LPCommandBlock block = new LPCommandBlock();
        block.setCmd(LPCommandBlock.cmdLogMsg);
        block.setSeqNum(1);
        block.setReqID(-1);
        block.setResultCode(0);
        // An empty message gives size 0, so only the header is sent.
        block.setDataSize(data.length);
        return send_block(block, data);
    }
}
