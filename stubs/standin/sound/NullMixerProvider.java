// Stand-in for a sound device where the machine has none: a mixer whose source data line takes the
// audio in real time and discards it, so that the JDK's software synthesizer (which
// com.zenletia.jam.glue.MidiToolGlue.main opens) can open and play. Registered on the program's class
// path in src/main/resources/META-INF/services/javax.sound.sampled.spi.MixerProvider; where a real
// device exists, the JDK's own mixers come first and are used.
package standin.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class NullMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("Null mixer", "stand-in", "Discards what it plays", "1") {
	};
	static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);
	static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, FORMAT);

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != INFO) throw new IllegalArgumentException();
		return new NullMixer();
	}

	/** Offers any number of discarding source data lines, of any format. */
	static class NullMixer extends NullLine implements Mixer {
		NullMixer() {
			super(new Line.Info(Mixer.class));
		}

		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] { LINE }; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return info.getLineClass() == SourceDataLine.class; }
		public Line getLine(Line.Info info) { if (!isLineSupported(info)) throw new IllegalArgumentException(); return new NullDataLine(); }
		public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
		public void unsynchronize(Line[] lines) { }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
	}

	/** Takes the written bytes at the pace of the format's frame rate, as a device would. */
	static class NullDataLine extends NullLine implements SourceDataLine {
		AudioFormat format = FORMAT;
		int bufferSize = 4096;
		long frames, started;
		boolean running;

		NullDataLine() {
			super(LINE);
		}

		public void open(AudioFormat f, int size) { format = f; if (size > 0) bufferSize = size; open(); }
		public void open(AudioFormat f) { open(f, 0); }

		public int write(byte[] b, int off, int len) {
			frames += len / format.getFrameSize();
			long due = started + (long) (frames * 1000 / format.getFrameRate());
			try {
				long wait = due - System.currentTimeMillis();
				if (wait > 0) Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return len;
		}

		public void start() { if (!running) { started = System.currentTimeMillis() - (long) (frames * 1000 / format.getFrameRate()); running = true; } }
		public void stop() { running = false; }
		public void drain() { }
		public void flush() { }
		public boolean isRunning() { return running; }
		public boolean isActive() { return running; }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return bufferSize; }
		public int available() { return bufferSize; }
		public int getFramePosition() { return (int) frames; }
		public long getLongFramePosition() { return frames; }
		public long getMicrosecondPosition() { return (long) (frames * 1000000L / format.getFrameRate()); }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
	}

	/** A line without controls or listeners. */
	static class NullLine implements Line {
		final Line.Info info;
		boolean open;

		NullLine(Line.Info info) {
			this.info = info;
		}

		public Line.Info getLineInfo() { return info; }
		public void open() { open = true; }
		public void close() { open = false; }
		public boolean isOpen() { return open; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type type) { return false; }
		public Control getControl(Control.Type type) { throw new IllegalArgumentException(); }
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}
}
