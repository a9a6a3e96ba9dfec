/*
 * Stores a progress position and pushes each change to the UI peer when one exists.
 */
package com.zenletia.jpeer;

public class ProgressBar extends Component {
	protected int pos = 0;

	protected int min = 0;

	protected int max = 100;

	public ProgressBar(String n, Tool t) {
		super(n, t);

	}

	public void setPosition(int p) {
		// The value is stored as given, with no check against min or max.
		pos = p;
		if (ui != null) {
			ui.refresh(pos);
		}

	}

	public int getPosition() {
		return pos;
	}

	public int getType() {
		return PROGRESS_BAR;
	}

	public void createUIComponent() { ui = new UIProgressBar(this); }
}
