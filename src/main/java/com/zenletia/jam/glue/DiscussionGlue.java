/*
 * Runs a threaded discussion board over the "MsgRecordSet" records shown in "MsgViewer". Topics
 * carry the marker value in their Topic field; responses carry an empty Topic and, in Parent, the
 * record ID of the message they answer. The viewer switches between a topic list, filtered on that
 * marker, and one thread, filtered on a single title, with topicsView tracking which is shown. The
 * add, respond and edit actions fill the editor fields and set respondingTo and editingMsg.
 * SaveMsgButton reads those two values to decide whether to add or replace, and whether to write a
 * topic or a response. onSetUIProperties must run before the click and double-click handlers,
 * because they use the components it looks up.
 */
package com.zenletia.jam.glue;

import com.zenletia.jam.TableConstraintEquality;
import com.zenletia.jam.TableConstraints;
import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;

import org.ixnorix.DatumTime;

public class DiscussionGlue extends Dispatch
{
  protected Edit msgCreatedEdit;
  protected Edit msgAuthorEdit;
  protected Edit msgTitleEdit;
  protected Edit msgDescEdit;
  protected RecordSetEngine msgRecordSet;
  protected DataViewer msgViewer;
  /**
   * ID of the record being edited; null makes SaveMsgButton add a new record instead of replacing
   * one.
   */
  protected Double editingMsg;
  /**
   * Record ID of the message being answered; null makes SaveMsgButton write a topic instead of a
   * response.
   */
  protected Double respondingTo;
  /**
   * True while the viewer shows only topics; onDoubleClick reads it to choose between opening a
   * thread and acting on a row.
   */
  protected boolean topicsView = true;
  /**
   * Stays false until setup finishes, so onChange ignores viewer events that arrive before the
   * lookups, filter and sort are in place.
   */
  protected boolean uiInitialized = false;
  protected Button addButton;
  protected Button saveButton;
  protected Button deleteButton;
  protected Button add2Button;

  public void onSetUIProperties()
  {
    super.onSetUIProperties();

    // Get identifiers.
    msgRecordSet =
      (RecordSetEngine)getTool().getComponentContainer().openComponentByName(
        "MsgRecordSet");
    msgViewer =
      (DataViewer)getTool().getComponentContainer().openComponentByName(
        "MsgViewer");
    msgCreatedEdit =
      (Edit)getTool().getComponentContainer().openComponentByName(
        "MsgCreatedEdit");
    msgAuthorEdit =
      (Edit)getTool().getComponentContainer().openComponentByName(
        "MsgAuthorEdit");
    msgTitleEdit =
      (Edit)getTool().getComponentContainer().openComponentByName(
        "MsgTitleEdit");
    msgDescEdit =
      (Edit)getTool().getComponentContainer().openComponentByName(
        "MsgDescEdit");
    addButton =
      (Button)getTool().getComponentContainer().openComponentByName(
        "AddMsgButton");
    add2Button =
      (Button)getTool().getComponentContainer().openComponentByName(
        "AddResponseButton");
    saveButton =
      (Button)getTool().getComponentContainer().openComponentByName(
        "SaveMsgButton");
    deleteButton =
      (Button)getTool().getComponentContainer().openComponentByName(
        "DeleteMsgButton");

    // Created and Author are always filled by code, either from the current time and member or
    // from the stored record, and never typed by the user.
    msgCreatedEdit.setEnabled(false);
    msgAuthorEdit.setEnabled(false);

    // Starts in topic view by reusing the TopicsButton handler, which sets the filter and
    // topicsView together.
    onClick("TopicsButton");
    msgViewer.sortByColumn("Created");
    // Applies the role-based button state once at startup; later calls arrive as role changes.
    onRoleChanged(getTool().getTelespace().getRole());

    uiInitialized = true;
  }

  public void onRoleChanged(String role)
    {
    // deleteButton is the last button looked up, so null means onSetUIProperties has not run yet
    // and the buttons cannot be touched.
    if (deleteButton == null)
      return;
    // Only "Reader" loses add, respond, save and delete; every other role enables all four, and
    // onChange may narrow save and delete for "Member".
    boolean addEnabled = !role.equals("Reader");
    addButton.setEnabled(addEnabled);
    add2Button.setEnabled(addEnabled);
    saveButton.setEnabled(addEnabled);
    deleteButton.setEnabled(addEnabled);
    }

