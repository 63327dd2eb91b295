// Stand-in for Android-PickerView's WheelAdapter (com.bigkoo.pickerview), which no registry serves:
// the items a WheelView shows.
package com.bigkoo.pickerview.adapter;

public interface WheelAdapter<T> {
	int getItemsCount();

	T getItem(int index);

	int indexOf(T item);
}
