/*
 * Fills three combo boxes with hour, minute and second choices, loads them from a time string
 * through setTime, and on submit writes the chosen time to a TimeControl and hides the window.
 * setParent must be called before any click, and onSetUIProperties must run before setTime or
 * onClick, since those use the combos it looks up.
 */
package com.zenletia.jam.glue;

import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.TimeControl;
import com.zenletia.jpeer.UIWindow;

import org.ixnorix.Time;

public class TimeControlGlue extends Dispatch {
	protected TimeControl timeControl;
	protected UIWindow window;
	protected ComboBox hourCombo;
	protected ComboBox minuteCombo;
	protected ComboBox secondCombo;

	public void setParent(TimeControl timeControl, UIWindow window) {
		this.timeControl = timeControl;
		this.window = window;
	}

	public void onSetUIProperties() {
		this.hourCombo = (ComboBox) getTool().getComponentContainer().openComponentByName("HourCombo");
		this.minuteCombo = (ComboBox) getTool().getComponentContainer().openComponentByName("MinuteCombo");
		this.secondCombo = (ComboBox) getTool().getComponentContainer().openComponentByName("SecondCombo");
		for (int i = 0; i < 24; i++) {
			this.hourCombo.addItem(String.valueOf(i));
		}
		for (int i = 0; i < 60; i++) {
			// Minutes are padded to two digits, so 5 becomes "05" and 42 stays "42". Hours are not
			// padded, so they read "0" to "23".
			this.minuteCombo.addItem((i<10?"0":"") + String.valueOf(i));
		}
		for (int i = 0; i < 60; i++) {
			this.secondCombo.addItem((i<10?"0":"") + String.valueOf(i));
		}
	}
	
	/* event */
	public void onClick(String componentName) {
		if (componentName.equals("CancelButton")) {
			window.setVisible(false);
		}
		if (componentName.equals("SubmitButton")) {
			// The combo text is parsed as an integer here, and text that is not a number throws
			// NumberFormatException, which onClick does not catch.
			int hour = Integer.parseInt(hourCombo.getText());
			int minute = Integer.parseInt(minuteCombo.getText());
			int second = Integer.parseInt(secondCombo.getText());
			Time t = new Time(hour, minute, second);
			this.timeControl.setText(t.toString());
			this.window.setVisible(false);
		}
	}
	/* event */

	public void setTime(String time) {
		Time t = new Time(time);
		hourCombo.setText(String.valueOf(t.hour));
		// The padding matches the items added in onSetUIProperties, so a minute of 7 is shown as
		// "07".
		minuteCombo.setText((t.minute<10?"0":"")+String.valueOf(t.minute));
		secondCombo.setText((t.second<10?"0":"")+String.valueOf(t.second));
	}
}
