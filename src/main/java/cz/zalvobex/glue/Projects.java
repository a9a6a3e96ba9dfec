/*
 * Drives a form-based editor for two linked record sets: projects in RecordSet and their part
 * records (Name, Affil, Email) in PartRecordSet. onSetUIProperties must run first, because it
 * binds every component field by name and fills the combo lists. onClick then switches layouts and
 * moves data between the edit fields and records inside transactions. The projectKey field ties
 * the two sets together: it is stamped onto every saved part and used to filter the part table.
 * The editing and partEditing fields hold the ID of the open record, so a later save knows whether
 * to add or replace.
 */
package cz.zalvobex.glue;

import com.zenletia.jam.PopupMenu;
import com.zenletia.jam.TableConstraintEquality;
import com.zenletia.jam.TableConstraints;
import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Telespace;
import com.zenletia.jpeer.Transaction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.ixnorix.CEStringComparator;

public class Projects extends Dispatch {
  RecordSetEngine recordSet,partRecordSet;
  Button addButton,deleteButton;
  Edit nameEdit,affilEdit,managerEdit,descEdit,namePartEdit,emailEdit,affilPartEdit,fundingEdit,webEdit;
  DataViewer table,partTable;
  /**
   * ID of the project or part record currently open in its form; null means the next SaveButton or
   * SavePartButton adds a new record instead of replacing one.
   */
  Double editing,partEditing;
  /**
   * Key shared by a project and its part records; it is set only by AddButton or EditButton and
   * read by both save branches, so one of those clicks has to come before any save.
   */
  String projectKey;
  ComboBox status,managerCombo,filterStatusCombo,cloneCombo;
  /**
   * Maps a part name to its record ID and is rebuilt by setCloneCombo; when two records share a
   * name, the ID put last wins.
   */
  protected HashMap clonePersons;
  /**
   * Becomes true on any record-set change notification; nothing in this class sets it back to
   * false.
   */
  public boolean newData=false;
  protected PopupMenu menu;
  /**
   * Collects part names on load and in each setCloneCombo; entries are only ever added.
   */
  protected Set partNames;

  @Override
  public void onSetUIProperties() {
    super.onSetUIProperties();
    // Each component is looked up by its name in the tool's container, so a name mismatch or a
    // component of another type makes the cast or a later call fail here.
    recordSet=(RecordSetEngine)getTool().getComponentContainer().openComponentByName("RecordSet");
    partRecordSet=(RecordSetEngine)getTool().getComponentContainer().openComponentByName("PartRecordSet");
    table=(DataViewer)getTool().getComponentContainer().openComponentByName("Table");
    partTable=(DataViewer)getTool().getComponentContainer().openComponentByName("PartTable");
    webEdit=(Edit)getTool().getComponentContainer().openComponentByName("WebEdit");
    namePartEdit=(Edit)getTool().getComponentContainer().openComponentByName("NamePartEdit");
    affilPartEdit=(Edit)getTool().getComponentContainer().openComponentByName("AffiliationEdit");
    emailEdit=(Edit)getTool().getComponentContainer().openComponentByName("EmailEdit");
    nameEdit=(Edit)getTool().getComponentContainer().openComponentByName("NameEdit");
    affilEdit=(Edit)getTool().getComponentContainer().openComponentByName("AffilEdit");
    descEdit=(Edit)getTool().getComponentContainer().openComponentByName("DescEdit");
    managerEdit=(Edit)getTool().getComponentContainer().openComponentByName("ManagerEdit");
    fundingEdit=(Edit)getTool().getComponentContainer().openComponentByName("FundingEdit");
    status=(ComboBox)getTool().getComponentContainer().openComponentByName("StatusCombo");
    filterStatusCombo=(ComboBox)getTool().getComponentContainer().openComponentByName("FilterStatusCombo");
    managerCombo=(ComboBox)getTool().getComponentContainer().openComponentByName("ManagerCombo");
    cloneCombo=(ComboBox)getTool().getComponentContainer().openComponentByName("ClonePartCombo");
    status.addItem("Ongoing");
    status.addItem("Finished");
    status.addItem("Planned");
    status.addItem("Hidden");
    // The filter list has one extra item, "Any status", which onChange treats as no filter at all.
    filterStatusCombo.addItem("Any status");
    filterStatusCombo.addItem("Ongoing");
    filterStatusCombo.addItem("Finished");
    filterStatusCombo.addItem("Planned");
    filterStatusCombo.addItem("Hidden");
    filterStatusCombo.setSelectionText("Any status");
    partNames=new HashSet();

    // In every transaction here, ones opened with true are closed by endRead and ones opened with
    // false by commit; any exception leads to abort.
    Transaction t=partRecordSet.openTransaction(true);
    try {
      RecordEnum re=partRecordSet.openRecordEnum();
      while (re.hasMore()) {
        Record r=re.openNext();
        partNames.add(r.openFieldAsString("Name"));
        // addUniqueItem keeps each distinct part name once, so the manager choices come from the
        // parts of every project, not just one.
        managerCombo.addUniqueItem(r.openFieldAsString("Name"));
      }
      t.endRead();
    } catch (Exception e) {
      t.abort();
      e.printStackTrace();
    }

    table.addSortType(3,CEStringComparator.NAMES);
    table.sortByColumn("Name");
    partTable.addSortType(0,CEStringComparator.NAMES);
    partTable.sortByColumn("Name");
  }

