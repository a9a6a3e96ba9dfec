/*
 * Drives an address book of people kept in a shared record set, shown in a list layout
 * (PeopleLayout) and edited one person at a time in an editor layout (PersonLayout).
 * onSetUIProperties looks up every named component and fills the combo boxes. The click, change
 * and role handlers all use those fields, so they depend on it having run first. Add and Edit fill
 * the editor and set editingPerson and editingRecord, which Save then reads to choose between
 * adding a new record and replacing the edited one. Buttons follow the telespace role, and for the
 * Member role also whether the focused record's _Author_ field matches the current member's ID.
 */
package com.zenletia.jam.glue;

import com.zenletia.jam.TableConstraintEquality;
import com.zenletia.jam.TableConstraints;
import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Layout;
import com.zenletia.jpeer.ListBox;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.TelespaceMember;
import com.zenletia.jpeer.Transaction;

import java.util.Iterator;

public class AddressBookGlue extends Dispatch {
    protected Edit personNameEdit;
    protected Edit personEmailEdit;
    protected Edit personAffilEdit;
    protected Edit personWebEdit;
    protected Edit personPositionEdit;
    protected Edit personTitle1Edit;
    protected Edit personTitle2Edit;
    protected Edit personDescEdit;

    protected ComboBox personStatusCombo;
    protected ComboBox personFilterCombo;
    protected DataViewer personViewer;
    protected RecordSetEngine personRecordSet;

    /**
     * Row ID of the record open in the editor, or null when the editor holds a new person; Save
     * uses null to pick createRecord and addRecord over replaceRecord.
     */
    protected Double editingPerson;
    /**
     * Record read by the last Edit; Save writes into it whenever editingPerson is non-null, so the
     * two fields must always be set together.
     */
    protected Record editingRecord;
    /**
     * Layout returned by setLayout for the editor; Save calls updateFields on it, so Add or Edit
     * must have opened the editor before Save runs.
     */
    protected Layout openedLayout;

    protected Button newButton;
    protected Button saveButton;
    protected Button deleteButton;

    /**
     * Groups of the edited person; Save joins its items with ':' into the Groups field and Edit
     * splits that field back into items.
     */
    protected ListBox groupList;

    /**
     * Each cast assumes the named component has that type. The status list and the filter list
     * share their values, with the filter adding All, which onChange treats as no constraint.
     */
    public void onSetUIProperties() {
        super.onSetUIProperties();

        // Open and store UI components of the glue once the tool is loaded
        groupList = (ListBox)getTool().getComponentContainer().openComponentByName("GroupsList");

        personPositionEdit = (Edit)getTool().getComponentContainer().openComponentByName("PersonPositionEdit");
        personTitle1Edit = (Edit)getTool().getComponentContainer().openComponentByName("PersonTitle1Edit");
        personTitle2Edit = (Edit)getTool().getComponentContainer().openComponentByName("PersonTitle2Edit");
        personNameEdit = (Edit)getTool().getComponentContainer().openComponentByName("PersonNameEdit");
        personAffilEdit = (Edit)getTool().getComponentContainer().openComponentByName("PersonAffilEdit");
        personEmailEdit = (Edit)getTool().getComponentContainer().openComponentByName("PersonEmailEdit");
        personWebEdit = (Edit)getTool().getComponentContainer().openComponentByName("PersonWebEdit");
        personDescEdit = (Edit)getTool().getComponentContainer().openComponentByName("PersonDescEdit");
        personViewer = (DataViewer)getTool().getComponentContainer().openComponentByName("PersonViewer");
        personRecordSet = (RecordSetEngine)getTool().getComponentContainer().openComponentByName("PersonRecordSet");

        personStatusCombo = (ComboBox)getTool().getComponentContainer().openComponentByName("PersonStatusCombo");
        personFilterCombo = (ComboBox)getTool().getComponentContainer().openComponentByName("PersonFilterCombo");

        saveButton = (Button)getTool().getComponentContainer().openComponentByName("SavePersonButton");
        newButton = (Button)getTool().getComponentContainer().openComponentByName("AddPersonButton");
        deleteButton = (Button)getTool().getComponentContainer().openComponentByName("DeletePersonButton");

        personStatusCombo.addItem("Client");
        personStatusCombo.addItem("Partner");
        personStatusCombo.addItem("Employee");
        personStatusCombo.addItem("Former employee");
        personStatusCombo.addItem("Externist");
        personStatusCombo.addItem("Guest");
        personStatusCombo.addItem("Student");
        personStatusCombo.addItem("Other organization");

        personFilterCombo.addItem("All");
        personFilterCombo.addItem("Client");
        personFilterCombo.addItem("Partner");
        personFilterCombo.addItem("Employee");
        personFilterCombo.addItem("Former employee");
        personFilterCombo.addItem("Externist");
        personFilterCombo.addItem("Guest");
        personFilterCombo.addItem("Student");
        personFilterCombo.addItem("Other organization");
        // Starting on All matches the viewer's unfiltered state, since onChange maps All to null
        // constraints.
        personFilterCombo.setSelectionText("All");

        personViewer.addSortType(0, 1);
        personViewer.sortByColumn("Name");

        // Applies the current role once the buttons exist; onRoleChanged does nothing while
        // deleteButton is still null.
        onRoleChanged(getTool().getTelespace().getRole());
    }

