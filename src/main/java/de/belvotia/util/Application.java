/*
 * Static helpers that show Swing dialogs, passing message and title text through
 * TranslationMemory.translate before display. The int constants are handed straight to JOptionPane
 * as its icon, button-set and answer codes, so their values must stay equal to JOptionPane's.
 * Several names share one value, for example WARNING and EXCLAMATION are both 2. The two file
 * dialogs configure a JFileChooser from whichever arguments are non-null and return the chosen
 * path.
 */
package de.belvotia.util;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public abstract class Application {
	public static final int WARNING = 2;
	public static final int EXCLAMATION = 2;

	public static final int INFORMATION = 1;
	public static final int INFORMATIVE = 1;

	public static final int QUESTION = 3;
	public static final int ERROR = 0;
	public static final int OK = -1;
	public static final int OKCANCEL = 2;
	
	public static final int YESNO = 0;
	public static final int YESNOCANCEL = 1;

	public static final int OKANSWER = 0;
	public static final int CANCEL = 2;

	public static final int YES = 0;
	public static final int NO = 1;
	
	public Application() {
	}

	/**
	 * With buttons set to OK only a message dialog is shown, and OKANSWER (0) is returned whatever
	 * the user does. Any other button code goes to showConfirmDialog, whose result is returned as
	 * is, e.g. YES (0) or NO (1) for YESNO.
	 */
	public static int messageBox(String msg, String title, int buttons, int icon) {
		if(buttons==OK) {
			JOptionPane.showMessageDialog(null, TranslationMemory.translate(msg), TranslationMemory.translate(title), icon);
			return OKANSWER;
		}
        return JOptionPane.showConfirmDialog(null, TranslationMemory.translate(msg), TranslationMemory.translate(title), buttons, icon);
	}

	/**
	 * The value text is preselected and not translated. The result is null when the dialog is
	 * cancelled.
	 */
	public static String inputBox(String msg, String title, String value) {
        return (String)JOptionPane.showInputDialog(
                null,
                TranslationMemory.translate(msg),
                TranslationMemory.translate(title),
                JOptionPane.QUESTION_MESSAGE,
                null,
                null,
                value);
	}

	/**
	 * Each null argument leaves that chooser setting at its default. Extensions are given without
	 * the dot, as FileFilterImpl compares them with the text after the last dot. Returns null
	 * unless the user approves a file.
	 */
	public static String openFileDialog(String title, String directory, String filename, String[] extensions) {
		String fileName = null;
        JFileChooser fc = new JFileChooser();
        if(title!=null) {
            fc.setDialogTitle(TranslationMemory.translate(title));
        }
        if(directory!=null) {
            fc.setCurrentDirectory(new File(directory));
        }
        if(filename!=null) {
            fc.setSelectedFile(new File(filename));
        }
        if(extensions!=null) {
            fc.setFileFilter(new FileFilterImpl(extensions));
        }
        
        if(fc.showOpenDialog(null)==JFileChooser.APPROVE_OPTION) {
            fileName = fc.getSelectedFile().getPath();
        }

		return fileName;
	}

	/**
	 * Works like openFileDialog but with a save dialog. The returned path is not checked for
	 * existence or for one of the extensions.
	 */
	public static String saveFileDialog(String title, String directory, String filename, String[] extensions) {
		String fileName = null;
        JFileChooser fc = new JFileChooser();
        if(title!=null) {
            fc.setDialogTitle(TranslationMemory.translate(title));
        }
        if(directory!=null) {
            fc.setCurrentDirectory(new File(directory));
        }
        if(filename!=null) {
            fc.setSelectedFile(new File(filename));
        }
        if(extensions!=null) {
            fc.setFileFilter(new FileFilterImpl(extensions));
        }
        
        if(fc.showSaveDialog(null)==JFileChooser.APPROVE_OPTION) {
            fileName = fc.getSelectedFile().getPath();
        }

		return fileName;
	}
}
