/*
 * Stand-in for the SMS billing service behind the game's "buy game money by SMS" pages. The
 * microemu-jsr-120 jar's sms:// connection under this same name is a placeholder whose newMessage
 * returns null; MicroEmulator looks up org.microemu.cldc.<scheme>.Connection first, and this class,
 * earlier on the class path (target/classes), is the one it finds. It builds the text message and
 * "sends" it by printing the number and the text on standard output. Billing answers unpaid:
 * nothing credits the game account, and no message ever comes in.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    /** The number from "sms://number" (a client connection), or null. */
    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        String rest = name.substring(name.indexOf("://") + 3);
        number = rest.length() == 0 || rest.startsWith(":") ? null : rest;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, number == null ? null : "sms://" + number);
    }

    public Message newMessage(String type, String address) {
        if (TEXT_MESSAGE.equals(type)) {
            return new Text(address);
        }
        throw new IllegalArgumentException("the game sends text messages only, not " + type);
    }

    public int numberOfSegments(Message msg) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("the SMS stand-in receives no messages");
    }

    public void send(Message msg) throws IOException {
        if (msg == null || msg.getAddress() == null) {
            throw new IOException("no address");
        }
        System.out.println("SMS to " + msg.getAddress().substring(6) + ": " + ((TextMessage) msg).getPayloadText());
        System.out.println("SMS billing: unpaid, nothing credited");
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    private static class Msg implements Message {
        private String address;
        private final Date time = new Date();

        Msg(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public Date getTimestamp() {
            return time;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    private static final class Text extends Msg implements TextMessage {
        private String text;

        Text(String address) {
            super(address);
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
