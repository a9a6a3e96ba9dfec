package com.zenletia.jpeer;

/**
 * A Component showing a picture, given as the bytes of an image file. Its UI is a UIImage.
 * 
 * @see              Component
 *
 */
public class Image extends Component {

	public Image(String n, Tool t) {
		super(n, t);
	}

	public void displayFromArray(byte[] data) {
		((UIImage) getUIComponent()).display(data);
	}

	public int getType() {
		return IMAGE;
	}

	public void createUIComponent() { ui = new UIImage(this); }
}
