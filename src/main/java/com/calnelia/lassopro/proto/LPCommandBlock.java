/*
 * Represents one protocol message: a 20-byte header of five big-endian ints (command, sequence
 * number, request id, result code, payload size) plus an optional payload. The payload is read as
 * a run of parameter records, each a 4-byte keyword, a 4-byte length and that many data bytes. A
 * cursor steps through the records: nextParam moves it, and getParamKeyword, getParamDataLen and
 * getParamData read the record it points at. LassoProto fills blocks with setHead and setData and
 * sends getBytes followed by the payload.
 */
package com.calnelia.lassopro.proto;

import java.nio.ByteBuffer;

public class LPCommandBlock {
    public static final int cmdProtoErr   = 0;
    public static final int cmdLogin      = 1;
    public static final int cmdLoginRep   = 2;
    public static final int cmdLogout     = 3;
    public static final int cmdOpenReq    = 4;
    public static final int cmdOpenReqRep = 5;
    public static final int cmdCloseReq   = 6;
    public static final int cmdGetParam   = 7;
    public static final int cmdGetParamRep= 8;
    public static final int cmdPushData   = 9;
    public static final int cmdLogMsg     = 10;
    
    public static final int BLOCK_SIZE = 20;
    /**
     * LassoProto.read_block rejects any header size above this (1048576 bytes).
     */
    public static final int MAX_DATA_SIZE = 1024 * 1024;
    
    /**
     * Indexed by command value, so COMMANDS[cmdGetParam] is "cmdGetParam"; entries must follow the
     * order of the constants above.
     */
    public static final String COMMANDS[] = {
        "cmdProtoErr",
        "cmdLogin",
        "cmdLoginRep",
        "cmdLogout",
        "cmdOpenReq",
        "cmdOpenReqRep",
        "cmdCloseReq",
        "cmdGetParam",
        "cmdGetParamRep",
        "cmdPushData",
        "cmdLogMsg"
    };
    
    /**
     * _b holds the header, _d the payload or null, and _pos the offset of the current record in
     * _d, with -1 meaning none is selected yet.
     */
    private ByteBuffer _b = ByteBuffer.allocate(BLOCK_SIZE);
    private ByteBuffer _d = null;
    private int _pos = -1;
    
    public LPCommandBlock() { }
    
    public LPCommandBlock(byte[] head) throws Exception {
        if (head == null || head.length != BLOCK_SIZE)
            throw new Exception("Invalid LPCommandBlock");
        // wrap shares the caller's array, so setters write straight into head.
        _b = ByteBuffer.wrap(head);
    }
    
    public LPCommandBlock(int cmd, int seqNum, int reqId, int result, int size) {
        setCmd(cmd);
        setSeqNum(seqNum);
        setReqID(reqId);
        setResultCode(result);
        setDataSize(size);
    }
    
