/*
 * Handles a shared file list: once UI properties are set it looks up its named components, then
 * enables or disables add, update and delete by the current role and, for the "Member" role, by
 * whether the focused record's "_Author_" field matches the local member's ID. Each button click
 * acts on the viewer's focused row: preview loads the binary "File" field into an image, save
 * copies it to a chosen disk path, check-out and check-in set "CheckedOut", delete removes the
 * record, and add or update build a new record from a disk file. Reads use openTransaction(true)
 * ended by endRead, writes use openTransaction(false) ended by commit, and any exception aborts.
 * onSetUIProperties must run first, since the other handlers use the fields it fills.
 */
package com.zenletia.jam.glue;

import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Image;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.ixnorix.DatumTime;

/**
 * A dispatch handling file adding, updating, previewing, saving, check-in/check-out and removal.
 */

public class FilesGlue extends Dispatch {


/** The file record set. */
   protected RecordSetEngine fileRecordSet;
   
   
/** The file data viewer. */   
   protected DataViewer fileViewer;
   
   /**
    * Set true only at the end of onSetUIProperties; until then onChange returns at once, so the
    * onChange call made from onRoleChanged during setup does nothing.
    */
   protected boolean uiInitialized = false;
   /**
    * Path of the last file chosen for add or update, passed as the starting location of the next
    * open dialog.
    */
   protected String currentPath;
   /**
    * Last chosen save path, used as the save dialog's starting location; null until the first
    * save.
    */
   protected String savePath;
   
   
   protected Image previewImage;
   protected Button addButton, updateButton, deleteButton;


   /**
    * Order matters: components are looked up before onRoleChanged uses the buttons, and
    * uiInitialized is set afterwards, so the per-author check in onChange is skipped during setup.
    */
   public void onSetUIProperties() {
      super.onSetUIProperties();
      previewImage = (Image)getTool().getComponentContainer().openComponentByName("PreviewImage");
      fileRecordSet = (RecordSetEngine)getTool().getComponentContainer().openComponentByName("FileRecordSet");
      fileViewer = (DataViewer)getTool().getComponentContainer().openComponentByName("FileViewer");
      addButton = (Button)getTool().getComponentContainer().openComponentByName("AddFileButton");
      deleteButton = (Button)getTool().getComponentContainer().openComponentByName("DeleteFileButton");
      updateButton = (Button)getTool().getComponentContainer().openComponentByName("UpdateFileButton");
      fileViewer.sortByColumn("Name");
      onRoleChanged(getTool().getTelespace().getRole());
      uiInitialized = true;
   }

   /**
    * The deleteButton check keeps this from touching the buttons before onSetUIProperties has
    * looked them up. "Reader" disables all three buttons and any other role enables them; onChange
    * then narrows them to authors for "Member".
    */
   public void onRoleChanged(String newRole) {
      if (deleteButton != null) {
         boolean enabled = !newRole.equals("Reader");
         addButton.setEnabled(enabled);
         updateButton.setEnabled(enabled);
         deleteButton.setEnabled(enabled);
         onChange(fileViewer.getName());
      }
   }

   /**
    * Acts only on changes from the file viewer and only for the "Member" role; other roles keep
    * the button state set by onRoleChanged.
    */
   public void onChange(String name) {
      if (!uiInitialized) return;
      if (name.equals(fileViewer.getName())) {
      
         if (getTool().getTelespace().getRole().equals("Member")) {
            Double id = fileViewer.getIDOfFocusRow();
            // An ID of -1 means no row has focus, so the buttons are left as they are.
            if (id.doubleValue() == -1) return;
            // If the record set is already locked no transaction is opened and t stays null, so
            // the endRead and abort calls below are skipped.
            Transaction t = fileRecordSet.isLocked() ? null : fileRecordSet.openTransaction(true);
            try {
               Record fileRecord = fileRecordSet.openRecord(id);
               // Compares the record's "_Author_" string with the local member's ID string; only a
               // match enables update and delete.
               boolean isAuthor = fileRecord.openFieldAsString("_Author_").equals(getTool().getTelespace().getTransceiver().getTelespaceMember().getID().toString());
               updateButton.setEnabled(isAuthor);
               deleteButton.setEnabled(isAuthor);
               if (t != null) t.endRead();
            } catch (Exception e) {
               if (t != null) t.abort();
               e.printStackTrace();
            }
         }
         
         return;
      }
   }


