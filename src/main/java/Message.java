/**
 * Packs a player record into a flat byte array and back. The layout is seven single-byte fields,
 * then money and score as big-endian four-byte integers, then the name bytes filling the rest.
 * toBytes writes this layout and the byte-array constructor reads it at the same offsets, so the
 * two must change together. recordId is kept in memory but never encoded.
 */
class Message {
    public byte number;
    public byte serveSkill;
    public byte returnSkill;
    public byte powerSkill;
    public byte racket;
    public byte shoe;
    public byte avatar;
    public int money;
    public int score;
    public int recordId;
    public String name;
    /**
     * Seven single-byte fields plus money and score at four bytes each: 7 + 4 + 4 = 15.
     */
    private static final byte HEADER_SIZE = 15;

    public Message() {
    }

    /**
     * Input needs at least 15 bytes; everything after the header becomes the name, decoded with
     * the default charset, as toBytes encodes it.
     */
    public Message(byte[] binary) {
        this.number = binary[0];
        this.serveSkill = binary[1];
        this.returnSkill = binary[2];
        this.powerSkill = binary[3];
        this.racket = binary[4];
        this.shoe = binary[5];
        this.avatar = binary[6];
        // Reads bytes 7 to 10 most significant first; bytes 00 00 01 2C give 300.
        this.money = readInt(binary, 7);
        this.score = readInt(binary, 11);
        this.name = new String(binary, 15, binary.length - 15);
    }

    /**
     * Splits the value most significant byte first, so 300 gives 0, 0, 1, 44; the first shift
     * needs no mask because the byte cast keeps only the low eight bits.
     */
    private byte[] intToBytes(int val) {
        byte[] buffer = new byte[4];

        buffer[0] = (byte) (val >> 24);
        buffer[1] = (byte) ((val >> 16) & 0x00FF);
        buffer[2] = (byte) ((val >> 8) & 0x00FF);
        buffer[3] = (byte) (val & 0x00FF);
        return buffer;
    }

    private int readInt(byte[] binary, int offset) {
        // Masking each byte with 0xFF stops sign extension, so a byte of -1 adds 255 instead of
        // setting every higher bit.
        return ((0x000000FF & binary[offset]) << 24) |
                ((0x000000FF & binary[offset + 1]) << 16) |
                ((0x000000FF & binary[offset + 2]) << 8) |
                (0x000000FF & binary[offset + 3]);
    }

    public byte[] toBytes() {
        byte[] headerBytes = new byte[] {
            this.number,
            this.serveSkill,
            this.returnSkill,
            this.powerSkill,
            this.racket,
            this.shoe,
            this.avatar
        };
        byte[] bodyBytes = this.name.getBytes();
        // Header plus name length sizes the buffer exactly; money lands at offset 7 and score at
        // 11, matching the offsets read back by the constructor.
        byte[] buffer = new byte[HEADER_SIZE + bodyBytes.length];
        System.arraycopy(headerBytes, 0, buffer, 0, headerBytes.length);
        System.arraycopy(intToBytes(this.money), 0, buffer, headerBytes.length, 4);
        System.arraycopy(intToBytes(this.score), 0, buffer, headerBytes.length + 4, 4);
        System.arraycopy(bodyBytes, 0, buffer, headerBytes.length + 8, bodyBytes.length);
        return buffer;
    }
}
