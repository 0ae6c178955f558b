// Stand-in for the Siemens phone's SMS port (com.siemens.mp.io): receives the messages of a Connection.
package com.siemens.mp.io;

public interface ConnectionListener {
    void receiveData(byte[] data);
}
