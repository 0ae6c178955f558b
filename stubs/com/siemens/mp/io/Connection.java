// Stand-in for the Siemens phone's SMS port (com.siemens.mp.io.Connection, a device). Its network is
// this JVM: a message sent to any number on port P is delivered, on its own thread, to every listener
// of a Connection opened on port P, half a second later. An "INTERNAL:" connection never receives.
package com.siemens.mp.io;

import java.io.IOException;
import java.util.Vector;

public class Connection {
    private static final Vector open = new Vector();
    /** An SMS takes a moment to arrive. */
    private static final long DELIVERY_MILLIS = 500;

    private final String number;
    private final String port;
    private ConnectionListener listener;

    /** @param address "SMS:<number>:<port>" or "INTERNAL:" */
    public Connection(String address) {
        String[] parts = address.split(":", -1);
        number = parts.length > 1 ? parts[1] : "";
        port = parts.length > 2 && parts[0].equals("SMS") ? parts[2] : null;
        open.addElement(this);
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void send(final byte[] data) throws IOException {
        if (port == null || number.length() == 0) {
            throw new IOException("no SMS number in this connection");
        }
        System.out.println("SMS: " + data.length + " bytes to " + number + " on port " + port);
        for (int i = 0; i < open.size(); i++) {
            final Connection target = (Connection) open.elementAt(i);
            if (port.equals(target.port) && target.listener != null) {
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(DELIVERY_MILLIS);
                        } catch (InterruptedException e) {
                            return;
                        }
                        target.listener.receiveData(data);
                    }
                }.start();
            }
        }
    }
}
