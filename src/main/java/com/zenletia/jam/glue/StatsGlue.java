/*
 * Shows ObjectRecordSet records in ObjectViewer, with a combo that filters rows by "Site" and a
 * delete button that depends on role and authorship. On setup it looks up the components, applies
 * the role, and fills the combo with "- All sites -" plus each distinct non-blank site. It then
 * sets uiInitialized, which onChange checks before doing anything. Readers have delete disabled.
 * For Members, each change of the viewer's selection enables delete only when the focused row's
 * "_Author_" equals their member ID.
 */
package com.zenletia.jam.glue;

import com.zenletia.jam.TableConstraintEquality;
import com.zenletia.jam.TableConstraints;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;

import java.util.Iterator;

public class StatsGlue extends Dispatch
{
	protected ComboBox filterSiteCombo;
	protected RecordSetEngine objectRecordSet;	
	protected DataViewer objectViewer;
	protected boolean uiInitialized = false;
	protected Button deleteButton;
	
	public void onSetUIProperties()
	{
		super.onSetUIProperties();
		
		objectViewer = (DataViewer)getTool().getComponentContainer().openComponentByName("ObjectViewer");		
		objectRecordSet = (RecordSetEngine)getTool().getComponentContainer().openComponentByName("ObjectRecordSet");		
		deleteButton = (Button)getTool().getComponentContainer().openComponentByName("DeleteButton");
		filterSiteCombo = (ComboBox)getTool().getComponentContainer().openComponentByName("FilterSiteCombo");
		
		objectViewer.sortByColumn("Time");
		objectViewer.sortByColumn("Date");
				
		// Called while uiInitialized is still false, so the onChange call inside it returns at
		// once and only the role-based enable takes effect here.
		onRoleChanged(getTool().getTelespace().getRole());
						
		// Any selection whose text starts with "- All" clears the filter in onChange.
		filterSiteCombo.addItem("- All sites -");
		filterSiteCombo.setText("- All sites -");
		
		Transaction t = objectRecordSet.openTransaction(true);

		try	
		{
			RecordEnum enumerator = objectRecordSet.openRecordEnum();

			while(enumerator.hasMore())
			{
				Record record = enumerator.openNext();
						
				String site = record.openFieldAsString("Site");
				
				// Null and blank sites are skipped, and addUniqueItem keeps a single entry for a
				// site that appears in many records.
				if(site != null && !site.trim().equals(""))
					filterSiteCombo.addUniqueItem(site);
			}

			t.endRead();
		}
		catch (Exception e)
		{
			t.abort();
			
			// Print the stack trace for a verbose error description
			e.printStackTrace();
		}
			
		// Set last, so selection events fired while the combo and viewer are being filled are
		// ignored by onChange.
		uiInitialized = true;				
	}
		
	public void onChange(String name)
	{		
		if(!uiInitialized)
			return;
		
		//--- Selection change ---
		
		if(name.equals(objectViewer.getName()))
		{	
			// Only Members get the per-row author check; for other roles the button keeps the
			// state onRoleChanged gave it.
			if( getTool().getTelespace().getRole().equals("Member") ) 
			{	
				Double id = objectViewer.getIDOfFocusRow();
				// With no focused row (-1), the button keeps its previous state.
				if(id.doubleValue() != -1)
				{					
					Transaction t;

					// A read transaction is opened only when the record set is not locked;
					// otherwise the record is read without one and t stays null, so endRead and
					// abort are skipped.
					if(!objectRecordSet.isLocked())
						t = objectRecordSet.openTransaction(true);
					else
						t = null;
					
					try 
					{							
						Record r = objectRecordSet.openRecord(id);
						String authorRecordRef = r.openFieldAsString("_Author_");							
						
						// Enabled exactly when the record's author text equals the member's ID as
						// a string.
						deleteButton.setEnabled(authorRecordRef.equals(getTool().getTelespace().getTransceiver().getTelespaceMember().getID().toString()));
						
						if(t != null)
							t.endRead();							
					}

					catch(Exception ex)
					{
						// On a read error the transaction is aborted and the button's state is
						// left unchanged.
						if(t != null)
							t.abort();
					} 
				}
			}				
								
		} 
		else if(name.equals("FilterSiteCombo"))
		{
			String site = filterSiteCombo.getSelectionText();
			
			// Choosing "- All sites -" sets null constraints, which shows every row; choosing, for
			// example, "North" adds the constraint Site = "North".
			if(site.startsWith("- All"))
				objectViewer.setConstraints(null);
			else
			{
				TableConstraints cons = new TableConstraints();
				
				if(!site.startsWith("- All"))
					cons.add(new TableConstraintEquality("Site", site));
				
				objectViewer.setConstraints(cons);
			}
		} 		
	}
	
	public void onClick(String name)
	{
		if(name.equals("DeleteButton"))
		{
			// The selected rows are record IDs; all removals run in one transaction, which is
			// aborted if any removal fails. A Member removes only the records they authored.
			Iterator it = objectViewer.getSelectedRows().iterator();
			// With no rows selected, no transaction is opened.
			if(!it.hasNext())
				return;
			
			Transaction tr = objectRecordSet.openTransaction(false);
			try 
			{
				while(it.hasNext())
				{
					Double id = (Double)it.next();
					
					if(getTool().getTelespace().getRole().equals("Member") && !objectRecordSet.openRecord(id).openFieldAsString("_Author_").equals(getTool().getTelespace().getTransceiver().getTelespaceMember().getID().toString()))
						continue;
					
					objectRecordSet.removeRecord(id);
				}
				
				tr.commit();	
			} 
			catch (Exception ex)
			{
				tr.abort();
				ex.printStackTrace();
			}
		}
	}	
	
	public void onDoubleClick(String name)	
	{		
	}
	
	public void onRoleChanged(String role)
	{
		//--- This property works as an initializer too ---
		
		if(deleteButton != null)
		{
			boolean editable = !role.equals("Reader");
			
			// A Reader gets false and any other role gets true; the onChange call below then
			// narrows this for a Member to the focused row's author.
			deleteButton.setEnabled(editable);
			
			// Update delete button
			
			onChange(objectViewer.getName());
		}
	}
}