  /**
   * Branches are separate ifs rather than else-ifs, but each tests a different name, so at most
   * one branch runs per call.
   */
  public void onClick(String name) {
    if (name.equals("CancelPartButton")) {
      getTool().setLayout("Layout2");
    }

    if (name.equals("AddPartButton")) {
      // Clearing partEditing makes the next SavePartButton add a new part instead of replacing
      // one.
      partEditing=null;
      getTool().setLayout("PartLayout");
      namePartEdit.setText("");
      affilPartEdit.setText("");
      emailEdit.setText("");
      setCloneCombo();
    }

    if (name.equals("AddButton")) {
      editing=null;
      getTool().setLayout("Layout2");
      webEdit.setText("");
      nameEdit.setText("");
      affilEdit.setText("");
      managerCombo.setSelectionText(null);
      descEdit.setText("");
      fundingEdit.setText("");
      status.setSelectionText("Ongoing");
      // A new project gets a freshly generated key, so constraining the part table to it shows an
      // empty list until parts are saved under this key.
      projectKey=Telespace.generateID().toString();
      TableConstraints constraints=new TableConstraints();
      constraints.add(new TableConstraintEquality("ProjectKey",projectKey));
      partTable.setConstraints(constraints);
    }

    if (name.equals("EditButton")) {
      Double id=table.getIDOfFocusRow();
      // An ID of -1 means no row has focus.
      if (id.doubleValue()==-1) {
        Application.messageBox("You have to choose a record","Error",Application.OK,Application.ERROR);
        return;
      }
      Transaction transaction=recordSet.openTransaction(true);
      try {
        Record record=recordSet.openRecord(id);
        getTool().setLayout("Layout2");
        nameEdit.setText(record.openFieldAsString("Name"));
        affilEdit.setText(record.openFieldAsString("Affil"));
        managerCombo.setSelectionText(record.openFieldAsString("Manager"));
        fundingEdit.setText(record.openFieldAsString("Funding"));
        descEdit.setText(record.openFieldAsString("Desc"));
        status.setSelectionText(record.openFieldAsString("Status"));
        // A stored project without ProjectKey gets a new key here; the key is written back only
        // when SaveButton stores the record again.
        if (record.hasField("ProjectKey"))
          projectKey=record.openFieldAsString("ProjectKey");
        else projectKey=Telespace.generateID().toString();
        if (record.hasField("Web"))
          webEdit.setText(record.openFieldAsString("Web"));
        else webEdit.setText("");
        TableConstraints constraints=new TableConstraints();
        constraints.add(new TableConstraintEquality("ProjectKey",projectKey));
        partTable.setConstraints(constraints);
        transaction.endRead();
        // editing is set only after every field read succeeds, so after a read error it keeps its
        // previous value.
        editing=id;
      } catch (Exception e) {
        transaction.abort();
        Application.messageBox("Error reading record","Error",Application.OK,Application.ERROR);
      }
    }

    if (name.equals("EditPartButton")) {
      Double id=partTable.getIDOfFocusRow();
      if (id.doubleValue()==-1) {
        Application.messageBox("You have to choose a record","Error",Application.OK,Application.ERROR);
        return;
      }
      Transaction transaction=partRecordSet.openTransaction(true);
      try {
        Record record=partRecordSet.openRecord(id);
        getTool().setLayout("PartLayout");
        namePartEdit.setText(record.openFieldAsString("Name"));
        affilPartEdit.setText(record.openFieldAsString("Affil"));
        emailEdit.setText(record.openFieldAsString("Email"));
        transaction.endRead();
        partEditing=id;
        setCloneCombo();
      } catch (Exception e) {
        transaction.abort();
        Application.messageBox("Error reading record","Error",Application.OK,Application.ERROR);
      }
    }

    if (name.equals("CancelButton")) {
      getTool().setLayout("Layout");
    }

    if (name.equals("SavePartButton")) {
      Transaction transaction=partRecordSet.openTransaction(false);
      try {
        Record record=new Record();
        record.setFieldAsString("Name", namePartEdit.getText());
        record.setFieldAsString("Affil", affilPartEdit.getText());
        record.setFieldAsString("Email", emailEdit.getText());
        record.setFieldAsString("ProjectKey", projectKey);
        // Add when no part is open, otherwise overwrite the record whose ID was kept by
        // EditPartButton.
        if (partEditing==null)
          partRecordSet.addRecord(record);
        else partRecordSet.replaceRecord(partEditing,record);
        transaction.commit();
        // Runs only after commit, so a saved part's name also becomes a manager choice; partNames
        // is not updated here.
        managerCombo.addUniqueItem(namePartEdit.getText());
        getTool().setLayout("Layout2");
      } catch (Exception e) {
        transaction.abort();
        Application.messageBox("Error saving record","Error",Application.OK,Application.ERROR);
        e.printStackTrace();
      }
    }

    if (name.equals("SaveButton")) {
      Transaction transaction=recordSet.openTransaction(false);
      try {
        Record record=new Record();
        record.setFieldAsString("Name",nameEdit.getText());
        record.setFieldAsString("Affil",affilEdit.getText());
        // The manager comes from the combo selection, which AddButton leaves cleared.
        record.setFieldAsString("Manager",managerCombo.getSelectionText());
        record.setFieldAsString("Funding",fundingEdit.getText());
        record.setFieldAsString("Desc",descEdit.getText());
        record.setFieldAsString("Web",webEdit.getText());
        record.setFieldAsString("Status",status.getSelectionText());
        record.setFieldAsString("ProjectKey",projectKey);
        if (editing==null)
          recordSet.addRecord(record);
        else recordSet.replaceRecord(editing,record);
        transaction.commit();
        getTool().setLayout("Layout");
      } catch (Exception e) {
        transaction.abort();
        Application.messageBox("Error saving record","Error",Application.OK,Application.ERROR);
        e.printStackTrace();
      }
    }

    if (name.equals("DeleteButton")) {
      // Only the project record is removed; part records carrying its ProjectKey stay in
      // PartRecordSet.
      Double id=table.getIDOfFocusRow();
      if (id.doubleValue()==-1) {
        Application.messageBox("You have to choose a record","Error",Application.OK,Application.ERROR);
        return;
      }
      Transaction transaction=null;
      int answer=Application.messageBox("Are you sure you want to delete the record?","Deleting",Application.YESNO,Application.QUESTION);
      // Only YES goes on to delete; any other answer cancels.
      if (answer!=Application.YES) return;
      transaction=recordSet.openTransaction(false);
      try {
        recordSet.removeRecord(id);
        transaction.commit();
      } catch(Exception e) {
        transaction.abort();
        Application.messageBox("Error deleting record","Error",Application.OK,Application.ERROR);
      }
    }

    if (name.equals("DeletePartButton")) {
      // The target is the part opened by EditPartButton, not the part table's focus row; after
      // AddPartButton partEditing is null, so the error box appears.
      Double id=partEditing;
      if (id==null||id.doubleValue()==-1) {
        Application.messageBox("You have to choose a record","Error",Application.OK,Application.ERROR);
        return;
      }
      Transaction transaction=null;
      int answer=Application.messageBox("Are you sure you want to delete the record?","Deleting",Application.YESNO,Application.QUESTION);
      if (answer!=Application.YES) return;
      transaction=partRecordSet.openTransaction(false);
      try {
        partRecordSet.removeRecord(id);
        transaction.commit();
        getTool().setLayout("Layout2");
      } catch(Exception e) {
        transaction.abort();
        Application.messageBox("Error deleting record","Error",Application.OK,Application.ERROR);
      }
    }
  }

