/*
 * Drives a shared event calendar kept in a record set, shown in a list layout (EventsLayout) and
 * edited in an editor layout (EventLayout). On load, onSetUIProperties looks up the components and
 * fills the combo boxes. It then, in one write transaction, moves the Date of past recurring
 * events forward by one period, sets the sort order and applies the role. uiInitialized stays
 * false until all that is done, so onChange ignores anything that arrives earlier. Add and Edit
 * fill the editor and set editingEvent and editingRecord, which Save uses to add or replace;
 * Members may save or delete only events they authored.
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
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.TelespaceMember;
import com.zenletia.jpeer.Transaction;

import org.ixnorix.Datum;

public class CalendarGlue extends Dispatch {
    protected DataViewer eventViewer;
    protected Edit eventDateEdit;
    protected Edit eventTimeEdit;
    protected Edit eventTitleEdit;
    protected Edit eventDescEdit;
    protected Edit eventOrganizerEdit;
    protected ComboBox eventStatusCombo;
    protected ComboBox eventTypeCombo;
    protected ComboBox eventPeriodCombo;
    protected ComboBox filterEventCombo;
    protected ComboBox filterTypeCombo;
    protected ComboBox filterPeriodCombo;
    protected RecordSetEngine eventRecordSet;

    /**
     * Used as a checkbox; stored in the Urgent field as "!" when checked and as an empty string
     * otherwise.
     */
    protected Button eventUrgentCheckbox;

    /**
     * Row ID of the event in the editor, or null for a new one; Edit sets it together with
     * editingRecord, which Save reuses when it is non-null.
     */
    protected Double editingEvent;
    /**
     * Set only as the last step of onSetUIProperties; onChange returns at once while it is false.
     */
    protected boolean uiInitialized = false;
    protected Record editingRecord;

    protected Button addButton;
    protected Button saveButton;
    protected Button deleteButton;

    public void onSetUIProperties() {
        super.onSetUIProperties();

        // Open and store UI components of the glue once the tool is loaded

        eventViewer = (DataViewer)getTool().getComponentContainer().openComponentByName("EventViewer");
        eventDateEdit = (Edit)getTool().getComponentContainer().openComponentByName("EventDateEdit");
        eventTimeEdit = (Edit)getTool().getComponentContainer().openComponentByName("EventTimeEdit");
        eventTitleEdit = (Edit)getTool().getComponentContainer().openComponentByName("EventTitleEdit");
        eventDescEdit = (Edit)getTool().getComponentContainer().openComponentByName("EventDescEdit");
        eventOrganizerEdit = (Edit)getTool().getComponentContainer().openComponentByName("EventOrganizerEdit");
        eventRecordSet = (RecordSetEngine)getTool().getComponentContainer().openComponentByName("EventRecordSet");
        eventStatusCombo = (ComboBox)getTool().getComponentContainer().openComponentByName("EventStatusCombo");
        eventTypeCombo = (ComboBox)getTool().getComponentContainer().openComponentByName("EventTypeCombo");
        eventPeriodCombo = (ComboBox)getTool().getComponentContainer().openComponentByName("EventPeriodCombo");
        eventUrgentCheckbox = (Button)getTool().getComponentContainer().openComponentByName("EventUrgentCheckbox");
        addButton = (Button)getTool().getComponentContainer().openComponentByName("AddEventButton");
        saveButton = (Button)getTool().getComponentContainer().openComponentByName("SaveEventButton");
        deleteButton = (Button)getTool().getComponentContainer().openComponentByName("DeleteEventButton");

        eventStatusCombo.addItem("Planned");
        eventStatusCombo.addItem("Ongoing");
        eventStatusCombo.addItem("Finished");

        eventTypeCombo.addItem("Meeting");
        eventTypeCombo.addItem("Conference");
        eventTypeCombo.addItem("Lesson");
        eventTypeCombo.addItem("Anniversary");
        eventTypeCombo.addItem("Private");
        eventTypeCombo.addItem("Other");

        eventPeriodCombo.addItem("Unique");
        eventPeriodCombo.addItem("Hourly");
        eventPeriodCombo.addItem("Daily");
        eventPeriodCombo.addItem("Weekly");
        eventPeriodCombo.addItem("Monthly");
        eventPeriodCombo.addItem("Yearly");

        filterEventCombo = (ComboBox)getTool().getComponentContainer().openComponentByName("FilterEventCombo");
        filterTypeCombo = (ComboBox)getTool().getComponentContainer().openComponentByName("FilterTypeCombo");
        filterPeriodCombo = (ComboBox)getTool().getComponentContainer().openComponentByName("FilterPeriodCombo");

        // Each filter list starts with an "Any ..." entry. onChange treats any value starting with
        // "Any " as no constraint, so no real status, type or period may start that way.
        filterEventCombo.addItem("Any status");
        filterEventCombo.addItem("Planned");
        filterEventCombo.addItem("Ongoing");
        filterEventCombo.addItem("Finished");
        filterEventCombo.setSelectionText("Any status");

        filterTypeCombo.addItem("Any type");
        filterTypeCombo.addItem("Meeting");
        filterTypeCombo.addItem("Conference");
        filterTypeCombo.addItem("Lesson");
        filterTypeCombo.addItem("Anniversary");
        filterTypeCombo.addItem("Private");
        filterTypeCombo.addItem("Other");
        filterTypeCombo.setSelectionText("Any type");

        filterPeriodCombo.addItem("Any periodicity");
        filterPeriodCombo.addItem("Unique");
        filterPeriodCombo.addItem("Hourly");
        filterPeriodCombo.addItem("Daily");
        filterPeriodCombo.addItem("Weekly");
        filterPeriodCombo.addItem("Monthly");
        filterPeriodCombo.addItem("Yearly");
        filterPeriodCombo.setSelectionText("Any periodicity");

        // Rolls past recurring events forward. Each record whose Date parses and compares below
        // curDate is advanced one step by its Period, Weekly being seven times the Daily step, and
        // written back. Unique and Hourly are left unchanged. Only one step is applied per load,
        // so a Weekly event two weeks past still lies one week in the past afterwards.
        Transaction trans = eventRecordSet.openTransaction(false);
        try {
            Datum curDate = new Datum();
            RecordEnum recEnum = eventRecordSet.openRecordEnum();
            while(recEnum.hasMore())
            {
                Record rec = recEnum.openNext();

                Datum recDate = new Datum(rec.openFieldAsString("Date"));
                // Records whose Date fails to parse (errorMsg set) are skipped, and only a
                // compareTo result of exactly -1 counts as past.
                if ((recDate.errorMsg == null) && (recDate.compareTo(curDate) == -1)) {
                    boolean changed = false;
                    if (rec.openFieldAsString("Period").equals("Daily")) {
                        recDate.increase(0, 0, 1);
                        changed = true;
                    }
                    if (rec.openFieldAsString("Period").equals("Weekly")) {
                        recDate.increase(0, 0, 7);
                        changed = true;
                    }
                    if (rec.openFieldAsString("Period").equals("Monthly")) {
                        recDate.increase(0, 1, 0);
                        changed = true;
                    }
                    if (rec.openFieldAsString("Period").equals("Yearly")) {
                        recDate.increase(1, 0, 0);
                        changed = true;
                    }
                    // Only records that were moved are replaced, so other records are not
                    // rewritten.
                    if (changed) {
                        rec.setFieldAsString("Date", recDate.toString());
                        eventRecordSet.replaceRecord(rec.getRecordID(), rec);
                    }
                }
            }
            // One commit covers every update; an exception aborts the whole batch and leaves all
            // dates as they were.
            trans.commit();
        } catch (Exception e) {
            trans.abort();
            e.printStackTrace();
        }

        eventViewer.sortByColumn("Time");
        eventViewer.sortByColumn("Date");
        // Runs before uiInitialized is set, so the onChange call inside onRoleChanged returns
        // early and the author check does not run at startup.
        onRoleChanged(getTool().getTelespace().getRole());
        uiInitialized = true;
    }

    public void onChange(String componentName)
    {
        // Changes arriving before onSetUIProperties finishes are ignored, including the one from
        // its own onRoleChanged call.
        if (!uiInitialized)
            return;

        // On a focus change in the viewer, a Member gets Delete only on events whose _Author_
        // equals their member ID; other roles keep the state from onRoleChanged.
        if (componentName.equals(eventViewer.getName())) {
            if (getTool().getTelespace().getRole().equals("Member")) {
                Double focusRowID = eventViewer.getIDOfFocusRow();
                // A focus row ID of -1.0 means no row is focused.
                if (focusRowID.doubleValue() != -1.0) {
                    Transaction trans = null;
                    // A read transaction is opened only when the record set is not already locked;
                    // otherwise trans stays null and is neither ended nor aborted.
                    if (!eventRecordSet.isLocked())
                        trans = eventRecordSet.openTransaction(true);
                    try {
                        String authorID = eventRecordSet.openRecord(focusRowID).openFieldAsString("_Author_");
                        deleteButton.setEnabled(authorID.equals(getTool().getTelespace().getTransceiver().
                                getTelespaceMember().getID().toString()));
                        if (trans != null)
                            trans.endRead();
                    } catch (Exception e) {
                        if (trans != null)
                            trans.abort();
                    }
                }
            }
        }
        else if (componentName.equals("FilterEventCombo") || componentName.equals("FilterTypeCombo") ||
                componentName.equals("FilterPeriodCombo")) {
            // Builds one equality constraint for each filter not on its Any entry, e.g. Planned,
            // Any type, Weekly gives Status = Planned and Period = Weekly. With all three on Any,
            // the constraints are cleared.
            String status = filterEventCombo.getSelectionText();
            String eventType = filterTypeCombo.getSelectionText();
            String period = filterPeriodCombo.getSelectionText();

            if (status.startsWith("Any ") && eventType.startsWith("Any ") && period.startsWith("Any "))
                eventViewer.setConstraints(null);
            else {
                TableConstraints constraints = new TableConstraints();
                if (!status.startsWith("Any "))
                    constraints.add(new TableConstraintEquality("Status", status));
                if (!eventType.startsWith("Any "))
                    constraints.add(new TableConstraintEquality("EventType", eventType));
                if (!period.startsWith("Any "))
                    constraints.add(new TableConstraintEquality("Period", period));
                eventViewer.setConstraints(constraints);
            }
        }
    }


    public void onClick(String componentName)
    {
        if (componentName.equals("AddEventButton")) {
            // The editor opens with the date from a no-argument Datum, Planned, Meeting and
            // Unique, and editingEvent is cleared so Save creates a new record.
            getTool().setLayout("EventLayout");
            eventDateEdit.setText(new Datum().toString());
            eventTimeEdit.setText("");
            eventDescEdit.setText("");
            eventTitleEdit.setText("");
            eventUrgentCheckbox.setSelected(false);
            eventOrganizerEdit.setText("");
            eventStatusCombo.setSelectionText("Planned");
            eventTypeCombo.setSelectionText("Meeting");
            eventPeriodCombo.setSelectionText("Unique");
            // Readers keep Save disabled.
            if (!getTool().getTelespace().getRole().equals("Reader"))
                saveButton.setEnabled(true);

            editingEvent = null;
        }

        // The layout is switched before the record is read, so the fields below fill the editor
        // that is already shown.
        if (componentName.equals("EditEventButton")) {
            Double focusRowID = eventViewer.getIDOfFocusRow();
            if (focusRowID.doubleValue() == -1.0)
                return;
            // The layout is switched before the record is read; if reading fails, the events
            // layout is shown again.
            getTool().setLayout("EventLayout");

            // A read-only transaction covers loading the record and is ended only after every
            // field has been copied.
            Transaction trans = eventRecordSet.openTransaction(true);
            try {
                Record rec = eventRecordSet.openRecord(focusRowID);

                eventDescEdit.setText(rec.openFieldAsString("Desc"));
                eventDateEdit.setText(rec.openFieldAsString("Date"));
                eventTimeEdit.setText(rec.openFieldAsString("Time"));
                eventTitleEdit.setText(rec.openFieldAsString("Title"));
                eventOrganizerEdit.setText(rec.openFieldAsString("Organizer"));
                eventStatusCombo.setSelectionText(rec.openFieldAsString("Status"));
                eventTypeCombo.setSelectionText(rec.openFieldAsString("EventType"));
                eventPeriodCombo.setSelectionText(rec.openFieldAsString("Period"));
                // hasField is checked first, so records without an Urgent field leave the box
                // unticked; only the value "!" ticks it.
                eventUrgentCheckbox.setSelected(rec.hasField("Urgent") && rec.openFieldAsString("Urgent").equals("!"));

                String authorID = rec.openFieldAsString("_Author_");
                TelespaceMember member = getTool().getTelespace().getTransceiver().getTelespaceMember();
                // Members may save only events they authored; other roles keep the Save state from
                // onRoleChanged and Add.
                if (getTool().getTelespace().getRole().equals("Member"))
                {
                    if (authorID != null && authorID.equals(member.getID().toString()))
                        saveButton.setEnabled(true);
                    else
                        saveButton.setEnabled(false);
                }

                editingEvent = focusRowID;
                editingRecord = rec;
                trans.endRead();
            } catch (Exception e) {
                // On failure the read is aborted and the error shown before the layout is
                // switched.
                trans.abort();
                e.printStackTrace();
                Application.messageBox("Error reading record", "Error", Application.OK, Application.ERROR);
                getTool().setLayout("EventsLayout");
            }
        }

        // Deletes the focused row in its own write transaction; a failure is aborted and only
        // printed, with no message box.
        if (componentName.equals("DeleteEventButton")) {
            Double focusRowID = eventViewer.getIDOfFocusRow();
            if (focusRowID.doubleValue() == -1.0)
                return;
            // Any answer other than YES leaves the event in place.
            if (Application.messageBox("Are you sure you want to delete the record?",
                    "Deleting", Application.YESNO, Application.QUESTION) != Application.YES)
                return;

            Transaction trans = eventRecordSet.openTransaction(false);
            try {
                eventRecordSet.removeRecord(focusRowID);
                trans.commit();
            } catch (Exception e) {
                trans.abort();
                e.printStackTrace();
            }
        }

        // The whole save runs in one write transaction, so any exception aborts it and nothing
        // partial is stored.
        if (componentName.equals("SaveEventButton")) {
            Transaction trans = eventRecordSet.openTransaction(false);
            try {
                // editingEvent picks the path; editingRecord is valid here only because Edit sets
                // both fields together.
                Record rec = (editingEvent == null) ? eventRecordSet.createRecord() : editingRecord;

                // The entered text goes through Datum and is stored in Datum's string form, the
                // same form the load-time rollover parses.
                rec.setFieldAsString("Date", new Datum(eventDateEdit.getText()).toString());
                rec.setFieldAsString("Time", eventTimeEdit.getText());
                rec.setFieldAsString("Title", eventTitleEdit.getText());
                rec.setFieldAsString("Desc", eventDescEdit.getText());
                rec.setFieldAsString("Organizer", eventOrganizerEdit.getText());
                rec.setFieldAsString("Status", eventStatusCombo.getSelectionText());
                rec.setFieldAsString("EventType", eventTypeCombo.getSelectionText());
                rec.setFieldAsString("Period", eventPeriodCombo.getSelectionText());
                // The "!" marker is the value Edit checks to tick the box again.
                rec.setFieldAsString("Urgent", eventUrgentCheckbox.isChecked() ? "!" : "");

                if (editingEvent == null)
                    eventRecordSet.addRecord(rec);
                else
                    eventRecordSet.replaceRecord(editingEvent, rec);

                trans.commit();
                // The events layout returns only when the save committed.
                getTool().setLayout("EventsLayout");
            } catch (Exception e) {
                // The editor stays open with the entered data so the save can be retried.
                trans.abort();
                e.printStackTrace();
                Application.messageBox("Error saving record", "Error", Application.OK, Application.ERROR);
            }
        }

        // Cancel leaves the record set untouched and discards the editor contents.
        if (componentName.equals("CancelEventButton"))
            getTool().setLayout("EventsLayout");
    }

    public void onDoubleClick(String componentName)
    {
        // A double-click on the list acts like the Edit button on the focused row.
        if (componentName.equals("EventViewer"))
            onClick("EditEventButton");
    }

    /**
     * Reader disables Add, Save and Delete and any other role enables all three. The null check
     * skips calls made before the buttons are looked up, and the onChange call is ignored until
     * uiInitialized is set.
     */
    public void onRoleChanged(String role) {
        if (deleteButton != null) {
            boolean isEnabled = !role.equals("Reader");
            addButton.setEnabled(isEnabled);
            saveButton.setEnabled(isEnabled);
            deleteButton.setEnabled(isEnabled);
            onChange(eventViewer.getName());
        }
    }
}
