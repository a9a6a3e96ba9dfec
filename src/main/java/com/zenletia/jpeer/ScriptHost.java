package com.zenletia.jpeer;

/**
 * A ScriptHost component holds the script Dispatch of a tool.
 */
public class ScriptHost extends Component {

  Dispatch dispatch;

  public ScriptHost(String name,Tool tool,Dispatch dispatch) {
    super(name,tool);
		this.dispatch = dispatch;
  }

	public Dispatch getScriptDispatch() {
		return dispatch;
	}

  /**
   * Type code for this component. Each component class returns its own constant, for example
   * Slider 14 and Static 2.
   */
  public int getType() { return SCRIPTHOST; }

}