  public void onChange(String name) {
    if (name.equals("FilterStatusCombo")) {
      String statusFilter=filterStatusCombo.getSelectionText();
      // For example, choosing "Planned" shows only rows whose Status equals "Planned", while "Any
      // status" drops all constraints.
      if (statusFilter.equals("Any status")) table.setConstraints(null);
      else {
        TableConstraints constraints=new TableConstraints();
        constraints.add(new TableConstraintEquality("Status",statusFilter));
        table.setConstraints(constraints);
      }
    }
    if (name.equals("ClonePartCombo")) {
      String key=cloneCombo.getSelectionText();
      // A null selection, such as the one setCloneCombo leaves behind, is ignored.
      if (key==null) return;
      Transaction t=partRecordSet.openTransaction(true);
      try {
        // The chosen part's fields are copied into the form, but partEditing is left as it was, so
        // saving adds or replaces according to it and stamps the current projectKey.
        Record r=partRecordSet.openRecord((Double)clonePersons.get(key));
        namePartEdit.setText(r.openFieldAsString("Name"));
        emailEdit.setText(r.openFieldAsString("Email"));
        affilPartEdit.setText(r.openFieldAsString("Affil"));
        t.endRead();
      } catch (Exception e) {
        t.abort();
        e.printStackTrace();
      }
    }
  }

