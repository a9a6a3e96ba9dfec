/*
 * Keeps hidden text for a component, synced with its UI peer once one exists, and offers a static
 * text-encoding utility.
 */
package com.zenletia.jpeer;

/**
 * A Component holding hidden text entered by the user.
 * 
 * @see              Component
 *
 */
public class Password extends Component {
	String text = "";

	boolean multiline = false;

	public Password(String n, Tool t) {
		super(n, t);
	}

	public Password(String n, Tool t, boolean multi) {
		super(n, t);
		multiline = multi;
	}

	public boolean isMultiline() {
		return multiline;
	}

	public void setText(String s) {
		text = s;
		if (ui != null) {
			ui.refresh(text);
		}
	}

	public String getText() {
		// Once a UI exists, its current text takes priority over the stored copy.
		if (ui != null) {
			return ((UIPassword) ui).getText();
		}
		return text;
	}

	public int getType() {
		return PASSWORD;
	}

	public void createUIComponent() { ui = new UIPassword(this); }

	public void setEnabled(boolean enabled) {
		((UIEdit) getUIComponent()).setEnabled(enabled);
	}

	/**
	 * Notifies the tool's delegate script that this field returned, and does nothing when there is
	 * no delegate; value and reason are unused.
	 */
	public void onEvent(String id, String value, String reason) {
		if (getTool().doesDelegateComponentExist()) {
			getTool().openDelegateComponent().getScriptDispatch().onReturn(id);
		}
	}

	// the following lines are utility things for password encoding

	public static String etps(String[] args) {
		// Folds the arguments from the left: etps(etps(a0, a1), a2) and so on. It needs at least
		// one argument and returns args[0] when there is only one.
		String result = args[0];
		for (int i = 1; i < args.length; i++) {
			result = etps(result, args[i]);
		}
		return result;
	}

	public static String etps(String pass, String user) {
		StringBuffer sb = new StringBuffer();
		// Four blocks are built from the same number and differ only in the character offset added
		// to each nibble.
		sb.append(etps(pass, user, 'I'));
		sb.append(etps(pass, user, 'g'));
		sb.append(etps(pass, user, 'A'));
		sb.append(etps(pass, user, 'j'));
		return sb.toString();
	}

	/**
	 * Sums the character codes of both strings, so their order does not matter, and multiplies by
	 * 123456. It then writes each byte, least significant first, as two characters (low nibble,
	 * then high, each plus offset). For a sum of 97 the product is 11975232 = 0xB6BA40, so with
	 * offset 'A' the output is "AEKLGL". Two empty strings give "".
	 */
	protected static String etps(String pass, String user, int offset) {

		long coded = 0;
		for (int i = 0; i < pass.length(); i++) {
			coded += (long) pass.charAt(i);
		}
		for (int i = 0; i < user.length(); i++) {
			coded += (long) user.charAt(i);
		}
		coded *= 123456L;

		StringBuffer sb = new StringBuffer();
		long val = coded;
		while (val > 0) {
			int d1 = (int) (val & 0x0fL);
			int d2 = (int) ((val & 0xf0L) >> 4);
			sb.append((char) (d1 + offset));
			sb.append((char) (d2 + offset));
			val >>= 8;
		}

		return sb.toString();
	}

	public static void main(String[] args) {
		System.out.println(etps(args[0], args[1]));
	}
}
