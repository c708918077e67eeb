/*
 * Checks AdpcmCodec.decode against two hand-worked input bytes.
 */
package alranix.ufo.sdk.codec;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class AdpcmCodecTest {
    @Test
    public void knownCodesExpandToPcm() {
        // 0x07: code 7 (+11, step index 8), then code 0 (+2 with step 16, index 7).
        // 0x8F: code 15 (-(1+14+7+3) = -25 with step 14, index 15), then code 8 (-(31 >> 3) = -3).
        byte[] in = {0x07, (byte) 0x8F};
        // Each input byte holds two 4-bit codes, and each code becomes a 16-bit sample, so one
        // byte gives four bytes of output.
        byte[] out = new byte[in.length * 4];
        AdpcmCodec.decode(in, in.length, out);
        // The running sums are 11, 13, 13 - 25 = -12 and -12 - 3 = -15, written low byte first;
        // for example, -12 is F4 FF.
        assertArrayEquals(new byte[]{11, 0, 13, 0, (byte) 0xF4, (byte) 0xFF, (byte) 0xF1, (byte) 0xFF}, out);
    }
}