    // builds a parameter reply header for the request of src
    public LPCommandBlock(LPCommandBlock src) {
        // Only the sequence number and request id come from src; result code and payload size stay
        // zero and there is no payload.
        _b.putInt(0, cmdGetParamRep);
        _b.putInt(4, src._b.getInt(4));
        _b.putInt(8, src._b.getInt(8));
    }
    
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("LPCommandBlock@").append(Integer.toHexString(hashCode()));
        result.append("[cmd=").append(getCmd());
        result.append(",seq#=").append(getSeqNum());
        result.append(",id=").append(getReqID());
        result.append(",code=").append(getResultCode());
        return result
            .append(",size=")
            .append(getDataSize())
            .append(']')
            .toString();
    }

    void setHead(byte[] data) {
        _b = ByteBuffer.wrap(data);
    }
    
    void setData(byte[] data) {
        _d = ByteBuffer.wrap(data);
    }
    
    public byte[] getBytes() { return _b.array(); }
    public byte[] getData()  { return _d == null ? null : _d.array(); }
    
    public ByteBuffer getBlockBuffer() { return _b; }
    public ByteBuffer getDataBuffer()  { return _d; }
    
    // data access functions
    // return # of data parameters
    // !!! what about 0 length elements?
    public int getParamCount() {
        if (_d == null || _d.limit() == 0)
            return 0;

        // Counts whole records from offset 0 and stops at the first one whose header or data would
        // run past the limit; a zero-length record counts and advances 8 bytes. Example: limit 13
        // holding one record of length 5 gives pos 4, step 5, then pos 13 and a count of 1.
        int pos = 0;
        int step = 0;
        int nparms = 0;
        int total = _d.limit();
        while(pos < total ) {
            if (total - pos < 8)
                break;
            pos += 4;                       // parm keyword
            step = _d.getInt(pos);          // parm len
            if (step < 0 || step > total - pos - 4)
                break;
            pos += 4 + step;                // point at nxt param and keyword
            nparms++;
        }
        return nparms;
    }
    
    public boolean hasMore() {
        // Does not move the cursor; before the first nextParam it measures from offset 0, so it
        // tells whether a second record follows the first.
        return findNextParamOffset() > -1;
    }
    
    // returns true if there are more parameters
    public boolean nextParam() {
        if ((_d == null) || (_d.limit() == 0))
            return false;

        // The first call selects offset 0 without checking that a record fits there; later calls
        // jump past the current record. When none follows, _pos becomes -1, so a further call
        // starts again at offset 0.
        _pos = _pos == -1 ? 0 : findNextParamOffset();
        return _pos > -1;
    }
    
    public int findNextParamOffset() {
        if (_d == null || _d.limit() == 0) return -1;
        int offset = _pos == -1 ? 0 : _pos;
        // Returns the offset after the current record when that record fits in the payload and
        // bytes follow it. Example: limit 13, _pos 0, length 5 gives 13, which is not below 13, so
        // -1.
        if (offset < 0 || _d.limit() - offset < 8) return -1;
        int len = _d.getInt(offset+4);
        if (len < 0 || len > _d.limit() - offset - 8) return -1;
        offset += (4+4) + len;
        return offset < _d.limit() ? offset : -1;
    }
    
    public int getParamOffset() { return _pos; }
    
    public int getParamKeyword() { 
        if (_d == null || _d.limit() == 0 || _pos == -1) 
            return 0x20202020;
        if (_pos < 0 || _d.limit() - _pos < 4)
            return 0x20202020;
        return _d.getInt(_pos);
    }
    
    public int getParamDataLen() { 
        if (_d == null || _d.limit() == 0 || _pos == -1) 
            return 0;
        if (_pos < 0 || _d.limit() - _pos < 8)
            return 0;
        int len = _d.getInt(_pos + 4);
        if (len < 0 || len > _d.limit() - _pos - 8)
            return 0;
        return len;
    }
    
    public String getParamData() { 
        int len = getParamDataLen();
        if (len == 0)
            return "";
        // drop the terminating byte
        len = len - 1;
        // Decodes with the platform default charset from 8 bytes past the cursor; a length of 1
        // gives the empty string.
        if (_d.hasArray())
            return new String( _d.array(), _pos + 8, len );
        byte[] b = new byte[len];
        for (int i=0; i < len; ++i)
            b[i] = _d.get(_pos + i);
        return new String( b );
    }
    
    /**
     * Walks records using the header's payload size as the end and returns the offset of record
     * index's data, just past its 8-byte header, or -1 if that passes the end. If the walk stops
     * first, the count of records passed is returned. Example: a first record of length 3 and
     * index 1 gives 11 + 8 = 19.
     */
    public int getParamOffset(int index) {
        if (_d == null || _d.limit() == 0) return -1;
        int pos = 0;
        int step = 0;
        int item = 0;
        int total = getDataSize();
        while (pos < total) {
            if (item == index) {
                pos += (4+4);
                return pos > total ? -1 : pos;
            }
            if (_d.limit() - pos < 8)
                break;
            pos += 4; // skip keyword
            step = _d.getInt(pos);
            if (step < 0 || step > _d.limit() - pos - 4)
                break;
            pos += 4 + step;
            item++;
        }
        return item; // got count of parmeters
    }
    
    /**
     * Fields sit at fixed offsets: 0 command, 4 sequence number, 8 request id, 12 result code, 16
     * payload size.
     */
    public void setCmd(int n) { _b.putInt(0, n); }
    public void setSeqNum(int n) { _b.putInt(4, n); }
    public void setReqID(int n) { _b.putInt(8, n); }
    public void setResultCode(int n) { _b.putInt(12, n); }
    public void setDataSize(int n) { _b.putInt(16, n); }
    
    public int getCmd() { return _b.getInt(0); }
    public int getSeqNum() { return _b.getInt(4); }
    public int getReqID() { return _b.getInt(8); }
    public int getResultCode() { return _b.getInt(12); }
    public int getDataSize() { return _b.getInt(16); }
}
