/*
 * Shows a TreeList as a JTree inside a scroll pane and reports each selection change to the owning
 * tool's script dispatch. The report is an onTreeChange call carrying the list name and the node
 * path from the root to the selected node. Node is the tree's TreeNode: its children live in a
 * Vector, and names pass through TranslationMemory whenever they are set.
 */
package com.zenletia.jpeer;

import com.zenletia.jam.TranslationMemory;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class UITreeList extends UIComponent
{
	protected TreeList list;
	protected JTree jtree;
	protected Node root;

	public JComponent getJComponent() { return jtree; }
	
	public void setRootVisible(boolean b) { jtree.setRootVisible(b); }
	
	public void setSelectionRow(int row) { jtree.setSelectionRow(row); }
	
	public void expandRow(int row) { jtree.expandRow(row); }

	public UITreeList(TreeList list)
	{
		this.list = list;
		
		resetTree();
	}
	
	/**
	 * Replaces root, jtree and component with fresh ones; references taken earlier from
	 * getJComponent keep the old tree.
	 */
	public void resetTree()
	{
		root = new Node("Root");
		jtree = new JTree(root);
		jtree.addTreeSelectionListener(
			new TreeSelectionListener()
			{
				public void valueChanged(TreeSelectionEvent e)
				{
					Tool tool = list.getTool();
					// Selections are dropped while the tool has no delegate component.
					if (tool.doesDelegateComponentExist())
						tool.openDelegateComponent().getScriptDispatch().onTreeChange(list.getName(), e.getPath().getPath());
				}
			});

		component = new JScrollPane(jtree);
	}

	public void refresh()
	{
		jtree.revalidate();
	}

	public Node getRoot() { return root; }

	/**
	 * The cast holds because JTree(TreeNode) builds a DefaultTreeModel, and setRoot on that model
	 * also tells the tree that its structure changed.
	 */
	public void setRoot(Node value) { root = value; ((DefaultTreeModel) jtree.getModel()).setRoot(root); }
  
	public static class Node implements TreeNode
	{
		protected Vector vector;
		protected TreeNode parent;
		protected String name;

		/**
		 * Names are translated at once, so getName and toString return the translated text.
		 */
		public Node(String aName)
		{
			name = TranslationMemory.translate(aName);
			vector = new Vector();
		}
		
		public void clear()
		{
			vector = new Vector();
		}
		
		public String toString() { return name; }

		public void setName(String value) { name = TranslationMemory.translate(value); }

		public String getName() { return name; }
		
		public Node addChild(String name)
		{
			Node node = new Node(name);
			vector.addElement(node);
			return node;
		}

		// --- TreeNode --- 
    public Enumeration children() { return vector.elements(); }
    public boolean getAllowsChildren() { return true; }
    /**
     * Indices at or past the child count yield null instead of throwing.
     */
    public javax.swing.tree.TreeNode getChildAt(int childIndex) { if (childIndex<vector.size()) return (javax.swing.tree.TreeNode)(vector.elementAt(childIndex)); else return null; }
    public int getChildCount() { return vector.size(); }
    public int getIndex(javax.swing.tree.TreeNode node) { return vector.indexOf(node); }
    public javax.swing.tree.TreeNode getParent() { return parent; }
    public boolean isLeaf() { return vector.size()==0; }
  }
}
