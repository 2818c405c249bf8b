package charset;

public class EucKrDistributionAnalysis extends CharDistributionAnalysis {
    @Override
    protected int getOrder(byte[] b, final int offset) {
        // only two-byte characters with lead byte 0xA4 are ranked
        int b0 = b[offset] & 0xFF;
        if (b0 == 0xA4) {
            int b1 = b[offset + 1] & 0xFF;
            // Trail bytes 0xA1..0xF3 map to orders 0..82; 0xA4 0xA1 gives 0.
            if (b1 >= 0xa1 && b1 <= 0xf3)
                return b1 - 0xa1;
        }
        // Any other lead byte, or a trail byte out of range, is unranked.
        return -1;
    }
}
