/*
 * Wraps an ArrayList in an ordered generic list. Index methods pass straight through, so an
 * out-of-range index throws IndexOutOfBoundsException. getItems returns the live backing list, so
 * changes to it affect this list directly. name is a free label that nothing here reads.
 */
package cn.qualelor.cartoon.api2;

import java.util.ArrayList;
import java.util.List;

public class TaskList <T> {
	protected String name;
	protected List<T> items;

	public TaskList() {
		items = new ArrayList<T>();
	}

	public void setName(String strValue) {
		name = strValue;
	}

	public String getName() {
		return name;
	}

	public void addItem(T pItem) {
		items.add( pItem);
	}

	public T removeItemAt(int nIndex) {
		return items.remove( nIndex);
	}

	public void clearItems() {
		items.clear();
	}
	public T getItemAt(int nIndex) {
		return items.get( nIndex);
	}

	public int getCount() {
		return items.size();
	}

	public List<T> getItems() {
		return items;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}


}
