/*
 * Plays notes through the default Java Sound synthesizer on channel 0. The constructor opens the
 * synthesizer and keeps its receiver. playNote reuses one ShortMessage for note-on and note-off
 * and sleeps for the duration in between. main selects program 53 and plays the thirteen semitones
 * up from middle C.
 */
package com.zenletia.jam.glue;

import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Misc;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;

public class MidiToolGlue extends Dispatch {
	private ShortMessage message;
	
	private Synthesizer synth;
	private Receiver receiver;
	
	/**
	 * If no synthesizer is available, the exception is printed and receiver and synth may stay
	 * null.
	 */
	public MidiToolGlue() {
		
	    try {
	    	message = new ShortMessage();
	    	synth = MidiSystem.getSynthesizer();
			synth.open();
			receiver = synth.getReceiver();
	    }
	    catch (MidiUnavailableException e) {
	        e.printStackTrace();
	    }
	}
	
	// duration is in ms
	
	public void playNote(int pitch, int duration) {
	
		// start note
	
		setShortMessage(ShortMessage.NOTE_ON, pitch);
		receiver.send(message, -1);	// -1 means no timestamp
		
		try {
			Thread.sleep(duration);
		} 
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// stop note
		
		setShortMessage(ShortMessage.NOTE_OFF, pitch);
		receiver.send(message, -1);   // -1 means no timestamp		
	}
	
	public void setInstrument(int program) {
		
		synth.getChannels()[0].programChange(program);
	}
	
	private void setShortMessage(int cmd, int pitch) {
		
		try {
			// Every message goes to channel 0 with velocity 70.
			message.setMessage(cmd, 0, pitch, 70);  // 70 is velocity
		} 
		catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Plays 13 notes, from baseNote to baseNote + 12, each for 200 ms. For 60 that is 60 through
	 * 72, an octave that includes both ends.
	 */
	public void playOctave(int baseNote) {
		
		for (int i = 0; i < 13; i++)
			playNote(baseNote + i, 200);
	}
	
	public static void main(String[] args) {
		
		MidiToolGlue tool = new MidiToolGlue();
		tool.setInstrument(53);		
		tool.playOctave(60);
		System.exit(0);
	}
	
	public static void main2(String[] args) {		
		Misc.trace("Just testing");
	}	
}
