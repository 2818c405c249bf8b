package charset;

/**
 * Ranks two-byte characters by how often they occur in their charset.
 */
public abstract class CharDistributionAnalysis {
    /** The frequency order of the character at offset, or -1 when it is unranked. */
    protected abstract int getOrder(byte[] b, int offset);
}
