package com.zenletia.jpeer;

import com.zenletia.jam.TableIndex;

import org.w3c.dom.Element;

/**
 * The glue of a tool: the class a template's ScriptHost names. The Transceiver and the
 * components call its hooks; each does nothing here, and a glue class overrides the ones it needs.
 */
public class Dispatch {
	protected Tool tool;

	protected Dispatch parentDispatch;

	public Tool getTool() {
		return tool;
	}

	public void setTool(Tool tool) {
		this.tool = tool;
	}

	public Dispatch getParentDispatch() {
		return parentDispatch;
	}

	public void setParentDispatch(Dispatch parentDispatch) {
		this.parentDispatch = parentDispatch;
	}

	// lifecycle

	public void initialize() {
	}

	public void onSetUIProperties() {
	}

	public void onSetSecurity(SecurityContext context) {
	}

	public void onSetInteraction(InteractionContext context) {
	}

	public void terminate() {
	}

	public void closing() {
	}

	public void onExit() {
	}

	// events

	public void onClick(String name) {
	}

	public void onDoubleClick(String name) {
	}

	public void onChange(String name) {
	}

	public void onReturn(String name) {
	}

	public void onKeyPressed(String name) {
	}

	public void onEvent(String id, String value, String reason) {
	}

	public void onTimer(String name) {
	}

	public void onMenuItem(String menuName, String itemName) {
	}

	public void onPopupClick(String name, Component component, int x, int y) {
	}

	public void onPopupItemClick(String menuName, String itemName) {
	}

	public void onTreeChange(String name, Object[] path) {
	}

	public void onSheetCellSelection(String name, int row, int column) {
	}

	public void onPropertyChanged(String name, String property, Object value) {
	}

	public void onRecordSetChanged(RecordSetEngine engine, int type, Double id) {
	}

	public void onNewDelta(Element delta) {
	}

	public void onRoleChanged(String role) {
	}

	public void onSpecialEvent(String key, Object value) {
	}

	public void onChildEvent(String toolName, Tool childTool) {
	}

	/** Hands the call to the Transceiver, which runs it on the client's timer. */
	public void scheduleCall(ScheduledCall call) {
		getTool().getTransceiver().scheduleCall(call);
	}

	/** The text a DataViewer shows in a cell: the row's field, unless a glue class says otherwise. */
	public Object getCellValue(DataViewer viewer, String field, TableIndex index, int row) {
		return index.getRowField(row, field);
	}
}
