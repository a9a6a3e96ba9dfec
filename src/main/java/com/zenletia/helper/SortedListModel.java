package com.zenletia.helper;

import java.util.Comparator;

import javax.swing.DefaultComboBoxModel;

import org.ixnorix.CEStringComparator;

/**
 * Item model of list and combo boxes. Unsorted, items stay in the order they were added. Sorted,
 * each item is inserted at its place, so the model is always in order; equal items go after the
 * ones already there.
 */
public class SortedListModel extends DefaultComboBoxModel {
  protected Comparator comparator;

  /**
   * sorting is the component's "Sorted" attribute (null when absent). "2" to "6" pick the
   * CEStringComparator modes DATE, DATETIME, INTEGER, DOUBLE and AUTO; any other value sorts as
   * text.
   */
  public SortedListModel(boolean sorted, String sorting) {
    if (sorted) {
      int mode = 0;
      try {
        mode = Integer.parseInt(sorting);
      }
      catch (NumberFormatException e) {
      }
      if (mode >= CEStringComparator.DATE && mode <= CEStringComparator.AUTO) {
        comparator = new CEStringComparator(null, mode);
      }
      else {
        comparator = new CEStringComparator();
      }
    }
  }

  public void addElement(Object item) {
    if (comparator == null) {
      super.addElement(item);
      return;
    }
    int i = getSize();
    while (i > 0 && comparator.compare(getElementAt(i - 1), item) > 0) {
      i--;
    }
    insertElementAt(item, i);
    // Like DefaultComboBoxModel.addElement, the first item becomes the selection.
    if (getSize() == 1 && getSelectedItem() == null) {
      setSelectedItem(item);
    }
  }

  public boolean contains(Object item) {
    return getIndexOf(item) != -1;
  }

  /**
   * Same as removeElement: removes the first equal item, if any.
   */
  public void remove(Object item) {
    removeElement(item);
  }
}
