/*
 * Tests IMADPCM_Decoder by calling process directly. decoder builds a decoder for a channel count,
 * header writes a block's starting sample and step index, process requires BUFFER_PROCESSED_OK,
 * and sample reads back one signed 16-bit output value.
 */
package bralevex.com.geocities.codecs.audio.IMADPCM;

import static org.junit.Assert.assertEquals;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.format.AudioFormat;

import org.junit.Test;

public class IMADPCM_DecoderTest {

	// blocks of 256 bytes a channel at 22050 Hz, as sox writes them
	private IMADPCM_Decoder decoder(int channels) {

		IMADPCM_Decoder decoder = new IMADPCM_Decoder();
		// The frame size is the block in bits, 256 bytes for each channel.
		decoder.setInputFormat(new AudioFormat("ima4/ms", 22050, 4,
				channels, AudioFormat.NOT_SPECIFIED, AudioFormat.NOT_SPECIFIED,
				256 * 8 * channels, AudioFormat.NOT_SPECIFIED, Format.byteArray));
		decoder.setOutputFormat(decoder.getSupportedOutputFormats(null)[0]);
		return decoder;
	}

	private void header(byte[] block, int pos, int sample, int index) {

		block[pos] = (byte) sample;
		block[pos + 1] = (byte) (sample >> 8);
		block[pos + 2] = (byte) index;
	}

	private Buffer process(IMADPCM_Decoder decoder, byte[] data) {

		Buffer in = new Buffer();
		in.setData(data);
		in.setLength(data.length);
		Buffer out = new Buffer();
		assertEquals(Codec.BUFFER_PROCESSED_OK, decoder.process(in, out));
		return out;
	}

	private int sample(Buffer out, int i) {

		byte[] pcm = (byte[]) out.getData();
		// Masking the low byte stops its sign from spreading, while the shifted high byte carries
		// the sign.
		return (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
	}

	@Test
	public void decodesMonoBlocks() {

		IMADPCM_Decoder decoder = decoder(1);
		assertEquals(new AudioFormat(AudioFormat.LINEAR, 22050, 16, 1,
				AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED), decoder
				.setOutputFormat(new AudioFormat(AudioFormat.LINEAR)));

		// two blocks and a part of a third
		byte[] data = new byte[2 * 256 + 100];
		header(data, 0, 1000, 0);
		// Low nibble first: 4 adds step 7 to give 1007 and raises the index to 2 (step 9), then
		// 0xC subtracts 9 plus 9>>3 to give 997.
		data[4] = (byte) 0xC4;
		header(data, 256, -2, 0);
		Buffer out = process(decoder, data);
		// Each 256-byte mono block yields 505 samples, so two blocks give 1010 samples of 2 bytes,
		// and the 100 trailing bytes produce nothing.
		assertEquals(2 * 1010, out.getLength());
		assertEquals(1000, sample(out, 0));
		assertEquals(1007, sample(out, 1));
		assertEquals(997, sample(out, 2));
		assertEquals(-2, sample(out, 505));

		assertEquals(1010, process(decoder, new byte[256]).getLength());
		assertEquals(4 * 1010, process(decoder, new byte[1024]).getLength());
	}

	@Test
	public void interleavesStereoChunks() {

		byte[] data = new byte[512];
		header(data, 0, 100, 0);
		header(data, 4, -100, 0);
		// After the two 4-byte headers, the data alternates 4-byte chunks for the left and then
		// the right channel.
		data[8] = 0x04;
		data[12] = 0x0C;
		Buffer out = process(decoder(2), data);
		assertEquals(2 * 1010, out.getLength());
		int[] expected = { 100, -100, 107, -107, 108, -106 };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], sample(out, i));
	}

	@Test
	public void clampsStepIndexAndPredictor() {

		byte[] data = new byte[256];
		header(data, 0, 32000, 100);
		// Index 100 is clamped to the top step 32767. Nibble 7 overflows to 32767, then 0xF drops
		// by 61436 to -28669, and the next 0xF clamps at -32768.
		data[4] = (byte) 0xF7;
		data[5] = 0x0F;
		Buffer out = process(decoder(1), data);
		assertEquals(32000, sample(out, 0));
		assertEquals(32767, sample(out, 1));
		assertEquals(-28669, sample(out, 2));
		assertEquals(-32768, sample(out, 3));
	}
}