    public void onChange(String componentName)
    {
        // On a focus change in the viewer, a Member gets Delete only on records whose _Author_
        // equals their member ID; other roles keep the state set by onRoleChanged.
        if (componentName.equals(personViewer.getName())) {
            if (getTool().getTelespace().getRole().equals("Member")) {
                Double focusRowID = personViewer.getIDOfFocusRow();
                // A focus row ID of -1.0 means no row is focused.
                if (focusRowID.doubleValue() != -1.0) {
                    Transaction trans = null;
                    // A read transaction is opened only when the record set is not already locked;
                    // trans then stays null and nothing is ended or aborted here.
                    if (!personRecordSet.isLocked())
                        trans = personRecordSet.openTransaction(true);
                    try {
                        String authorID = personRecordSet.openRecord(focusRowID).openFieldAsString("_Author_");
                        deleteButton.setEnabled(authorID.equals(getTool().getTelespace().getTransceiver().
                                getTelespaceMember().getID().toString()));
                        if (trans != null)
                            trans.endRead();
                    } catch (Exception e) {
                        // On failure the read is aborted and Delete keeps its previous state.
                        if (trans != null)
                            trans.abort();
                    }
                }
            }
        }
        else if (componentName.equals("PersonFilterCombo")) {
            String filter = personFilterCombo.getSelectionText();
            // All clears every constraint; any other value shows only records whose Status equals
            // it, e.g. Partner gives Status = Partner.
            if (filter.equals("All"))
                personViewer.setConstraints(null);
            else {
                TableConstraints constraints = new TableConstraints();
                constraints.add(new TableConstraintEquality("Status", filter));
                personViewer.setConstraints(constraints);
            }
        }
    }

    /**
     * Reader disables New, Save and Delete and any other role enables all three. The null check
     * skips calls made before onSetUIProperties has looked the buttons up.
     */
    public void onRoleChanged(String role) {
        if (deleteButton != null) {
            boolean isEnabled = !role.equals("Reader");
            newButton.setEnabled(isEnabled);
            saveButton.setEnabled(isEnabled);
            deleteButton.setEnabled(isEnabled);
            // Re-runs the author check so a Member's Delete matches the focused record rather than
            // the blanket enable above.
            onChange(personViewer.getName());
        }
    }

