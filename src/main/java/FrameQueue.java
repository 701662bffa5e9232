/*
 * Runs a sequenced link of 8-byte frames: byte 0 is the type (0 data, 1 sent when idle, 2 resend
 * request), bytes 1-2 a big-endian 16-bit sequence and bytes 3-7 the payload. receive files
 * incoming type 0 and 1 frames into a 64-slot ring by sequence, and readFrame drains them in
 * order, returning only data payloads. queueOutgoing numbers and keeps outgoing frames, and it and
 * resend requests feed a send ring that flushAcks pushes through Game.sendFrame. tick drives idle
 * frames, flushing and timeouts between start and shutdown, abort or fail, and the inBuffer
 * monitor guards the shared indices.
 */
import java.io.IOException;

abstract class FrameQueue
{
    private static int errorCount = 0;
    private static boolean enabled = true;
    
    /**
     * 1 from start until shutdown, abort or fail set it back to 0; tick and shutdown act only in
     * state 1.
     */
    private static int state = 0;
    private static byte[] inBuffer = new byte[512]; // 64 slots of 8 bytes
    /**
     * inHead is one past the highest sequence received with no gap, inTail the next sequence
     * readFrame consumes; both only grow, and slots are picked by value % 64.
     */
    private static int inHead = 0;
    private static int inTail = 0;
    private static byte[] outBuffer = new byte[512]; // 64 slots of 8 bytes
    private static int outSeq = 0;
    private static byte[] ackBuffer = new byte[512]; // 64 slots of 8 bytes
    /**
     * Frames from ackTail up to ackHead are queued but not yet sent.
     */
    private static int ackHead = 0;
    private static int ackTail = 0;

    private static int sentCount;
    private static int receivedCount;
    private static int zeroTypeCount;
    private static int sentSinceReset;
    private static int receivedSinceReset;

    private static int lastFrame;
    private static int linkState;
    private static int retryCount;
    public static int limit;
    
    /**
     * Time of the last type 0 or 1 frame, which tick compares with a 1000 ms limit.
     */
    private static long lastReceiveTime = -1;
    
    
    public static final void enable()
    {
        enabled = true;
         
        Game.onFrameQueueEnabled();
        // A new link counts both ways from sequence 0, and marking every slot -1 clears any
        // frames still waiting so reads restart from an empty buffer.
        inHead = inTail = outSeq = ackHead = ackTail = 0;
        Game.fill(inBuffer, (byte) -1);
        Game.refreshLink();
    }


    /**
     * Clears received frames like enable but leaves every sequence counter as it was.
     */
    public static final void disable()
    {
        enabled = false;
        
        Game.onFrameQueueDisabled();
        Game.fill(inBuffer, (byte) -1);
        Game.refreshLink();
    }
    
    
    /**
     * Returns true after copying the 5 payload bytes of the next in-order type 0 frame; other
     * types are consumed and skipped, and a slot still at -1 stops the scan. Example: inTail 65
     * reads offset (65 % 64) << 3 = 8.
     */
    public static final boolean readFrame(byte[] dest)
    {
        synchronized (inBuffer)
        {
            while (inHead > inTail)
            {                        
                int offset = (inTail % 64) << 3;            
                if (inBuffer[offset] == -1) break;           
                if (inBuffer[offset] == 0)
                {                    
                    System.arraycopy(inBuffer, offset + 3, dest, 0, 5);                    
                    inBuffer[offset] = -1;
                    inTail++;

                    return true;
                }

                inBuffer[offset] = -1;
                inTail++;
            }

            return false;
        }
    }
    
  
    private static final void queueAck(byte[] frames, int offset)
    {        
        // Slot index wraps every 64 frames, so more than 64 unflushed acks overwrite the oldest.
        // The receiver thread also moves ackHead, under this same lock.
        synchronized (inBuffer)
        {
            int startOffset = (ackHead++ % 64) << 3;        
            System.arraycopy(frames, offset, ackBuffer, startOffset, 8);
        }
    }