   public void onClick(String name) {
   
   // Preview the file.
      if (name.equals("PreviewButton")) {
         Double id = fileViewer.getIDOfFocusRow();
         // Every action below returns without doing anything when the focused-row ID is -1,
         // meaning no row is selected.
         if (id.doubleValue() == -1) return;
         Transaction t = fileRecordSet.openTransaction(true);
         try {
            Record fileRecord = fileRecordSet.openRecord(id);
            fileRecord.openFieldAsString("Name");
            InputStream binary = fileRecord.openFieldAsBinary("File");

// Read the whole stream into a list.
            Integer i;
            // InputStream.read returns 0 to 255 or -1 at the end; each value is boxed into the
            // list, and the array is sized from the final count. The byte cast keeps the bit
            // pattern, so 200 becomes -56.
            ArrayList <Integer> list = new ArrayList<>();
            while ((i = binary.read()) != -1) list.add(i);

// Convert the list into a byte array.
            Iterator <Integer> ii = list.iterator();
            byte [] binaryArray = new byte[list.size()];
            int index = 0;
            while (ii.hasNext()) binaryArray[index++] = (byte)ii.next().intValue();
            previewImage.displayFromArray(binaryArray);
            // The image is shown in "ImageLayout"; "ImageBackButton" switches back to
            // "FilesLayout".
            getTool().setLayout("ImageLayout");
            t.endRead();
         } catch (Exception e) {
            t.abort();
            Application.messageBox("Cannot preview file", "Error", Application.OK, Application.ERROR);
            e.printStackTrace();
         }
      }


      if (name.equals("ImageBackButton"))
         getTool().setLayout("FilesLayout");


// Save the file

      if (name.equals("SaveFileButton")) {
         Double id = fileViewer.getIDOfFocusRow();
         if (id.doubleValue() == -1) return;
         // Stays null if reading the name fails, and the save dialog then still opens with no
         // suggested name.
         String fileName = null;
         Transaction t = fileRecordSet.openTransaction(true);
         try {
            Record fileRecord = fileRecordSet.openRecord(id);
            fileName = fileRecord.openFieldAsString("Name");
            t.endRead();
         } catch (Exception e) {
            t.abort();
            Application.messageBox("Unknown error", "Error", Application.OK, Application.ERROR);
         }
         // A null result means the user cancelled, so nothing is written.
         String filePath = Application.saveFileDialog("Save file", savePath, fileName, null);
         if (filePath == null) return;
         // A second read transaction is opened because the first one ended before the dialog, so
         // none is held while the user chooses a path.
         t = fileRecordSet.openTransaction(true);
         try {
            // Remembered before the copy, so the path is kept even if the copy then fails.
            savePath = new File(filePath).getPath();
            Record fileRecord = fileRecordSet.openRecord(id);
            InputStream in = fileRecord.openFieldAsBinary("File");
            OutputStream out = new FileOutputStream(filePath);
            int i;
            while ((i = in.read()) != -1) out.write(i);
            in.close();
            out.close();
            t.endRead();
         } catch (Exception e) {
            t.abort();
            Application.messageBox("Cannot save file", "Error", Application.OK, Application.ERROR);
         }
      }


// Delete the file

      if (name.equals("DeleteFileButton")) {
         Double id = fileViewer.getIDOfFocusRow();
         if (id.doubleValue() == -1) return;
         // Only an answer of YES goes on to delete; any other answer cancels.
         int answer = Application.messageBox("Are you sure you want to delete the file?", "Deleting", Application.YESNO, Application.QUESTION);
         if (answer != Application.YES) return;
         Transaction t = fileRecordSet.openTransaction(false);
         try {
            fileRecordSet.removeRecord(id);
            t.commit();
         } catch (Exception e) {
            t.abort();
            Application.messageBox("Cannot delete file", "Error", Application.OK, Application.ERROR);
         }
      }


// Check out the file

      if (name.equals("CheckOutButton")) {
         Double id = fileViewer.getIDOfFocusRow();
         if (id.doubleValue() == -1) return;
         Transaction t = fileRecordSet.openTransaction(false);
         try {
            Record record = fileRecordSet.openRecord(id);
            // "!" marks the file as checked out and check-in stores an empty string; the record is
            // read, changed and replaced under the same ID within one write transaction.
            record.setFieldAsString("CheckedOut", "!");
            fileRecordSet.replaceRecord(id, record);
            t.commit();
         } catch (Exception e) {
            t.abort();
            Application.messageBox("Cannot check out file", "Error", Application.OK, Application.ERROR);
         }
      }


// Check in the file

      if (name.equals("CheckInButton")) {
         Double id = fileViewer.getIDOfFocusRow();
         if (id.doubleValue() == -1) return;
         Transaction t = fileRecordSet.openTransaction(false);
         try {
            Record record = fileRecordSet.openRecord(id);
            record.setFieldAsString("CheckedOut", "");
            fileRecordSet.replaceRecord(id, record);
            t.commit();
         } catch (Exception e) {
            t.abort();
            Application.messageBox("Cannot check in file", "Error", Application.OK, Application.ERROR);
         }
      }


// Update the file

      if (name.equals("UpdateFileButton")) {
         Double id = fileViewer.getIDOfFocusRow();
         if (id.doubleValue() == -1) return;

// Ask for a file to upload
         String filePath = Application.openFileDialog("Update file", currentPath, null, null);
         if (filePath == null) return;

// Create a blank record
         Record r = fileRecordSet.createRecord();
         // t stays null if reading the disk file fails, so the catch aborts only a transaction
         // that was actually opened.
         Transaction t = null;
         try {
            File theFile = new File(filePath);
            currentPath = theFile.getPath();
            InputStream is = new FileInputStream(theFile);
            r.setFieldAsBinary("File", is);
            is.close();
            String fileName = theFile.getName();
            r.setFieldAsString("Name", fileName);
            // Type is the text after the first dot: "report.final.pdf" gives "final.pdf", and
            // "README" with no dot gives "-".
            int pos = fileName.indexOf('.');
            r.setFieldAsString("Type", pos == -1 ? "-" : fileName.substring(pos + 1));
            r.setFieldAsString("Modified", new DatumTime().toString());
            // Opened only after the disk file has been read into the record, so the write
            // transaction is not held during file I/O.
            t = fileRecordSet.openTransaction(false);
            fileRecordSet.replaceRecord(id, r);
            t.commit();
         } catch (Exception e) {
            if (t != null) t.abort();
            Application.messageBox("Cannot update file", "Error", Application.OK, Application.ERROR);
         }
      }


// Upload a file

      if (name.equals("AddFileButton")) {

// Ask for a file to upload
         String filePath = Application.openFileDialog("Add file", currentPath, null, null);
         if (filePath == null) return;

// Create a blank record
         Record r = fileRecordSet.createRecord();
         Transaction t = null;
         try {
            File theFile = new File(filePath);
            currentPath = theFile.getPath();
            InputStream is = new FileInputStream(theFile);
            r.setFieldAsBinary("File", is);
            is.close();
            String fileName = theFile.getName();
            r.setFieldAsString("Name", fileName);
            int pos = fileName.indexOf('.');
            r.setFieldAsString("Type", pos == -1 ? "-" : fileName.substring(pos + 1));
            r.setFieldAsString("Modified", new DatumTime().toString());
            t = fileRecordSet.openTransaction(false);
            fileRecordSet.addRecord(r);
            t.commit();
         } catch (Exception e) {
            if (t != null) t.abort();
            Application.messageBox("Cannot add file", "Error", Application.OK, Application.ERROR);
         }
      }
   }


   /**
    * Double clicks need no handling here.
    */
   public void onDoubleClick(String name) {
   }


}