    public void onClick(String componentName)
    {
        // The group buttons only change the list in the editor; nothing is stored until Save.
        if (componentName.equals("RemoveGroupButton")) {
            if (groupList.getSelectionIndex() != -1)
                groupList.removeItem(groupList.getSelectionText());
            return;
        }

        if (componentName.equals("AddGroupButton")) {
            // A null result adds nothing, and addUniqueItem keeps a name from appearing twice.
            String group = Application.inputBox("Group name", "Add group", "");
            if (group != null)
                groupList.addUniqueItem(group);
            return;
        }

        if (componentName.equals("AddPersonButton")) {
            // The editor opens empty with Employee as the status, and editingPerson is cleared so
            // Save creates a new record.
            openedLayout = getTool().setLayout("PersonLayout", true);

            personDescEdit.setText("");
            personNameEdit.setText("");
            personAffilEdit.setText("");
            personEmailEdit.setText("");
            personWebEdit.setText("");
            personPositionEdit.setText("");
            personTitle1Edit.setText("");
            personTitle2Edit.setText("");
            personStatusCombo.setSelectionText("Employee");
            // Readers keep Save disabled.
            if (!getTool().getTelespace().getRole().equals("Reader"))
                saveButton.setEnabled(true);
            groupList.clear();
            editingPerson = null;
        }
        // The whole save runs in one write transaction: fields are copied, groups joined, and the
        // record added or replaced. Any exception aborts it, so nothing partial is committed.
        if (componentName.equals("SavePersonButton")) {
            Transaction trans = personRecordSet.openTransaction(false);
            try {
                Record rec = (editingPerson == null) ? personRecordSet.createRecord() : editingRecord;

                // Runs before the explicit copies below, so for any field both write, the edit
                // controls' values win.
                openedLayout.updateFields(rec);

                rec.setFieldAsString("Name", personNameEdit.getText());
                rec.setFieldAsString("Affil", personAffilEdit.getText());
                rec.setFieldAsString("Email", personEmailEdit.getText());
                rec.setFieldAsString("Web", personWebEdit.getText());
                rec.setFieldAsString("Position", personPositionEdit.getText());
                rec.setFieldAsString("Title1", personTitle1Edit.getText());
                rec.setFieldAsString("Title2", personTitle2Edit.getText());
                rec.setFieldAsString("Desc", personDescEdit.getText());
                rec.setFieldAsString("Status", personStatusCombo.getSelectionText());

                // Joins group names with ':' and no trailing separator, e.g. Dev and Ops become
                // Dev:Ops; an empty list gives an empty string. A name containing ':' is read back
                // by Edit as two groups.
                Iterator groups = groupList.getAllItems();
                StringBuffer buf = new StringBuffer();
                while (groups.hasNext()) {
                    buf.append((String)groups.next());
                    if (groups.hasNext())
                        buf.append(':');
                }
                rec.setFieldAsString("Groups", buf.toString());

                if (editingPerson == null)
                    personRecordSet.addRecord(rec);
                else
                    personRecordSet.replaceRecord(editingPerson, rec);

                trans.commit();
                // The list layout is shown again only when the save committed; otherwise the
                // editor stays open with the entered data.
                getTool().setLayout("PeopleLayout");
            } catch (Exception e) {
                // The editor stays open with the entered data so the save can be retried.
                trans.abort();
                e.printStackTrace();
                Application.messageBox("Error saving record", "Error", Application.OK, Application.ERROR);
            }
        }
        // Cancel leaves the record set untouched and discards the editor contents.
        if (componentName.equals("CancelPersonButton"))
            getTool().setLayout("PeopleLayout");
        if (componentName.equals("EditPersonButton")) {
            Double focusRowID = personViewer.getIDOfFocusRow();
            if (focusRowID.doubleValue() == -1.0)
                return;

            // A read-only transaction covers loading the record and is ended only after every
            // field has been copied.
            Transaction trans = personRecordSet.openTransaction(true);
            try {
                Record rec = personRecordSet.openRecord(focusRowID);
                // The record is handed to setLayout, and the returned layout is kept for
                // updateFields on Save.
                openedLayout = getTool().setLayout("PersonLayout", rec);


                personNameEdit.setText(rec.openFieldAsString("Name"));
                personAffilEdit.setText(rec.openFieldAsString("Affil"));
                personEmailEdit.setText(rec.openFieldAsString("Email"));
                personWebEdit.setText(rec.openFieldAsString("Web"));
                personPositionEdit.setText(rec.openFieldAsString("Position"));
                personTitle1Edit.setText(rec.openFieldAsString("Title1"));
                personTitle2Edit.setText(rec.openFieldAsString("Title2"));
                personDescEdit.setText(rec.openFieldAsString("Desc"));
                personStatusCombo.setSelectionText(rec.openFieldAsString("Status"));

                groupList.clear();
                // Splits the colon-joined Groups field back into list items, e.g. Dev:Ops gives
                // Dev then Ops. A null or empty field leaves the list empty, and Dev::Ops adds an
                // empty item between the two.
                String groups = rec.openFieldAsString("Groups");
                if ((groups != null) && (!groups.equals("")))
                    for (int start = 0;;) {
                        int colon = groups.indexOf(':', start);
                        String g = (colon != -1) ? groups.substring(start, colon) : groups.substring(start);
                        groupList.addItem(g);
                        if (colon == -1)
                            break;
                        start = colon + 1;
                    }

                editingPerson = focusRowID;
                editingRecord = rec;

                TelespaceMember member = getTool().getTelespace().getTransceiver().getTelespaceMember();
                String authorID = rec.openFieldAsString("_Author_");

                // Members may save only records they authored; other roles keep the Save state
                // from onRoleChanged and Add.
                if (getTool().getTelespace().getRole().equals("Member"))
                {
                    if (authorID != null && authorID.equals(member.getID().toString()))
                        saveButton.setEnabled(true);
                    else
                        saveButton.setEnabled(false);
                }

                trans.endRead();
            } catch (Exception e) {
                // On a read failure the list layout returns so the editor is not left with partly
                // loaded fields.
                trans.abort();
                e.printStackTrace();
                Application.messageBox("Error reading record", "Error", Application.OK, Application.ERROR);
                getTool().setLayout("PeopleLayout");
            }
        }
        if (componentName.equals("DeletePersonButton")) {
            // Deletes the focused row in its own write transaction; a failure is aborted and only
            // printed, with no message box.
            Double focusRowID = personViewer.getIDOfFocusRow();
            if (focusRowID.doubleValue() == -1.0)
                return;
            // Any answer other than YES leaves the record in place.
            if (Application.messageBox("Are you sure you want to delete the record?",
                    "Deleting", Application.YESNO, Application.QUESTION) != Application.YES)
                return;

            Transaction trans = personRecordSet.openTransaction(false);
            try {
                personRecordSet.removeRecord(focusRowID);
                trans.commit();
            } catch (Exception e) {
                trans.abort();
                e.printStackTrace();
            }
        }
    }

    public void onDoubleClick(String componentName)
    {
        // A double-click on the list acts like the Edit button on the focused row.
        if (componentName.equals("PersonViewer"))
            onClick("EditPersonButton");
    }


}