    /**
     * Big-endian store: 300 becomes bytes 1 and 44; bits above 16 are dropped, so sequence numbers
     * travel modulo 65536.
     */
    public static final void writeShort(byte[] buffer, int offset, int value)
    {
        buffer[offset] = (byte) ((value >> 8) & 255);
        buffer[offset+1] = (byte) value;
    }


    /**
     * Returns 0 to 65535; the & 255 masks undo sign extension of negative bytes.
     */
    public static final int readShort(byte[] buffer, int offset)
    {
        int value = (buffer[offset] & 255) << 8;
        value |= (buffer[offset+1] & 255);

        return value;
    }  


    /**
     * Stores value big-endian in bytes 1 to 4 of buffer.
     */
    public static final void writeInt(byte[] buffer, int offset, int value)
    {
        buffer[1] = (byte) (value >> 24);
        buffer[2] = (byte) ((value >> 16) & 255);
        buffer[3] = (byte) ((value >> 8) & 255);
        buffer[4] = (byte) value;
    }


    public static final int readInt(byte[] buffer, int offset)
    {
        int value = (buffer[1] & 255) << 24;
        value |= (buffer[2] & 255) << 16;
        value |= (buffer[3] & 255) << 8;
        value |= (buffer[4] & 255);

        return value;
    }


    /**
     * Builds a type 0 frame with the next sequence in outBuffer, where it stays for resends until
     * 64 later frames reuse the slot, then queues it for sending; data must be at most 5 bytes to
     * stay inside its slot.
     */
    public static final void queueOutgoing(byte[] data)
    {         
        int startOffset = (outSeq % 64) << 3;
        outBuffer[startOffset] = 0;
        
        writeShort(outBuffer, startOffset+1, outSeq++);        
        System.arraycopy(data, 0, outBuffer, startOffset+3, data.length);        
        queueAck(outBuffer, startOffset);        
    }
    

    /**
     * Queues the stored outgoing frame for sequence offset again.
     */
    private static void queueOutgoingAt(int offset)
    {
        queueAck(outBuffer, (offset % 64) << 3);
    }
    

