package com.zenletia.jam.glue;

import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.DateControl;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.UIWindow;

import org.ixnorix.Datum;

/**
 * Glue for a date picker: three combos supply day, month and year, and Submit writes the
 * chosen date into the parent DateControl.
 */
public class DateControlGlue extends Dispatch {
	protected DateControl dateControl;
	protected UIWindow window;
	protected ComboBox dayCombo;
	protected ComboBox monthCombo;
	protected ComboBox yearCombo;

	/**
	 * Must be called before Cancel or Submit is clicked, since both use window and Submit uses
	 * dateControl.
	 */
	public void setParent(DateControl dateControl, UIWindow window) {
		this.dateControl = dateControl;
		this.window = window;
	}

	public void onSetUIProperties() {
		this.dayCombo = (ComboBox) getTool().getComponentContainer().openComponentByName("DayCombo");
		this.monthCombo = (ComboBox) getTool().getComponentContainer().openComponentByName("MonthCombo");
		this.yearCombo = (ComboBox) getTool().getComponentContainer().openComponentByName("YearCombo");
		// Items are unpadded, as Datum.toString writes the parts ("d.m.yyyy"); the years run
		// ten back and ten ahead of the current one.
		for (int i = 1; i <= 31; i++) {
			this.dayCombo.addItem(String.valueOf(i));
		}
		for (int i = 1; i <= 12; i++) {
			this.monthCombo.addItem(String.valueOf(i));
		}
		int year = new Datum().year;
		for (int i = year - 10; i <= year + 10; i++) {
			this.yearCombo.addItem(String.valueOf(i));
		}
	}

	/* event */
	public void onClick(String componentName) {
		if (componentName.equals("CancelButton")) {
			window.setVisible(false);
		}
		if (componentName.equals("SubmitButton")) {
			int day = Integer.parseInt(dayCombo.getText());
			int month = Integer.parseInt(monthCombo.getText());
			int year = Integer.parseInt(yearCombo.getText());
			Datum d = new Datum(day, month, year);
			this.dateControl.setText(d.toString());
			this.window.setVisible(false);
		}
	}
	/* event */

	public void setDate(String date) {
		Datum d = new Datum(date);
		dayCombo.setText(String.valueOf(d.day));
		monthCombo.setText(String.valueOf(d.month));
		yearCombo.setText(String.valueOf(d.year));
	}
}