  public void onChange(String componentName)
  {
    if (!uiInitialized)
      return;
      
    if (componentName.equals(msgViewer.getName())) {
      // For members, save and delete follow authorship of the focused row; other roles keep what
      // onRoleChanged set.
      if (getTool().getTelespace().getRole().equals("Member")) {
        Double currentId = msgViewer.getIDOfFocusRow();
        // A focus ID of -1 is treated as no selection and ends the handler.
        if (currentId.doubleValue() == -1.0)
          return;
          
        Transaction t = null;
        // A read transaction is opened only when the set is not already locked, so t may stay
        // null; the null checks below then skip endRead and abort.
        if (!msgRecordSet.isLocked()) {
          t = msgRecordSet.openTransaction(true);
        }
        try {
          Record rec = msgRecordSet.openRecord(currentId);
          // The row counts as the member's own only when its "_Author_" field equals the local
          // member's ID rendered as a string.
          boolean currentRow = rec.openFieldAsString("_Author_")
            .equals(getTool().getTelespace().getTransceiver().getTelespaceMember()
              .getID().toString());
          
          saveButton.setEnabled(currentRow);
          deleteButton.setEnabled(currentRow);
          
          if (t != null) {
            t.endRead();
          }              
        } catch (Exception e) {
          if (t != null) {
            t.abort();
          }
          e.printStackTrace();
        }
      }
    }
  }      

