public final class SpriteData {
    public static SpriteData load(String path) {
        SpriteData d = new SpriteData();
        java.io.DataInputStream in = null;
        try {
            in = new java.io.DataInputStream(
                    d.getClass().getResourceAsStream(path));
            // Image rectangles: x, y, width and height
            int nRects = in.readShort();
            d.imageRects = new short[nRects * 4];
            for (int i = 0; i < nRects; ++i) {
                // Each byte is masked with 0xFF so values land in 0..255 rather than going
                // negative for bytes above 127.
                d.imageRects[(i * 4)] = (short) (in.readByte() & 0xFF);
                d.imageRects[(i * 4) + 1] = (short) (in.readByte() & 0xFF);
                d.imageRects[(i * 4) + 2] = (short) (in.readByte() & 0xFF);
                d.imageRects[(i * 4) + 3] = (short) (in.readByte() & 0xFF);
            }
            // Key Block Data
            int nKeyBlocks = in.readShort();
            d.frameBlocks = new byte[nKeyBlocks][];
            for (int i = 0; i < nKeyBlocks; ++i) {
                // readByte is signed, so a count byte above 127 reads as negative and the array
                // allocation below throws, which the catch swallows.
                int nKeyBlockData = in.readByte();
                d.frameBlocks[i] = new byte[nKeyBlockData * 4];
                // four bytes per entry
                in.readFully(d.frameBlocks[i], 0, nKeyBlockData * 4);
            }
            // Key Frame Data
            int nKeyFrameData = in.readShort();
            d.frameCounts = new byte[nKeyFrameData];
            d.animFrames = new byte[nKeyFrameData][];
            for (int i = 0; i < nKeyFrameData; ++i) {
                int nKeyFrameX = in.readByte();
                d.frameCounts[i] = (byte) nKeyFrameX;
                // The count byte is stored in frameCounts and also sets the length of animFrames at
                // two bytes per entry, e.g. 3 gives 6 bytes.
                d.animFrames[i] = new byte[nKeyFrameX * 2];
                in.readFully(d.animFrames[i], 0, nKeyFrameX * 2);
            }
            System.gc();
            return d;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return d;
    }

    public byte[][] frameBlocks;
    public byte[] frameCounts;
    public byte[][] animFrames;
    public short[] imageRects;
}
