/*
 * Registers IMADPCM_Decoder as a JMF codec ahead of all others, then converts the file named by
 * the first argument into a PCM WAV file named by the second. decode steps a Processor through
 * configure and realize, blocking in waitForState until controllerUpdate, which JMF calls as this
 * object's listener, wakes it. The same listener exits with status 1 on a controller error, or
 * closes both ends and exits with 0 at end of media.
 */
import java.io.File;
import java.util.Vector;

import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.PlugInManager;
import javax.media.Processor;
import javax.media.format.AudioFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.FileTypeDescriptor;

import bralevex.com.geocities.codecs.audio.IMADPCM.IMADPCM_Decoder;

/**
 * Decodes an IMA ADPCM WAV file into a PCM WAV file through JMF, with
 * IMADPCM_Decoder as its codec.
 */
public class DecodeWav implements ControllerListener {

	private Processor processor;

	private DataSink sink;

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {

		IMADPCM_Decoder decoder = new IMADPCM_Decoder();
		String name = decoder.getClass().getName();
		PlugInManager.addPlugIn(name, decoder.getSupportedInputFormats(),
				decoder.getSupportedOutputFormats(null), PlugInManager.CODEC);

		// Removing the name before inserting it at index 0 leaves a single entry at the head of
		// the list, so the processor picks this decoder before any other codec that takes the same
		// input.
		Vector codecs = PlugInManager.getPlugInList(null, null,
				PlugInManager.CODEC);
		codecs.remove(name);
		codecs.insertElementAt(name, 0);
		PlugInManager.setPlugInList(codecs, PlugInManager.CODEC);

		new DecodeWav().decode(new MediaLocator(new File(args[0]).toURI()
				.toURL()), new MediaLocator(new File(args[1]).toURI().toURL()));
	}

	private void decode(MediaLocator in, MediaLocator out) throws Exception {

		processor = Manager.createProcessor(in);
		processor.addControllerListener(this);

		processor.configure();
		waitForState(Processor.Configured);

		processor.setContentDescriptor(new ContentDescriptor(
				FileTypeDescriptor.WAVE));
		processor.getTrackControls()[0].setFormat(new AudioFormat(
				AudioFormat.LINEAR));

		processor.realize();
		waitForState(Processor.Realized);

		sink = Manager.createDataSink(processor.getDataOutput(), out);
		sink.open();
		sink.start();
		processor.start();
	}

	private synchronized void waitForState(int state)
			throws InterruptedException {

		// A loop is needed because notifyAll runs on every controller event, not only on the move
		// into the wanted state.
		while (processor.getState() < state)
			wait();
	}

	public synchronized void controllerUpdate(ControllerEvent event) {

		if (event instanceof ControllerErrorEvent) {
			System.err.println(event);
			System.exit(1);
		}

		if (event instanceof EndOfMediaEvent) {
			processor.close();
			sink.close();
			System.exit(0);
		}

		notifyAll();
	}
}
