/*
 * Static helpers for Swing dialogs that pass every user-visible text through
 * TranslationMemory.translate before showing it, plus a factory for UTF-8 file writers. Message,
 * input, open and save dialogs are all shown with a null parent, and the int codes below are
 * handed straight to JOptionPane.
 */
package com.zenletia.jpeer;

import de.belvotia.util.FileFilterImpl;

import com.zenletia.jam.TranslationMemory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 *
 * Implementation of Application object.
 *
 */
public class Application {
	/**
	 * Icon codes equal JOptionPane's message types (ERROR 0, INFORMATION 1, WARNING 2, QUESTION
	 * 3); each alias pair shares one value.
	 */
	public final static int WARNING = 2;
	public final static int EXCLAMATION = 2;
	public final static int INFORMATION = 1;
	public final static int INFORMATIVE = 1;
	public final static int QUESTION = 3;
	public final static int ERROR = 0;
	/**
	 * Style codes equal JOptionPane option types: OK is -1 (DEFAULT_OPTION), YESNO 0, YESNOCANCEL
	 * 1, OKCANCEL 2; messageBox treats OK as a request for a plain message.
	 */
	public final static int OK = -1; 
	public final static int OKCANCEL = 2;
	public final static int YESNO = 0; 
	public final static int YESNOCANCEL = 1;
	/**
	 * Answer codes equal JOptionPane return values: OK and YES are 0, NO is 1, CANCEL is 2.
	 */
	public final static int OKANSWER = 0;
	public final static int CANCEL = 2;
	public final static int YES = 0;
	public final static int NO = 1;
	
	/**
	 * The file is created or truncated and written as UTF-8; the caller must close the returned
	 * stream.
	 */
	public static ByteOutputStream createByteOutputStreamFromFile(String fileName) throws IOException {
		return new ByteOutputStream(new OutputStreamWriter(new FileOutputStream(fileName), "UTF8"));
	}
	
	public static void main(String[] args) throws IOException {
	}

	/**
	 * With style OK a plain message dialog is shown and OKANSWER (0) is returned however it was
	 * closed; any other style returns the confirm dialog's answer, e.g. YESNO gives YES 0 or NO 1,
	 * and -1 if the dialog is closed.
	 */
	public static int messageBox(String message, String title, int style, int icon) {
		if(style == OK)
			JOptionPane.showMessageDialog(null, 
					TranslationMemory.translate(message), TranslationMemory.translate(title), icon);
		else
			return JOptionPane.showConfirmDialog(null, 
					TranslationMemory.translate(message), TranslationMemory.translate(title), style, icon);
			return OKANSWER;
	}
	
	/**
	 * Passes QUESTION (3) as the message type with no selection values, so a free text field is
	 * shown; null comes back if the user cancels.
	 */
	public static String inputBox(String prompt, String title, String defaultResponse) {
		return (String)JOptionPane.showInputDialog(null, 
				TranslationMemory.translate(prompt) , TranslationMemory.translate(title), 
				QUESTION, null, null, defaultResponse);
	}

	/**
	 * Each argument may be null to keep the chooser's default; returns the chosen path, or null if
	 * the dialog is not approved.
	 */
	public static String openFileDialog(String title, String fileDir, String fileNameHint, String[] extensions) {
		JFileChooser chooser = new JFileChooser();
		if(title != null)
			chooser.setDialogTitle(TranslationMemory.translate(title));
		if(fileDir != null)
			chooser.setCurrentDirectory(new File(fileDir)); 
		if(fileNameHint != null)
			chooser.setSelectedFile(new File(fileNameHint));
		if(extensions != null)
			chooser.setFileFilter(new FileFilterImpl(extensions));
		int returnVal = chooser.showOpenDialog(null);
		if(returnVal == JFileChooser.APPROVE_OPTION)
			return chooser.getSelectedFile().getPath();
		else
			return null;
	}

	/**
	 * Same setup as openFileDialog but shows a save dialog, so the returned path may name a file
	 * that does not exist yet.
	 */
	public static String saveFileDialog(String title, String fileDir, String fileNameHint, String[] extensions) {
		JFileChooser chooser = new JFileChooser();
		if(title != null)
			chooser.setDialogTitle(TranslationMemory.translate(title));
		if(fileDir != null)
			chooser.setCurrentDirectory(new File(fileDir)); 
		if(fileNameHint != null)
			chooser.setSelectedFile(new File(fileNameHint));
		if(extensions != null)
			chooser.setFileFilter(new FileFilterImpl(extensions));
		int returnVal = chooser.showSaveDialog(null);
		if(returnVal == JFileChooser.APPROVE_OPTION)
			return chooser.getSelectedFile().getPath();
		else
			return null;
	}
}
