package charset;

public class SjisDistributionAnalysis extends CharDistributionAnalysis {
    @Override
    protected int getOrder(byte[] b, final int offset) {
        // only two-byte characters with lead byte 0x82 are ranked
        int b0 = b[offset] & 0xFF;
        if (b0 == 0x82) {
            int b1 = b[offset + 1] & 0xFF;
            // Trail bytes 0x9F..0xF1 map to orders 0..82; 0x82 0xA0 gives 1.
            if (b1 >= 0x9F && b1 <= 0xF1)
                return b1 - 0x9F;
        }
        // Any other lead byte, or a trail byte out of range, is unranked.
        return -1;
    }
}
