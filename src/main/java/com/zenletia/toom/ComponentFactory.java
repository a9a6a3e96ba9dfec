package com.zenletia.toom;

/**
 * Makes the components of a tool being generated. Names are the component names in the template;
 * layout cells refer to components by these names.
 */
public class ComponentFactory {

	public static ComponentFactory newInstance() {
		return new ComponentFactory();
	}

	public Button newButton(String name, String label) {
		return new Button(name, label);
	}

	public StaticBox newStaticBox(String name, String label) {
		return new StaticBox(name, label);
	}

	public TextBox newTextBox(String name) {
		return new TextBox(name, false);
	}

	public TextBox newTextBox(String name, boolean multiline) {
		return new TextBox(name, multiline);
	}

	public Component newRichTextBox(String name) {
		return new PlainComponent(name, "RichEdit");
	}

	public Component newRichTextBoxV2(String name) {
		return new PlainComponent(name, "RichEditV2");
	}

	public ComboBox newComboBox(String name, boolean sorted, String connection) {
		return new ComboBox(name, sorted, connection);
	}

	public ListBox newListBox(String name, boolean sorted) {
		return new ListBox(name, sorted);
	}

	public Component newDateControl(String name) {
		return new PlainComponent(name, "Date");
	}

	public TreeList newTreeList(String name) {
		return new TreeList(name);
	}

	/** deflt: the layout the tool shows first. */
	public Layout newLayout(String name, boolean deflt) {
		return new Layout(name, deflt);
	}

	/** A row without a fixed height. */
	public TableRow newTableRow(String name) {
		return new TableRow(name, 0);
	}

	public TableRow newTableRow(String name, int height) {
		return new TableRow(name, height);
	}

	/** component: the name of the component in the cell, or null for an empty cell. */
	public TableCell newTableCell(String name, String component) {
		return new TableCell(name, component, 0, 0, 0, 0, 0, 0);
	}

	/** A width or span of 0 is left out. */
	public TableCell newTableCell(String name, String component, int width, int colSpan) {
		return new TableCell(name, component, width, colSpan, 0, 0, 0, 0);
	}

	public TableCell newTableCell(String name, String component, int width, int colSpan, int leftPad, int rightPad, int topPad, int bottomPad) {
		return new TableCell(name, component, width, colSpan, leftPad, rightPad, topPad, bottomPad);
	}

	/** engine: the name of the record set the model reads. */
	public DataModel newDataModel(String name, String engine) {
		return new DataModel(name, engine);
	}

	/** model: the name of the data model the viewer shows. */
	public DataViewer newDataViewer(String name, String model) {
		return new DataViewer(name, model);
	}

	public DataColumn newDataColumn(String name, String label) {
		return new DataColumn(name, label);
	}

	/** The tool's event handler, a Dispatch subclass given by its full class name. */
	public HandlerClass newHandlerClass(String className) {
		return new HandlerClass(className);
	}

	public Component newEngine(String name) {
		return new PlainComponent(name, "RecordSetEngine");
	}
}
