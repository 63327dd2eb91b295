// Stand-in for Android-PickerView's ArrayWheelAdapter (com.bigkoo.pickerview), which no registry
// serves: a WheelView adapter over a list.
package com.bigkoo.pickerview.adapter;

import java.util.List;

public class ArrayWheelAdapter<T> implements WheelAdapter<T> {
	private final List<T> items;

	public ArrayWheelAdapter(List<T> items) {
		this.items = items;
	}

	// length is the widest item, which the library only uses as a layout hint.
	public ArrayWheelAdapter(List<T> items, int length) {
		this(items);
	}

	@Override
	public int getItemsCount() {
		return items.size();
	}

	@Override
	public T getItem(int index) {
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	@Override
	public int indexOf(T item) {
		return items.indexOf(item);
	}
}
