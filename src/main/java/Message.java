class Message {
    public byte type;
    public byte major;
    public byte minor;
    public byte reserved;
    public byte flags;
    public byte slot;
    public byte status;
    public int begin;
    public int end;
    public int crc;
    public String body;
    /**
     * Seven single-byte fields plus begin and end at four bytes each: 7 + 4 + 4 = 15.
     */
    private static final byte HEADER_SIZE = 15;

    public Message() {
    }

    /**
     * Input needs at least 15 bytes; everything after the header becomes the body, decoded with
     * the default charset, as toBytes encodes it.
     */
    public Message(byte[] binary) {
        this.type = binary[0];
        this.major = binary[1];
        this.minor = binary[2];
        this.reserved = binary[3];
        this.flags = binary[4];
        this.slot = binary[5];
        this.status = binary[6];
        this.begin = readInt(binary, 7);
        this.end = readInt(binary, 11);
        this.body = new String(binary, 15, binary.length - 15);
    }

    /**
     * Big-endian split: 0x01020304 gives {1, 2, 3, 4}.
     */
    private byte[] intToBytes(int val) {
        byte[] buffer = new byte[4];

        buffer[0] = (byte) (val >> 24);
        buffer[1] = (byte) ((val >> 16) & 0x00FF);
        buffer[2] = (byte) ((val >> 8) & 0x00FF);
        buffer[3] = (byte) (val & 0x00FF);
        return buffer;
    }

    /**
     * Big-endian; masking with 0xFF keeps each byte unsigned, so 0xFF adds 255, not -1.
     */
    private int readInt(byte[] binary, int offset) {
        return ((0x000000FF & binary[offset]) << 24) |
                ((0x000000FF & binary[offset + 1]) << 16) |
                ((0x000000FF & binary[offset + 2]) << 8) |
                (0x000000FF & binary[offset + 3]);
    }

    public byte[] toBytes() {
        byte[] headerBytes = new byte[] {
            this.type,
            this.major,
            this.minor,
            this.reserved,
            this.flags,
            this.slot,
            this.status
        };
        byte[] bodyBytes = this.body.getBytes();
        byte[] buffer = new byte[HEADER_SIZE + bodyBytes.length];
        System.arraycopy(headerBytes, 0, buffer, 0, headerBytes.length);
        System.arraycopy(intToBytes(this.begin), 0, buffer, headerBytes.length, 4);
        System.arraycopy(intToBytes(this.end), 0, buffer, headerBytes.length + 4, 4);
        System.arraycopy(bodyBytes, 0, buffer, headerBytes.length + 8, bodyBytes.length);
        return buffer;
    }
}