    public static final void receive(byte[] frames) throws IOException
    {        
        synchronized (inBuffer)
        {
            receivedCount++;
            receivedSinceReset++;

            int offset = readShort(frames, 1);            
            int distance = offset - (inHead & 65535);
            
            // Folds distance into -32768..32767 so wraparound works: with inHead's low bits at
            // 65530 and sequence 2, 2 - 65530 = -65528 becomes 8; a negative result is an old
            // duplicate and is not stored.
            if (distance > 32767) distance = (distance & 32767) - 32768;
            else if (distance < -32768) distance += 65536;
            if (frames[0] == 0) zeroTypeCount++;

            if (frames[0] == 0 || frames[0] == 1)
            {
                lastReceiveTime = System.currentTimeMillis();
                linkState = Game.updateLinkState(linkState, inHead+distance);

                if (distance >= 0)
                {
                    int destOffset;
                    // In-order frame: store it, then move inHead over every filled slot, which
                    // also takes in frames that arrived early.
                    if (distance == 0)
                    {                       
                        destOffset = (offset % 64) << 3;
                        System.arraycopy(frames, 0, inBuffer, destOffset, 8);
                                    
                        while (inBuffer[(inHead % 64) << 3] != -1) inHead++;                        
                    }

                    else
                    {                        
                        // Early frame, stored past the gap; a slot equal to inHead's means it is a
                        // multiple of 64 ahead and would overwrite the awaited slot, so receive
                        // throws.
                        destOffset = (offset % 64) << 3;
                        if ((inHead % 64) << 3 == destOffset) throw new IOException("Input buffer overflow");
                        System.arraycopy(frames, 0, inBuffer, destOffset, 8);
                        lastFrame = inHead;

                        // ask the peer to resend from inHead

                        int startOffset = (ackHead++ % 64) << 3;                        
                        ackBuffer[startOffset] = 2;
                        writeShort(ackBuffer, startOffset+1, inHead);
                    }
                }
            }

            else if (frames[0] == 2)
            {
                // Requeues the requested sequence and the one after it from outBuffer.
                queueOutgoingAt(inHead + distance);
                queueOutgoingAt((inHead + distance) + 1);
            }
        }
        
        synchronized (inBuffer)
        {
            // Wakes one thread waiting on inBuffer, if any.
            inBuffer.notify();        
        }
    }
    
   
    /**
     * Sends pending frames in order, each as a fresh 8-byte copy; a nonzero result calls fail and
     * stops with ackTail unchanged, so that frame stays pending. Each send resets retryCount,
     * restarting tick's idle count.
     */
    public static final void flushAcks()
    {
        synchronized (inBuffer)
        {
            while (ackHead > ackTail)
            {
                retryCount = 0;
                
                byte[] frame = new byte[8];
                int offset = (ackTail % 64) << 3;
                System.arraycopy(ackBuffer, offset, frame, 0, 8);
                
                sentCount++;
                sentSinceReset++;
                
                if (Game.sendFrame(frame) != 0) 
                {
                    fail();                    
                    break;
                }
                
                ackTail++;                
            }
        }
    }
    
    
    /**
     * After more than 6 straight ticks with nothing to send, a type 1 frame with a new sequence is
     * queued; sending it resets retryCount, so this repeats every 7th idle tick. Unless paused or
     * in game state 0 or 8, over 1000 ms without a type 0 or 1 frame reports the link lost; the
     * per-tick counters reset in every state.
     */
    public static final void tick()
    {        
        if (state == 1)
        {
            if (ackHead <= ackTail)
            {
                retryCount++;
                
                if (retryCount > 6)
                {
                    int startOffset = (outSeq % 64) << 3;
                    outBuffer[startOffset] = 1;                    
                    writeShort(outBuffer, startOffset+1, outSeq++);                    
                    queueAck(outBuffer, startOffset);  
                }                
            }
            
            flushAcks();

            if (!Game.paused)
            {
                if (Game.gameState != 0)
                {
                    if (Game.gameState != 8)
                    {
                        if (System.currentTimeMillis() - lastReceiveTime > 1000)
                        {
                            Game.linkActive = false;
                            Game.handleLinkLost(false, false);
                        }
                    }
                }
            }
        }

        receivedSinceReset = 0;
        sentSinceReset = 0;

    }
    
    
    /**
     * State 1 lets tick, shutdown and fail act on the link.
     */
    public static final void start()
    {
        state = 1;
        
        // the link mode depends on whether the frame queue is enabled
        
        if (enabled)
        {
            Game.setLinkMode(3);
        }
        
        else
        {
            Game.setLinkMode(2);
        }
    }
    
    
    /**
     * In state 1 only: sends a data frame whose first payload byte is 12, flushes, waits 2 s with
     * the link still open, then closes it.
     */
    public static final void shutdown()
    {
        if (state == 1)
        {
            byte[] data = new byte[5];
            data[0] = 12; // shutdown...
            
            queueOutgoing(data);
            flushAcks();
           
            try { Thread.sleep(2000); }
            catch (Exception e) { }
            
            state = 0;
            Game.closeLink();
        }
    }
    
    /**
     * Closes at once in any state, without sending anything to the peer.
     */
    public static final void abort()
    {
        state = 0;        
        Game.closeLink();
    }
    

    /**
     * The state check makes repeated send failures close the link and show the alert only once.
     */
    public static final void fail()
    {
        if (state != 0)
        {
            state = 0;            
            Game.closeLink();

            // report the link failure

            Game.showAlert(26, Game.getText(63), 1, 500);
        }        
    }
}
