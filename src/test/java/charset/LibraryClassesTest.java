/*
 * Checks small library classes. Pairs.of keeps its two values in order and allows nulls, and
 * SuppressedErrors.addSuppressed attaches a second throwable to the first. The EucKr and Sjis
 * distribution analyses are expected to return the listed order for the byte pairs given and -1
 * for the others.
 */
package charset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import util.CodecException;
import util.Pair;
import util.Pairs;
import util.SuppressedErrors;

public class LibraryClassesTest {
    @Test
    public void pairsOfKeepsBothValuesInOrder() {
        Pair<String, Integer> pair = Pairs.of("a", 1);
        assertEquals("a", pair.first);
        assertEquals(Integer.valueOf(1), pair.second);
        // Both values may be null; first reads back as null.
        assertNull(Pairs.of(null, null).first);
    }

    @Test
    public void addSuppressedAttachesTheSecondThrowable() {
        Exception good = new Exception("good");
        CodecException bad = new CodecException("bad");
        SuppressedErrors.addSuppressed(good, bad);
        // getSuppressed then holds only bad, and assertSame checks it is the same instance.
        assertArrayEquals(new Throwable[]{bad}, good.getSuppressed());
        assertSame(bad, good.getSuppressed()[0]);
    }

    @Test
    public void charsetOrdersRankTheDocumentedPairsOnly() {
        EucKrDistributionAnalysis eucKr = new EucKrDistributionAnalysis();
        assertEquals(0, eucKr.getOrder(new byte[]{(byte) 0xA4, (byte) 0xA1}, 0));
        // The second argument is the offset of the pair: here the pair starts at index 1, behind a
        // leading zero byte.
        assertEquals(82, eucKr.getOrder(new byte[]{0, (byte) 0xA4, (byte) 0xF3}, 1));
        assertEquals(-1, eucKr.getOrder(new byte[]{(byte) 0xA4, (byte) 0xF4}, 0));
        assertEquals(-1, eucKr.getOrder(new byte[]{(byte) 0xB0, (byte) 0xA1}, 0));

        SjisDistributionAnalysis sjis = new SjisDistributionAnalysis();
        assertEquals(1, sjis.getOrder(new byte[]{(byte) 0x82, (byte) 0xA0}, 0));
        assertEquals(82, sjis.getOrder(new byte[]{(byte) 0x82, (byte) 0xF1}, 0));
        assertEquals(-1, sjis.getOrder(new byte[]{(byte) 0x82, (byte) 0x9E}, 0));
        assertEquals(-1, sjis.getOrder(new byte[]{(byte) 0x83, (byte) 0xA0}, 0));
    }
}
