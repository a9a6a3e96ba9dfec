/*
 * Keeps a shared index of files that stay on members' disks; each entry holds the name, path,
 * extension, time and contributor ID. FetchFileButton sends a FetchRequest delta to the
 * contributor. On the contributor's side, onNewDelta checks the path against the index, asks the
 * user, reads the file and posts a FetchResponse back with the content as a string. The
 * requester's onNewDelta then writes that content to a file chosen in a save dialog. currentPath
 * holds the last added file's path and is the starting location for both dialogs.
 */
package com.zenletia.jam.glue;

import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.Contact;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Delta;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Identification;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.StorageManager;
import com.zenletia.jpeer.TelespaceMember;
import com.zenletia.jpeer.TelespaceMemberEnum;
import com.zenletia.jpeer.Transaction;
import com.zenletia.jpeer.VCard;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ixnorix.DatumTime;
import org.w3c.dom.Element;

public class FileIndexGlue extends Dispatch
{
  protected RecordSetEngine fileRecordSet;
  protected DataViewer fileViewer;
  protected boolean uiInitialized = false;
  /**
   * Path of the last file added; it seeds the open and save dialogs and is null until the first
   * add.
   */
  protected String currentPath;
  protected String savePath;

  public void onSetUIProperties()
  {
    super.onSetUIProperties();

    fileRecordSet =
      (RecordSetEngine)getTool().getComponentContainer().openComponentByName(
        "FileRecordSet");
    fileViewer =
      (DataViewer)getTool().getComponentContainer().openComponentByName(
        "FileViewer");

    // Sorting by Name is set once the components are found.
    fileViewer.sortByColumn("Name");
    
    uiInitialized = true;
  }

  public void onRoleChanged(String role)
  {
    // The buttons are looked up on every role change rather than cached in fields.
    Button addButton =
      (Button)getTool().getComponentContainer().openComponentByName(
        "AddFileButton");
    Button deleteButton =
      (Button)getTool().getComponentContainer().openComponentByName(
        "DeleteFileButton");
    addButton.setEnabled(!role.equals("Reader"));
    // Adding only excludes "Reader", while deleting also excludes "Member"; for example, a Member
    // can add entries but cannot delete them.
    deleteButton.setEnabled((!role.equals("Reader") && !role.equals("Member")));
  }

  public void onChange(String componentName)
  {
  }
  
  public void onClick(String componentName)
  {
    if (componentName.equals("FetchFileButton")) {
      Double currentId = fileViewer.getIDOfFocusRow();
      if (currentId.doubleValue() == -1.0)
        return;
      Transaction t = fileRecordSet.openTransaction(true);
      try {
        Record r = fileRecordSet.openRecord(currentId);
        // The member entries of the space's creator and inviter hold abbreviated names, so the
        // contributor is found by the ID the record keeps, not by its full name.
        Double contributor = r.openFieldAsDouble("ContributorID");
        TelespaceMemberEnum members =
          getTool().getTelespace().openTelespaceMembers().createEnum();
        TelespaceMember foundMember = null;
        // A linear scan takes the first member whose ID matches; if none matches, foundMember
        // stays null and an error is shown.
        while (members.hasMore()) {
          TelespaceMember m = members.openNext();
          if (m.getID().equals(contributor)) {
            foundMember = m;
            break;
          }
        }
        if (foundMember != null) {
          // The sender's ID and name let the contributor address the reply, ShortName seeds the
          // requester's save dialog, and FileName is the path the contributor opens.
          Element request =
            StorageManager.createTemporaryElement("FetchRequest", null);
          request.setAttribute("SenderID", getTool().getTelespace()
            .getTransceiver().getTelespaceMember().getID().toString());
          request.setAttribute("Sender", getTool().getTelespace()
            .getTransceiver().getTelespaceMember().getContact().openVCard()
            .getIdentification().getFullName());
          request.setAttribute("ShortName", r.openFieldAsString("Name"));
          request.setAttribute("FileName", r.openFieldAsString("FullName"));
          // The delta is addressed only to the contributor found above.
          getTool().postDelta(new Delta(foundMember, request));
          System.out.println("User found and request send");
          Application.messageBox("The file has been requested.", "File requested", Application.OK, Application.INFORMATION);
        } else {
          Application.messageBox("Cannot find member", "Error", Application.OK, Application.ERROR);
        }
        t.endRead();
      } catch (Exception e) {
        // Any failure while reading the record or posting the request aborts the read and shows a
        // generic error.
        t.abort();
        Application.messageBox("Cannot fetch file", "Error", Application.OK, Application.ERROR);
      }
    }
    
    if (componentName.equals("DeleteFileButton")) {
      Double currentId = fileViewer.getIDOfFocusRow();
      if (currentId.doubleValue() == -1.0)
        return;
        
      int btn =
          Application.messageBox(
              "Are you sure you want to delete the file?", "Deleting",
              Application.YESNO, Application.QUESTION);
      if (btn != Application.YES) {
        return;
      }

      Transaction t = fileRecordSet.openTransaction(false);
      try {
        fileRecordSet.removeRecord(currentId);
        t.commit();
      } catch (Exception e) {
        t.abort();
        Application.messageBox("Cannot delete file", "Error", Application.OK, Application.ERROR);
      }
    }
            
    if (componentName.equals("AddFileButton")) {
      String path =
        Application.openFileDialog("Add file", currentPath, null, null);
      if (path == null)
        return;
      Record newRecord = fileRecordSet.createRecord();
      Transaction t = null;
      try {
        File f = new File(path);
        // The chosen path is remembered so the next open dialog starts there.
        currentPath = f.getPath();
        String name = f.getName();
        newRecord.setFieldAsString("Name", name);
        newRecord.setFieldAsString("FullName", path);
        // Type is the text after the first dot, so "report.final.pdf" gives "final.pdf" and a name
        // with no dot gives "-".
        int pos = name.indexOf('.');
        newRecord.setFieldAsString("Type", 
          pos == -1 ? "-" : name.substring(pos + 1));
        newRecord.setFieldAsString("Modified", new DatumTime().toString());
        newRecord.setFieldAsString("Contributor", getTool().getTelespace()
          .getTransceiver().getTelespaceMember().getContact().openVCard()
          .openIdentification().getFullName());
        // The contributor's ID is stored so that a fetch can find the member by ID.
        newRecord.setFieldAsDouble("ContributorID", getTool().getTelespace()
          .getTransceiver().getTelespaceMember().getID());
        
        // The write transaction opens only after all fields are set, so an earlier failure leaves
        // t null and there is nothing to abort.
        t = fileRecordSet.openTransaction(false);
        fileRecordSet.addRecord(newRecord); 
        t.commit();
      } catch (Exception e) {
        if (t != null)
          t.abort();
        Application.messageBox("Cannot add file", "Error", Application.OK, Application.ERROR);
      }
    }
  }
  
