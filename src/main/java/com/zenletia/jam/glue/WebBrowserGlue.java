/*
 * Browser window whose visited URLs are stored as records in HistoryRecordSet and listed in
 * HistoryCombo. When TogetherButton is checked, it follows other activity: added history records
 * are replayed through onRecordSetChanged, GoBack deltas through onNewDelta, and hyperlinks
 * through onSpecialEvent. Every path ends in onClick, either with SendButton, which loads
 * urlEdit's text, or with BackButton. The remote flag marks replayed actions, so they neither
 * store history nor post a delta. The setting flag is true while this instance adds its own
 * history record.
 */
package com.zenletia.jam.glue;

import com.zenletia.jamx.RichEdit;
import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.StorageManager;
import com.zenletia.jpeer.Transaction;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import org.w3c.dom.Element;

public class WebBrowserGlue extends Dispatch {
	/**
	 * This is set only at the end of onSetUIProperties, so onChange and onRecordSetChanged ignore
	 * events raised before the components exist or while HistoryCombo is filled.
	 */
	protected boolean uiInitialized = false;
	protected RecordSetEngine historyRecordSet;
	protected Edit urlEdit;
	protected RichEdit pageEdit;
	protected ComboBox historyCombo;
	protected Button togetherButton;

	/**
	 * While this is true, onRecordSetChanged ignores notifications, so the record this instance
	 * just added is not replayed into itself.
	 */
	protected boolean setting = false;
	/**
	 * True while replaying a URL from another record; such URLs are limited to http and https and
	 * add no history entry. Also true while going back for another member's GoBack.
	 */
	protected boolean remote = false;
	
	/* event */
	public void onSetUIProperties() {
		super.onSetUIProperties();
		this.historyRecordSet = (RecordSetEngine)this.getTool().getComponentContainer().openComponentByName("HistoryRecordSet");
		this.historyCombo = (ComboBox)this.getTool().getComponentContainer().openComponentByName("HistoryCombo");
		this.togetherButton = (Button)this.getTool().getComponentContainer().openComponentByName("TogetherButton");
		this.urlEdit = (Edit)this.getTool().getComponentContainer().openComponentByName("UrlEdit");
		this.pageEdit = (RichEdit)this.getTool().getComponentContainer().openComponentByName("PageEdit");
		this.pageEdit.setEnabled(false);
		// If reading the history throws, the transaction is aborted and the combo keeps whatever
		// was added so far; uiInitialized is still set afterwards.
		Transaction transaction = this.historyRecordSet.openTransaction(true);
		try {
			RecordEnum re = this.historyRecordSet.openRecordEnum();
			while (re.hasMore()) {
				Record r = re.openNext();
				this.historyCombo.addUniqueItem(r.openFieldAsString("Url"));
			}
			transaction.endRead();
		} catch (Exception e) {
			transaction.abort();
			e.printStackTrace();
		}
		uiInitialized = true;
	}
	public void onChange(String componentName) {
		if (!uiInitialized)
			return;
		if (componentName.equals("HistoryCombo")) {
			String u = this.historyCombo.getSelectionText();
			this.urlEdit.setText(u);
			// Picking a history entry loads it like a typed URL, which also stores a new history
			// record with the current time.
			this.onClick("SendButton");
		}
	}
	public void onRecordSetChanged(RecordSetEngine rs, int message, Double key) {
		if (!setting && uiInitialized) {
			// Only Added notifications are followed, and only when TogetherButton is
			// checked; before the window is built there is no TogetherButton to check.
			if (message == RecordSetEngine.Added) {
				if (this.togetherButton.isChecked()) {
					this.remote = true;
					// The added record is opened by the key from the notification, and its Url
					// field becomes the page to load.
					Record r = rs.openRecord(key);
					this.urlEdit.setText(r.openFieldAsString("Url"));
					this.onClick("SendButton");
					this.remote = false;
				}
			}
		}
	}
	public void onReturn(String componentName) {
		if (componentName.equals("UrlEdit"))
			this.onClick("SendButton");
	}
	public void onNewDelta(Element de) {
		// Deltas are ignored while TogetherButton is unchecked, and only a GoBack node triggers an
		// action.
		if (togetherButton.isChecked()) {
			if (de.getNodeName().equals("GoBack")) {
				this.remote = true;
				this.onClick("BackButton");
				this.remote = false;
				return;
			}
		}
	}
	public void onSpecialEvent(String key, Object value) {
		Misc.trace("Special event: "+key);
		if (key.equals("Hyperlink")) {
			// A clicked hyperlink is followed only while TogetherButton is checked. Because remote
			// stays false, the link is stored in history like a typed URL.
			if (togetherButton.isChecked()) {
				this.urlEdit.setText(value.toString());
				this.onClick("SendButton");
				return;
			}
		}
	}
	public void onClick(String componentName) {
		if (componentName.equals("BackButton")) {
			try {
				this.pageEdit.goBack();
				// The GoBack delta is posted only after goBack succeeds (an IOException skips it), and
				// not for a GoBack of another member, which would echo between the two.
				Element delta = StorageManager.createTemporaryElement("GoBack", null);
				if (!this.remote) this.getTool().postDeltaToAll(delta);
			} catch (IOException ioe) {
				Application.messageBox("The page could not be displayed", "Error", Application.OK, Application.ERROR);
			}
			return;
		}
		if (componentName.equals("SendButton")) {
			String u = this.urlEdit.getText();
			try {
				URL url = new URL(u);
				// A replayed URL with a protocol other than http or https, such as file, is
				// refused here before any page is loaded.
				if (this.remote && !isWebProtocol(url.getProtocol())) {
					Application.messageBox("The page could not be displayed", "Error", Application.OK, Application.ERROR);
					return;
				}
				// The page loads before any history is written, so an IOException from setPage
				// stores no record.
				this.pageEdit.setPage(url);
				this.setting = true;
				if (!this.remote) {
					Transaction transaction = this.historyRecordSet.openTransaction(false);
					try {
						Record r = this.historyRecordSet.createRecord();
						r.setFieldAsLong("TimeStamp", new Long(System.currentTimeMillis()));
						r.setFieldAsString("Url", u);
						this.historyRecordSet.addRecord(r);
						transaction.commit();
						// The combo is updated only after the commit succeeds.
						this.historyCombo.addUniqueItem(u);
					} catch (Exception ex) {
						transaction.abort();
						ex.printStackTrace();
					}
				}
				this.setting = false;
			} catch (IOException ioe) {
				if (!u.startsWith("http://")) {
					u = "http://" + u;
					this.urlEdit.setText(u);
					this.onClick("SendButton");
				} else {
					Application.messageBox("The page could not be displayed", "Error", Application.OK, Application.ERROR);
				}
			}
			return;
		}
	}
	/* event */

	private static boolean isWebProtocol(String protocol) {
		// A null protocol counts as empty and is rejected. Lower-casing with Locale.ROOT makes
		// "HTTPS" match regardless of the default locale.
		String p = protocol == null ? "" : protocol.toLowerCase(Locale.ROOT);
		return p.equals("http") || p.equals("https");
	}
}