  public void onRecordSetChanged(RecordSetEngine engine,int type,Double id) {
    newData=true;
  }

  public void onDoubleClick(String name) {
    // Double-clicks reuse the button branches, which read the same focus rows as a click would.
    if (name.equals("Table")) onClick("EditButton");
    if (name.equals("PartTable")) onClick("EditPartButton");
    // Dropping the constraints makes the part table list parts from every project.
    if (name.equals("PartStatic")) partTable.setConstraints(null);
  }

  public void onPopupClick(String name,Component c,int x,int y) {
    // The menu is built on first use and then reused; its items come back through
    // onPopupItemClick.
    if (menu==null) {
      menu=new PopupMenu("Popup1",getTool());
      menu.add("Edit");
      menu.add("Delete");
    }
    menu.show(c,x,y);
  }

  public void onPopupItemClick(String name,String item) {
    // Popup items route into the same click branches, so they act on the table's focus row.
    if (name.equals("Popup1")&&item.equals("Edit")) onClick("EditButton");
    if (name.equals("Popup1")&&item.equals("Delete")) onClick("DeleteButton");
  }

  protected void setCloneCombo() {
    // The list is rebuilt from every part record across all projects; a repeated name shows once
    // in the combo and maps to the last matching ID.
    cloneCombo.reset();
    clonePersons=new HashMap();

    Transaction t=partRecordSet.openTransaction(true);
    try {
      RecordEnum re=partRecordSet.openRecordEnum();
      while (re.hasMore()) {
        Record r=re.openNext();
        partNames.add(r.openFieldAsString("Name"));
        cloneCombo.addUniqueItem(r.openFieldAsString("Name"));
        clonePersons.put(r.openFieldAsString("Name"),r.getRecordID());
      }
      t.endRead();
    } catch (Exception e) {
      t.abort();
      e.printStackTrace();
    }
    // Clearing the selection makes the combo start empty, and onChange ignores a null selection.
    cloneCombo.setSelectionText(null);
  }

}
