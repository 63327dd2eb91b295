// Stand-in for the item-click callback of the unserved ARecyclerView library (com.arecyclerview):
// told the position, item (and, for adapters with several row types, the row type) and view
// holder of a tapped row. Callers override the form their adapter calls.
package com.arecyclerview;

public class OnItemClickListener<T, VH> {
	public void onItemClick(int position, T item, VH holder) {
	}

	public void onItemClick(int position, T item, int viewType, VH holder) {
	}
}
