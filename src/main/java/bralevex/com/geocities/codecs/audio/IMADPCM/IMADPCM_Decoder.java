/*
 * Decodes IMA ADPCM audio into 16-bit signed little-endian linear PCM as a JMF Codec.
 * setInputFormat must be called before setOutputFormat, because the output format copies its
 * sample rate and channel count from the stored input format. Each process call handles every
 * whole block in the input: decode_startup reads each channel's header, then decode_imadpcm_block
 * expands the nibbles. Both methods write into the shared pcm array through the pcmo cursor, and
 * predictor and qindex carry the decoding state from the header into the block.
 */
package bralevex.com.geocities.codecs.audio.IMADPCM;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

/**
 * A JMF plug-in for playing IMA ADPCM files.
 * 
 */
public class IMADPCM_Decoder implements Codec {

	/**
	 * Forces init_imadpcm_decoder on the first process call, when the arrays are still null.
	 */
	private boolean first_block = true;

	private int[] predictor;

	private int[] qindex;

	private byte[] pcm;

	/**
	 * Write cursor into pcm; process resets it, and both decoders advance it, so its final value
	 * is the output length.
	 */
	private int pcmo = 0;

	/**
	 * Header bytes per block, and also the bytes in one interleave group: four per channel.
	 */
	private int sampleFrameLength;

	private int blockLength;

	private Format[] inputFormats = {
			new AudioFormat("ima4/ms")
			};

	private Format[] outputFormats = { new AudioFormat(AudioFormat.LINEAR) };

	private AudioFormat selectedInputFormat;

	private AudioFormat selectedOutputFormat;

	public Format[] getSupportedInputFormats() {

		return inputFormats;
	}

	public Format[] getSupportedOutputFormats(Format fmt) {

		return outputFormats;
	}

	public Format setInputFormat(Format fmt) {

		selectedInputFormat = (AudioFormat) fmt;
		return selectedInputFormat;
	}

	public Format setOutputFormat(Format fmt) {

		// The fmt argument is ignored; the result is derived entirely from selectedInputFormat.
		selectedOutputFormat = new AudioFormat(AudioFormat.LINEAR,
				selectedInputFormat.getSampleRate(), 16, selectedInputFormat
						.getChannels(), AudioFormat.LITTLE_ENDIAN,
				AudioFormat.SIGNED);

		return selectedOutputFormat;

	}

	public int process(Buffer in, Buffer out) {

		pcmo = 0;

		// decode buffer
		int ip = in.getOffset();
		byte[] data = (byte[]) in.getData();

		int dataLen = in.getLength();

		// Each data byte yields two 16-bit samples, which is four output bytes, so dataLen * 5
		// leaves room; a larger input makes the array be reallocated.
		if (first_block || pcm.length < dataLen * 5)
			init_imadpcm_decoder(dataLen);

		// Input bytes past the last whole block are not decoded.
		for (int nBlocks = dataLen / blockLength; nBlocks > 0; nBlocks--) {

			// decodes the block header
			decode_startup(data, pcm, ip);

			ip = ip + sampleFrameLength;

			decode_imadpcm_block(data, pcm, ip);
			ip = ip + (blockLength - sampleFrameLength);

		}

		out.setLength(pcmo);
		out.setData(pcm);

		return BUFFER_PROCESSED_OK;
	}

	private void decode_imadpcm_block(byte[] in, byte[] pcm, int inPos) {

		int quant;

		// k counts block bytes consumed, starting after the header; each pass consumes one group
		// of sampleFrameLength bytes.
		int k = sampleFrameLength;
		do {
			for (int j = 0; j < 4; j++) {
				for (int i = 0; i < 2; i++) {
					// channels are interleaved in 4-byte chunks
					for (int l = 0; l < selectedInputFormat.getChannels(); l++) {
						quant = in[inPos] & 0x0007;

						// For example, with qindex 0 (step 7) and nibble 0x5: 7>>3 = 0, bit 4 adds
						// 7 and bit 1 adds 7>>2 = 1, giving 8; delta[5] = 4 then moves qindex to
						// 4.
						int difference = step[qindex[l]] >> 3;

						if (((in[inPos]) & 0x0004) == 0x0004)
							difference += step[qindex[l]];

						if (((in[inPos]) & 0x0002) == 0x0002)
							difference += step[qindex[l]] >> 1;

						if (((in[inPos]) & 0x0001) == 0x0001)
							difference += step[qindex[l]] >> 2;

						if (((in[inPos]) & 0x0008) != 0)
							difference = -difference;

						predictor[l] += difference;

						if (predictor[l] > 32767)
							predictor[l] = 32767;
						if (predictor[l] < -32768)
							predictor[l] = -32768;

						qindex[l] += delta[quant];

						if (qindex[l] > 88)
							qindex[l] = 88;
						if (qindex[l] < 0)
							qindex[l] = 0;

						pcm[pcmo++] = (byte) (predictor[l]);
						pcm[pcmo++] = (byte) (predictor[l] >> 8);

						// shift so the high nibble is read on the next pass
						in[inPos] >>= 4;

						inPos += 4;

					}

					// Stepping through the channels moved inPos forward by one whole group, so
					// this returns to the same byte to read its high nibble.
					inPos -= sampleFrameLength;

				}
				inPos++;
			}
			// Skips the remaining channels' 4-byte chunks to reach the next group.
			inPos += sampleFrameLength - 4;

			k += sampleFrameLength;
		} while (k != blockLength);

	}

	private void decode_startup(byte[] in, byte[] pcm, int inPos) {

		for (int i = 0; i < selectedInputFormat.getChannels(); i++) {
			pcm[pcmo++] = in[inPos++];
			pcm[pcmo++] = in[inPos++];

			// Rebuilds the signed 16-bit value: for bytes 0x34, 0xFF, the high byte sign-extends
			// to 0xFFFFFF00, and ORing in 0x34 gives -204.
			predictor[i] = pcm[pcmo - 1];
			predictor[i] <<= 8;
			predictor[i] &= 0xFFFFFF00;
			predictor[i] |= ((pcm[pcmo - 2]) & 0x000000FF);

			qindex[i] = in[inPos++];

			if (qindex[i] > 88)
				qindex[i] = 88;
			if (qindex[i] < 0)
				qindex[i] = 0;

			// Skips the fourth header byte of each channel, which is not used here.
			inPos++;
		}
	}

	private void init_imadpcm_decoder(int arrayLength) {

		sampleFrameLength = (4 * selectedInputFormat.getChannels());

		blockLength = selectedInputFormat.getFrameSizeInBits() / 8;

		predictor = new int[selectedInputFormat.getChannels()];
		qindex = new int[selectedInputFormat.getChannels()];

		pcm = new byte[arrayLength * 5];

		first_block = false;
	}

	// start of private declarations

	private final int[] delta = { -1, -1, -1, -1, 2, 4, 6, 8 };

	private final int[] step = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21,
			23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97,
			107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337,
			371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166,
			1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327,
			3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493,
			10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
			24623, 27086, 29794, 32767 };

	public String getName() {

		return "Custom IMA ADPCM Decoder";
	}

	public Object[] getControls() {
		return new Object[] {};
	}

	public Object getControl(String controlType) {
		return null;
	}

	public void open() throws ResourceUnavailableException {

	}

	public void close() {

	}

	public void reset() {

	}
}
