import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Background thread that reads packets and hands each complete one to the canvas.
 */
public final class SocketReader extends Thread {
    
    public GameCanvas canvas = null;

    public boolean receiving = false;
    
    private byte[] buffer = new byte[2048];
    private int packetLength = 0;
    private int packetType = 0;

    private SocketConnection socket = null;      
    private InputStream input = null;
    private OutputStream output = null;
    
    public boolean connected = false;
    public long lastActivity;
    
    public SocketReader(GameCanvas canvas) {
        this.canvas = canvas;
        lastActivity = System.currentTimeMillis();
    }

    /**
     * Returns 0 on success, 1 if the socket could not open, 2 if its streams could not. The reader
     * thread starts before the streams exist, so run skips reads while input is null.
     */
    public final int connect(String serverAddress, int port) {
        
        int err = 0;
        
        try {
            
            socket = (SocketConnection)Connector.open("socket://" + serverAddress + ":" + port);
            socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
            connected = true;
			
            this.start();			
			
        } catch(Exception ioe) {
            socket = null;
            err = 1;
        }
     
        try {
        
            if ((err == 0) && (socket != null)) {

                input = socket.openInputStream();
                output = socket.openOutputStream();

            }

        } catch(Exception ioe) {
            err = 2;
        }
            
        return err;
        
    }

    /**
     * Fields are cleared in finally even when a close throws.
     */
    public final void close() {
        
        try {

            if (input != null) input.close();
            if (output != null) output.close();
            if (socket != null) socket.close();
        
        } catch (Exception e) {
            return;
        } finally {
            input = null;
            output = null;
            socket = null;
        }
    }
    
    public final void run() {

        int c = 0;
        int stage = 0;
        int pos = 0;
        
        while (connected) {

            try {

                if (input != null) {
                
                    // read one packet
                    c = 0;
                    stage = 0;
                    pos = 0;
                    
                    // Packet layout: a type byte, a 2-byte length high byte first, then that many
                    // payload bytes. The loop ends once a packet is handed over or the stream
                    // ends, which counts as an I/O failure.
                    do {

                        if (c == -1) {
                            break;
                        }
                    
                        // read data from socket
                        c = input.read();
                    
                        if (c != -1) {
                            
                            //set new activity for the connection
							lastActivity = System.currentTimeMillis();
                        
                            switch (stage) {
                                // packet start - packet type
                                case 0:
                                    receiving = true;
                                    packetType = c;
                                    stage++;
                                    break;
    
                                // first byte of 2-byte packet size
                                case 1:
                                    packetLength = (c & 0xFF) << 8;
                                    stage++;
                                    break;
    
                                // second byte of 2-byte packet size
                                case 2:
                                    packetLength |= (c & 0xFF);
                                    // The buffer only grows, so it may be longer than the current
                                    // packet; handlePacket must rely on packetLength.
                                    if (packetLength > buffer.length) {
                                        buffer = new byte[packetLength];
                                    }
                                    pos = 0;
                                    stage++;
                                    // an empty packet is complete now: hand it over below
                                    if (packetLength > 0) {
                                        break;
                                    }
    
                                // read packet using the read size
                                case 3:
                                    // add byte to buffer
                                    if (packetLength > 0) {
                                        buffer[pos++] = (byte)(c & 0xFF);
                                    }
                                    
                                    // end of packet, process packet and go back to idle
                                    if (pos >= packetLength) {
                                        receiving = false;

                                        canvas.handlePacket(packetType, packetLength, buffer);

                                        stage = 0;
                                    }
                                    
                                    break;
                            }
                            
                        }
                        
                    } while (stage != 0);

                    if (c == -1) {
                        throw new IOException();
                    }
                    
                }

                // wait for more data to buffer
                sleep(100);

            } catch(IOException ioe) {
                // An I/O failure tells the canvas and ends the loop; any other exception ends it
                // silently.
                canvas.dropConnection();
                connected = false;
            } catch(Exception e) {
                connected = false;
            }

        }
    }
    
    /**
     * data must already start with the 3-byte header; dataSize counts only the payload.
     */
    public final void send(byte[] data, int dataSize) {
		lastActivity = System.currentTimeMillis();
        try {

            // payload size plus the 3-byte header (type and 2-byte length)
            output.write(data, 0, dataSize+3);
            output.flush();

        } catch(IOException ioe) {
            canvas.dropConnection();
        } catch(Exception e) {
        }
    }
    
}
