/*
 * Checks how LPCommandBlock walks the parameters in its data area, and how LassoProto.read_block
 * treats headers that arrive over a socket. block() builds a 24-byte data area by hand, so every
 * offset and length can be traced byte by byte. readAfterPeerSends feeds bytes from a loopback
 * peer on another thread while read_block reads them on the test thread.
 */
package com.calnelia.lassopro.proto;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.*;

import com.calnelia.lassopro.RequestParams;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class ProtoTest {
    @Rule public Timeout timeout = Timeout.seconds(10);

    private static final int KW1 = RequestParams.MethodKeyword, KW2 = RequestParams.ScriptName;

    // Parameters "hell" and "ok", each with its terminating byte; the second's length is given.
    private static LPCommandBlock block(int secondLength) {
        // Exactly 24 bytes: an 8-byte keyword and length plus 5 data bytes end at 13, then 8 more
        // bytes put the second value at 21, and its 3 bytes end at 24.
        ByteBuffer d = ByteBuffer.allocate(24);
        d.putInt(KW1).putInt(5).put("hell\0".getBytes(US_ASCII));
        d.putInt(KW2).putInt(secondLength).put("ok\0".getBytes(US_ASCII));
        // The fifth argument is the data size, as the oversized-size test below also shows; here
        // it matches the 24 bytes passed to setData.
        LPCommandBlock block = new LPCommandBlock(LPCommandBlock.cmdGetParam, 1, 1, 0, 24);
        block.setData(d.array());
        return block;
    }

    @Test
    public void paramsAreWalkedInAWellFormedDataArea() {
        LPCommandBlock block = block(3);
        assertEquals(2, block.getParamCount());
        assertTrue(block.nextParam());
        assertEquals(KW1, block.getParamKeyword());
        assertEquals("hell", block.getParamData());
        assertTrue(block.nextParam());
        assertEquals(KW2, block.getParamKeyword());
        assertEquals(3, block.getParamDataLen());
        assertEquals("ok", block.getParamData());
        assertFalse(block.nextParam());
        // Data offsets: 8 after the first keyword and length, and 13 + 8 = 21 for the second.
        assertEquals(8, block.getParamOffset(0));
        assertEquals(21, block.getParamOffset(1));
        assertEquals(2, block.getParamOffset(2));
    }

    @Test
    public void aTruncatedParamIsNotCountedAndGivesNoData() {
        // A length of 10 would need bytes 21 to 31, which runs past the end at 24. The count
        // therefore leaves that parameter out, yet nextParam still steps onto it with length 0 and
        // empty data.
        LPCommandBlock block = block(10);
        assertEquals(1, block.getParamCount());
        assertTrue(block.nextParam());
        assertEquals("hell", block.getParamData());
        assertTrue(block.nextParam());
        assertEquals(KW2, block.getParamKeyword());
        assertEquals(0, block.getParamDataLen());
        assertEquals("", block.getParamData());
        assertFalse(block.nextParam());
        // The keyword read after the walk has ended is 0x20202020, which RequestParams.toString
        // names as unknown in the last test.
        assertEquals(0x20202020, block.getParamKeyword());
        assertEquals(1, block.getParamOffset(2));
    }

    // The peer writes each segment 100 ms apart, then ends its output.
    private static int readAfterPeerSends(byte[]... segments) throws Exception {
        // LassoProto is built in the try header before accept, because accept waits for its
        // connection; the resources close in reverse order: peer, proto, server.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             LassoProto proto = new LassoProto("127.0.0.1", server.getLocalPort(), 1000);
             Socket peer = server.accept()) {
            OutputStream out = peer.getOutputStream();
            new Thread(() -> {
                try {
                    for (byte[] segment : segments) {
                        out.write(segment);
                        Thread.sleep(100);
                    }
                    // Ending the output gives read_block end of stream, so a short header yields a
                    // result instead of a wait until the timeout.
                    peer.shutdownOutput();
                } catch (Exception e) { }
            }).start();
            return proto.read_block(new LPCommandBlock());
        }
    }

    @Test
    public void readBlockWaitsForAHeaderThatArrivesInTwoSegments() throws Exception {
        // A header with no data, sent as two 10-byte halves 100 ms apart; READ_OK shows that
        // read_block waits for the second half.
        byte[] head = new LPCommandBlock(LPCommandBlock.cmdCloseReq, 1, 1, 0, 0).getBytes();
        assertEquals(LassoProto.READ_OK, readAfterPeerSends(Arrays.copyOf(head, 10), Arrays.copyOfRange(head, 10, 20)));
    }

    @Test
    public void readBlockRefusesAShortHeaderAndAnOversizedDataSize() throws Exception {
        assertEquals(LassoProto.READ_ERROR, readAfterPeerSends(new byte[10]));
        LPCommandBlock big = new LPCommandBlock(LPCommandBlock.cmdPushData, 1, 1, 0, LPCommandBlock.MAX_DATA_SIZE + 1);
        assertEquals(LassoProto.READ_ERROR, readAfterPeerSends(big.getBytes()));
    }

    @Test
    public void keywordNamesForKnownAndUnknownKeywords() {
        assertEquals("WebFileData", RequestParams.toString(RequestParams.WebFileData));
        assertEquals("(Unknown Keyword)", RequestParams.toString(0x20202020));
    }
}