  public void onClick(String componentName)
  {
    if (componentName.equals("AddMsgButton")) {
      // New topic: both state fields are cleared, so Save adds a record with the topic marker and
      // the title stays editable.
      getTool().setLayout("MsgLayout");
      msgCreatedEdit.setText(new DatumTime().toString());
      msgAuthorEdit.setText(getTool().getTelespace().getTransceiver()
            .getTelespaceMember().getContact().openVCard().getIdentification()
            .getFullName());
      msgDescEdit.setText("");
      msgTitleEdit.setEnabled(true);
      msgTitleEdit.setText("");
      saveButton.setEnabled(true);
      respondingTo = null;
      editingMsg = null;
    }

    if (componentName.equals("AddResponseButton")) {
      Double currentId = msgViewer.getIDOfFocusRow();
      if (currentId.doubleValue() == -1.0)
        return;
      // The parent's title is read inside a read transaction, which ends before the layout
      // switches.
      Transaction t = msgRecordSet.openTransaction(true);
      try {
        Record r = msgRecordSet.openRecord(currentId);
        // The response keeps the parent's ID for its Parent field and copies the parent's title,
        // which then stays locked.
        respondingTo = r.getRecordID();
        String title = r.openFieldAsString("Title");
        t.endRead();
        getTool().setLayout("MsgLayout");
        msgCreatedEdit.setText(new DatumTime().toString());
        msgAuthorEdit.setText(getTool().getTelespace().getTransceiver()
              .getTelespaceMember().getContact().openVCard().getIdentification()
              .getFullName());
        msgDescEdit.setText("");
        msgTitleEdit.setText(title);
        msgTitleEdit.setEnabled(false);
        saveButton.setEnabled(true);
        editingMsg = null;
      } catch (Exception e) {
        t.abort();
        e.printStackTrace();
      }
    }

    if (componentName.equals("EditMsgButton")) {
      Double currentId = msgViewer.getIDOfFocusRow();
      if (currentId.doubleValue() == -1.0)
        return;
      getTool().setLayout("MsgLayout");

      Transaction t = msgRecordSet.openTransaction(true);
      try {
        Record r = msgRecordSet.openRecord(currentId);
        msgDescEdit.setText(r.openFieldAsString("Desc"));
        msgCreatedEdit.setText(r.openFieldAsString("Created"));
        msgAuthorEdit.setText(r.openFieldAsString("Author"));
        msgTitleEdit.setText(r.openFieldAsString("Title"));
        // Setting editingMsg makes Save replace this record under the same ID instead of adding a
        // new one.
        editingMsg = currentId;
        if (r.openFieldAsString("Topic").equals("\u25b6")) {
          respondingTo = null;
          // Responses carry their topic's title and the thread view finds them by it, so a
          // topic's title stays fixed too.
          msgTitleEdit.setEnabled(false);
        }
        else {
          // Keeping Parent means the replacement record stays a response to the same message.
          respondingTo = r.openFieldAsDouble("Parent");
          msgTitleEdit.setEnabled(false);
        }
        t.endRead();
      } catch (Exception e) {
        t.abort();
        e.printStackTrace();
        // MsgLayout is already showing at this point, so a failed read reports the error and
        // returns to the list layout.
        Application.messageBox("Error reading record", "Error", Application.OK, Application.ERROR);
        getTool().setLayout("MsgsLayout");
      }
    }

    if (componentName.equals("DeleteMsgButton")) {
      Double currentId = msgViewer.getIDOfFocusRow();
      if (currentId.doubleValue() == -1.0)
        return;
        
      int btn =
          Application.messageBox(
              "Are you sure you want to delete the record?", "Deleting",
              Application.YESNO, Application.QUESTION);
      if (btn != Application.YES) {
        return;
      }

      Transaction t = msgRecordSet.openTransaction(false);
      try {
        msgRecordSet.removeRecord(currentId);
        t.commit();
      } catch (Exception e) {
        t.abort();
        e.printStackTrace();
      }
    }

    if (componentName.equals("SaveMsgButton")) {
      Transaction t = msgRecordSet.openTransaction(false);
      try {
        // A fresh record is built even when editing; replaceRecord swaps it in under editingMsg.
        // The Created text is parsed by DatumTime and stored in DatumTime's string form.
        Record newRecord = msgRecordSet.createRecord();
        newRecord.setFieldAsString("Created", new DatumTime(msgCreatedEdit
            .getText()).toString());
        newRecord.setFieldAsString("Author", msgAuthorEdit.getText());
        newRecord.setFieldAsString("Title", msgTitleEdit.getText());
        newRecord.setFieldAsString("Desc", msgDescEdit.getText());
        if (respondingTo == null) {
          newRecord.setFieldAsString("Topic", "\u25b6");
        }
        else {
          newRecord.setFieldAsString("Topic", "");
          newRecord.setFieldAsDouble("Parent", respondingTo);
        }
        if (editingMsg == null) {
          msgRecordSet.addRecord(newRecord);
        }
        else {
          msgRecordSet.replaceRecord(editingMsg, newRecord);
        }
        t.commit();
        // The list layout returns only after a successful commit; on failure the editor stays open
        // with its text intact.
        getTool().setLayout("MsgsLayout");
      } catch (Exception e) {
        t.abort();
        e.printStackTrace();
        Application.messageBox("Error saving record", "Error", Application.OK, Application.ERROR);
      }
    }

    if (componentName.equals("CancelMsgButton")) {
      getTool().setLayout("MsgsLayout");
    }

    if (componentName.equals("TopicsButton")) {
      TableConstraints c = new TableConstraints();
      // Topic view keeps only records whose Topic equals the marker, which hides every response.
      c.add(new TableConstraintEquality("Topic", "\u25b6"));
      msgViewer.setConstraints(c);
      topicsView = true;
    }
  }

  public void onDoubleClick(String componentName)
  {
    if (componentName.equals("MsgViewer")) {
      Double currentId = msgViewer.getIDOfFocusRow();
      if (currentId.doubleValue() == -1.0)
        return;

      Transaction t = msgRecordSet.openTransaction(true);
      try {
        Record r = msgRecordSet.openRecord(currentId);
        // From the topic list, a double-click opens the thread by filtering on the title, which
        // matches the topic and every response copied from it.
        if (topicsView) {
          TableConstraints c = new TableConstraints();
          c.add(new TableConstraintEquality("Title", r.openFieldAsString("Title")));
          t.endRead();
          msgViewer.setConstraints(c);
          topicsView = false;
        }
        else {
          // The read ends before delegating, since EditMsgButton opens its own transaction on the
          // same record set. A double-click on the topic row returns to the topic list; on a
          // response it opens that response for editing.
          t.endRead();
          if (r.openFieldAsString("Topic").equals("\u25b6")) {
            onClick("TopicsButton");
          }
          else {
            onClick("EditMsgButton");
          }
        }
      } catch (Exception e) {
        t.abort();
        e.printStackTrace();
      }
    }
  }
}
