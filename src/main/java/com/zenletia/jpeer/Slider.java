/*
 * Integer position component whose UI, once created, holds the live value: getPosition reads it
 * back from the UISlider, and setPosition pushes new values to it.
 */
package com.zenletia.jpeer;

/**
 * A slider component with an integer position.
 */
public class Slider extends Component {

	protected int pos = 0;

	protected int min = 0;
	protected int max = 100;

	public Slider(String name,Tool t) {
		super(name,t);
	}

	public void setPosition(int p) {
		this.pos = p;
		if (ui != null)	ui.refresh(pos);
	}
	public int getPosition() {
		if (ui!= null)
			this.pos = ((UISlider)ui).getPosition();
		return pos;
	}

  public int getType() { return 14; }

	public void createUIComponent() {
		ui = new UISlider(this);
	}

  public void onChange(String token) {
    // Changes reach the tool's delegate script dispatch only if a delegate exists; otherwise they
    // are dropped.
    if (getTool().doesDelegateComponentExist()) {
      Dispatch d = getTool().openDelegateComponent().getScriptDispatch();
      d.onChange(token);
    }
  }

}