  public void onDoubleClick(String componentName) {
  }
  
  public void onNewDelta(Element delta)
  {
    // A FetchResponse is the reply to this member's own request; its Data attribute holds the file
    // content.
    if (delta.getNodeName().equals("FetchResponse")) {
      String shortName = delta.getAttribute("ShortName");
      String employeeName = delta.getAttribute("MySender");
      Misc.trace("File index: file got");
      String dest =
        Application.saveFileDialog("Save file from '" + employeeName + "'",
          currentPath, shortName, null);
      if (dest != null) {
        try {
          // Data is read back as a stream and copied byte by byte through a buffered output stream
          // to the chosen destination.
          InputStream is =
            Record.stringToStream(delta.getAttribute("Data"));
          OutputStream fos = new BufferedOutputStream(new FileOutputStream(dest));
          int b;
          while ((b = is.read()) != -1)
            fos.write(b);
          is.close();
          fos.close();
          Application.messageBox("The file has been saved.", "File saved", Application.OK, Application.INFORMATION);
        } catch (IOException e) {
          Application.messageBox("File could not be saved.", "Error", Application.OK, Application.ERROR);
        }
      }
    }
    else if (delta.getNodeName().equals("FetchRequest")) {
      String senderName = delta.getAttribute("Sender");      
      // The ID arrives as text and is parsed into a Double to rebuild the requester's member entry
      // below.
      Double senderID = new Double(delta.getAttribute("SenderID"));
      String fileName = delta.getAttribute("FileName");
      String shortName = delta.getAttribute("ShortName");
      System.out.println("User: " + senderName + "\nFile: " + shortName);

      // Only a file this member added to the index is sent, not any path a request names.
      boolean indexed = false;
      Transaction t = fileRecordSet.openTransaction(true);
      // A request counts as indexed only if some record has exactly this FullName and the local
      // member's ContributorID.
      for (RecordEnum re = fileRecordSet.openRecordEnum(); re.hasMore();) {
        Record r = re.openNext();
        if (r.openFieldAsString("FullName").equals(fileName) && r.openFieldAsDouble("ContributorID").equals(
            getTool().getTelespace().getTransceiver().getTelespaceMember().getID()))
          indexed = true;
      }
      t.endRead();
      // An unindexed request is dropped silently, before any prompt is shown.
      if (!indexed)
        return;

      int btn =
          Application.messageBox(
              "'" + senderName + "' requests the file '" + fileName
              + "'. Do you want to send it?", "File requested",
              Application.YESNO, Application.QUESTION);
      if (btn != Application.YES) {
        return;
      }
      
      try {
        // The whole file is read into one string, which becomes the Data attribute of the
        // response.
        InputStream is = new BufferedInputStream(new FileInputStream(fileName));
        StringBuffer sb = new StringBuffer(Misc.streamToString(is) );
        is.close();
        
        Element response =
          StorageManager.createTemporaryElement("FetchResponse", null);
        response.setAttribute("Data", sb.toString());
        response.setAttribute("FileName", fileName);
        response.setAttribute("ShortName", shortName);
        response.setAttribute("MySender", getTool().getTelespace()
          .getTransceiver().getTelespaceMember().getContact().openVCard()
          .getIdentification().getFullName());
        // The reply is addressed to a member built from the name and ID carried in the request,
        // not to a member entry looked up in the space.
        TelespaceMember requestingUser = 
          new TelespaceMember(
          new Contact(new VCard(new Identification(senderName))), senderID);
        getTool().postDelta(new Delta(requestingUser, response));
        System.out.println("File index: file '" + fileName + "' sent");
      } catch (IOException e) {
        Application.messageBox("The file '" + fileName
            + "' could not be opened", "Error (File index)",
            Application.OK, Application.ERROR);
      }
    }
  }
}
