/*
 * Converts a datagram to and from its wire form: a flag byte, an optional sequence number and ack
 * number (each 1 or 4 bytes depending on the window flag), an optional 4-byte timestamp, then the
 * payload. Incoming datagrams are parsed field by field in that fixed order, and outgoing ones are
 * built in the same order, optionally encrypted and then followed by the first 8 bytes of a MAC.
 * The built bytes are cached, so every later send returns the identical array. A separate stream
 * form (sequence, timestamp, payload length, payload) lets a packet be stored and rebuilt, and the
 * volatile transmit fields record send times in System.nanoTime units.
 */
package com.seltanex.protocols.connectionless;

import com.seltanex.util.FileUtils;
import com.seltanex.util.Md5Hmac;
import com.seltanex.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class ConnectionlessPacket
{
    /**
     * Example: a timestamp of 1400000100 goes out as 100 and parsing adds the offset back to give
     * 1400000100, which lets current second counts fit the 4-byte unsigned field.
     */
    private static final long TIMESTAMP_OFFSET = 1400000000; // Timestamps are sent as the difference from this value.
    
    /**
     * Encoded as bit 0x01 of the flag byte.
     */
    boolean  priority; // true is high priority, false is low priority.
    /**
     * Flag bit 0x04; when set, the sequence and ack fields each take 4 bytes instead of 1.
     */
    public boolean bigSequenceNumberWindow = false;
    /**
     * Flag bit 0x08; the ack number field is written only when this is set.
     */
    public boolean ackPresent = false;
    /**
     * Flag bit 0x10; carried in the flag byte only and used by nothing else here.
     */
    public boolean ackCumulative = false;
    /**
     * Flag bit 0x02; the sequence number field is written only when this is set.
     */
    public boolean sequenceNumberPresent = false;
    /**
     * Flag bit 0x20; the 4-byte timestamp field is written only when this is set.
     */
    public boolean timestampPresent = false;

    public String unitAddress; // Address the packet came from.
    int unitPort;

    public long sequenceNumber;
    /**
     * Set to -1 by parsing when no ack field is present.
     */
    public long ackedNumber;
    /**
     * Stays -1 until it is set; parsing stores the full value with the offset already added back.
     */
    public long timestamp = -1L;
    public byte[] payload;    

    /**
     * Once built, later changes to fields, or a different cipher or MAC passed to getDatagramData,
     * have no effect on what is returned.
     */
    private byte serialization[] = null; // Cached serialized packet; null until it has been built.
   
    /**
     * Volatile so that send-time updates from one thread are seen by others reading them.
     */
    public volatile long firstTransmitTime;
    public volatile long lastTransmitTime;
    public volatile int transmitCount = 0;

    private static final String LOG_ID = "ConnectionlessPacket";
    
    // for outgoing packets
    public ConnectionlessPacket()
    {
    }
    
    // for incoming packets
    public ConnectionlessPacket(String address, int port, byte[] p)
    {
        unitAddress = address;
        unitPort = port;
        parseConnectionlessPacket(p);        
    }

    /**
     * Rebuilds a packet written by store. The packet is forced to high priority with sequence and
     * timestamp present and the big window set, while ackPresent stays false.
     */
    public ConnectionlessPacket(DataInputStream in) throws IOException
    {
        priority = true;
        bigSequenceNumberWindow = true; // so they take 4 bytes to serialize.
        timestampPresent = true;
        sequenceNumberPresent = true;
        sequenceNumber = in.readLong();
        timestamp = in.readLong(); 
        // Estimate the original transmit time from the stored timestamp.
        firstTransmitTime = System.nanoTime() - (System.currentTimeMillis() - this.timestamp*1000L)*1000000L;  
        
        
        int len = in.readInt();
        payload = readPayload(in, len);
    }

    /**
     * Reads in chunks of at most 8192 bytes, so a large length taken from the stream allocates
     * only as data actually arrives. A length of zero returns an empty array, a negative length
     * throws, and end of stream before len bytes throws EOFException.
     */
    private static byte[] readPayload(DataInputStream in, int len) throws IOException
    {
        if (len < 0)
            throw new IOException("Invalid payload length: " + len);
        byte[] chunk = new byte[Math.min(len, 8192)];
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining > 0)
        {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0)
                throw new EOFException();
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }
    
    /**
     * Writes the fields in the same order the stream constructor reads them back; flags, ack and
     * address are not stored.
     */
    public void store(OutputStream out) throws IOException
    {
        FileUtils.writeLong(out, sequenceNumber);
        FileUtils.writeLong(out, timestamp);
        FileUtils.writeInt(out, payload.length);
        out.write(payload);
        
    }

    
    
    
    /**
     * Reads the flag bits from byte 0, then advances pos past each field present. Example: flag
     * byte 0x23 (priority, sequence, timestamp, small window) puts the sequence at byte 1, the
     * timestamp at bytes 2 to 5, and the payload from byte 6.
     */
    private void parseConnectionlessPacket(byte[] p)
    {
        priority                 = (p[0] & 0x01) == 0x01;
        sequenceNumberPresent    = (p[0] & 0x02) == 0x02;
        bigSequenceNumberWindow  = (p[0] & 0x04) == 0x04;
        ackPresent               = (p[0] & 0x08) == 0x08;
        ackCumulative            = (p[0] & 0x10) == 0x10;
        timestampPresent =         (p[0] & 0x20) == 0x20;
        
        int pos = 1;
        
        if (sequenceNumberPresent)
        {
            if (bigSequenceNumberWindow)
            {
                sequenceNumber = Utilities.parseInt(p, pos, true);
                pos += 4;
            }            
            else
            {
                // Masking gives 0 to 255 instead of a negative value for bytes above 127.
                sequenceNumber = p[pos] & 0xFF;
                pos += 1;
            }
        }
        
        if (ackPresent)
        {
            if (bigSequenceNumberWindow)
            {
                ackedNumber = Utilities.parseInt(p, pos, true);
                pos += 4;
            }
            else
            {
                ackedNumber = p[pos] & 0xFF;
                pos += 1;
            }
        }
        else
            ackedNumber = -1; // Look for negative number when you are matching up acks and sequence numbers.

        if (timestampPresent)
        {
            // The mask keeps the 4-byte value unsigned, so field values above 2^31 stay positive
            // before the offset is added.
            timestamp = (Utilities.parseInt(p, pos, true) & 0xffffffffl);
            timestamp += TIMESTAMP_OFFSET; // Add the offset back.
            pos += 4;
        }
        
        // The payload is whatever follows the header and may be empty.
        payload = new byte[p.length - pos];        
        
        System.arraycopy(p, pos, payload, 0, payload.length);
    }
        
    /**
     * @return the byte array with the entire packet in it, ready to be sent. 
     */
    public byte[] getDatagramData(Cipher symmetricAES, Md5Hmac hmac) throws IllegalBlockSizeException, BadPaddingException
    {
        // Returns the cached array, so the cipher and MAC arguments of later calls are ignored.
        if (serialization != null)
            return serialization;
        
        // Example: sequence, ack and timestamp present with the big window gives 1+4+4+4 = 13
        // bytes; sequence only with a small window gives 2.
        final int header_length = 1 + (sequenceNumberPresent ? bigSequenceNumberWindow ? 4 : 1 : 0) + (ackPresent ? bigSequenceNumberWindow ? 4 : 1 : 0) + (timestampPresent ? 4 : 0);
        byte[] body = new byte[header_length + payload.length];

        // Uses the same bit assignments that parseConnectionlessPacket reads.
        body[0] = (byte)((priority?0x01:0) | (sequenceNumberPresent?0x02:0) | (bigSequenceNumberWindow?0x04:0) | (ackPresent?0x08:0) | (ackCumulative?0x10:0) | (timestampPresent?0x20:0));

        int pos = 1;
        
        if (sequenceNumberPresent)
        {            
            if (bigSequenceNumberWindow)
            {
                // The int cast keeps the low 32 bits; the small-window branch keeps only the low 8
                // bits (for example, 300 is written as 44).
                Utilities.storeInt(body, pos, true, (int)sequenceNumber);
                pos += 4;
            }
            else
                body[pos++] = (byte)sequenceNumber;
        }

        if (ackPresent)
        {
            if (bigSequenceNumberWindow)
            {
                Utilities.storeInt(body, pos, true, (int)ackedNumber);
                pos += 4;
            }            
            else
                body[pos++] = (byte)ackedNumber;
        }
        
        // Stores the timestamp minus the offset, and the int cast keeps the low 32 bits of that
        // difference.
        if (timestampPresent)
        {
        	// subtract the offset
            Utilities.storeInt(body, pos, true, (int)(timestamp - TIMESTAMP_OFFSET));
            pos += 4;
        }

        System.arraycopy(payload, 0, body, pos, payload.length);
        
        if (hmac == null) { // No MAC appended
            if (symmetricAES != null)  // Encrypt if a cipher was given
            {
                // Cipher objects are not thread-safe, so the shared cipher is locked around
                // doFinal.
                synchronized (symmetricAES)
                {
                    serialization = symmetricAES.doFinal(body);
                }
            }
            else
                serialization = body;
        }
        else
        {
            byte[] hmac_data;
            
            // When both are given, encryption happens first and the MAC is then computed over the
            // ciphertext.
            if (symmetricAES != null)
            {
                synchronized (symmetricAES)
                {
                    body = symmetricAES.doFinal(body);
                }
            }
    
            hmac_data = hmac.get(body);
    
            // The first 8 bytes of the MAC are appended to the body.
            serialization = new byte[body.length + 8];
    
            System.arraycopy(body, 0, serialization, 0, body.length);
            // Only the first 8 MAC bytes are kept, so hmac_data must hold at least 8 bytes.
            System.arraycopy(hmac_data, 0, serialization, body.length, 8);
        }
        
        return serialization;
    }

    
    /**
     * Result is in nanoseconds, measured from the last value stored in lastTransmitTime.
     */
    public long timeSinceLastSent()
    {
    	return System.nanoTime() - lastTransmitTime;
    }
    
    
    @Override
    public boolean equals(Object arg0)
    {
        if (arg0 instanceof ConnectionlessPacket)
        {
            ConnectionlessPacket o = (ConnectionlessPacket) arg0;
            // Packets match when priority is equal and either both carry the same sequence number
            // or both carry the same ack number; payloads are not compared.
            return priority == o.priority && (sequenceNumberPresent && o.sequenceNumberPresent && sequenceNumber == o.sequenceNumber || ackPresent && o.ackPresent && ackedNumber == o.ackedNumber);
        }
        return false;
    }
    
    @Override
    public String toString()
    {
        // Example output: "{H 5 / na : [12]}" for a high-priority packet with sequence 5, no ack
        // and a 12-byte payload.
        return String.format("{%s %s / %s : [%d]}", priority?"H":"L", sequenceNumberPresent?Long.toString(sequenceNumber):"na", ackPresent?Long.toString(ackedNumber):"na", payload.length);
    }
    
    
}
